package com.galdaza.yiim.model

/**
 * A user's place, as sent by the server; the same four fields UserInfo sends as place*.
 */
class Place(
        var placeID: String? = null,
        var placeName: String? = null,
        var placeLocality: String? = null,
        var placeCountry: String? = null
)

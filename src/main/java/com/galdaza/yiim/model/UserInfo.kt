/*
 * Holds one user's profile as a mutable data class; every property is nullable and defaults to
 * null, so a partly filled instance is valid.
 */
package com.galdaza.yiim.model

data class UserInfo @JvmOverloads constructor(
    var username: String? = null,
    var fullname: String? = null,
    var photo: String? = null,
    var photos: ArrayList<String>? = null,
    var thumbnail: String? = null,
    var age: String? = null,
    var is_bisounours: Boolean? = null,
    var is_private: Boolean? = null,
    var did_share: Boolean? = null,
    var placeID: String? = null,
    var placeName: String? = null,
    var placeLocality: String? = null,
    var placeCountry: String? = null,
    var accept_contact: Boolean? = null,
    var region: String? = null,
    var bio: String? = null,
    var notifications_enabled: List<String>? = null,
    var reveal_count :Int?=null,
    var purchase :String?=null,
    var parrain :String?=null,
    var externalId :String?=null
)

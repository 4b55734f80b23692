// Stand-in for com.giphy.sdk.core.GiphyCore (GIPHY SDK 1.1.x, not served by any registry): holds the api client that
// GifsQuery pages through; the client serves the small local GIF list of GPHApiClient, not the GIPHY service.
package com.giphy.sdk.core

import com.giphy.sdk.core.network.api.GPHApiClient

object GiphyCore {
    var apiKey: String? = null
    val apiClient = GPHApiClient()
}

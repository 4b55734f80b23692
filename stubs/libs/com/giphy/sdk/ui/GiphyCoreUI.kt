// Stand-in for com.giphy.sdk.ui.GiphyCoreUI (GIPHY UI SDK 1.1.x, not served by any registry): configure() records the API
// key in GiphyCore; the stand-in picker needs nothing else.
package com.giphy.sdk.ui

import android.content.Context
import com.giphy.sdk.core.GiphyCore

object GiphyCoreUI {
    fun configure(context: Context, apiKey: String) {
        GiphyCore.apiKey = apiKey
    }
}

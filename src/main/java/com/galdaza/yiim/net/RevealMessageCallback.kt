/*
 * Plays a short sound on each reply that passes the token check, then hands over the FeedMessage,
 * or calls failed when the body is missing or the request fails.
 */
package com.galdaza.yiim.net

import android.media.MediaPlayer
import com.galdaza.yiim.R
import com.galdaza.yiim.YiimApp
import com.galdaza.yiim.model.FeedMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RevealMessageCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<FeedMessage>?) :
        Callback<FeedMessage> {

    override fun onResponse(call: Call<FeedMessage>, response: Response<FeedMessage>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }

        // The sound plays before the body is checked, so a 404 with no body still plays it.
        val sound = MediaPlayer.create(YiimApp.instance, R.raw.swoosh)
        sound.start()
        // The player is released only after playback ends, and the callback runs without waiting
        // for the sound.
        sound.setOnCompletionListener { sound.release() }
        response.body()?.let { callback?.succeed(it) } ?: callback?.failed()
    }

    override fun onFailure(call: Call<FeedMessage>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

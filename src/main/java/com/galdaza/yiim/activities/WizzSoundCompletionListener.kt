/*
 * Frees the MediaPlayer passed to its constructor when playback completes, ignoring the player
 * given to the callback.
 */
package com.galdaza.yiim.activities

import android.media.MediaPlayer

// Clean up mediaplayer after completion
class WizzSoundCompletionListener(private val mp: MediaPlayer) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(player: MediaPlayer) {
        mp.release()
    }
}

/*
 * Releases the player given at construction once its playback completes.
 */
package com.galdaza.yiim.activities

import android.media.MediaPlayer

internal class ReleaseOnCompletion(private val mp: MediaPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        mp.release()
    }
}

package com.galdaza.yiim.utils.objects

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import com.galdaza.yiim.YiimApp

/**
 * Vibrates the device (the "wizz"); needs the VIBRATE permission. Does nothing before the app
 * has started or on a device without a vibrator.
 */
object Vibrator {

    fun vibrate(durationMs: Long) {
        val vibrator = YiimApp.instance?.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(durationMs)
        }
    }
}

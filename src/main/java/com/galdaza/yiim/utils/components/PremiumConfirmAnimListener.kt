/*
 * Second confirm animation step: restores the button to full scale in 50 ms, then runs the end
 * step.
 */
package com.galdaza.yiim.utils.components

import android.view.View

import com.galdaza.yiim.utils.extensions.scaleXY

internal class PremiumConfirmAnimListener(val confirm: PremiumConfirmListener, val view : View) : Runnable {
    override fun run() {
        view.animate().scaleXY(1f).setDuration(50).withEndAction(PremiumConfirmEndListener(this))
    }
}

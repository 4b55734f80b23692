/*
 * Animates the tapped view down to 95% and back, 50 ms each way, then opens the share bottom sheet
 * over the fragment's activity if one is still available.
 */
package com.galdaza.yiim.fragments

import android.view.View
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.extensions.scaleXY

/**
 * Share onclick listener on the profile
 */
class ShareClickListener(private val fragment: ProfileFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            v.animate().scaleXY(1f).setDuration(50).withEndAction {
                fragment.activity()?.let {
                    BottomSheet.showShareBottomSheet(it)
                }
            }
        }
    }
}

package com.galdaza.yiim.fragments

import android.view.View
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.extensions.scaleXY

/**
 * Share onclick listener on the profile
 */
internal class ShareClickListener(private val fragment: ProfileFragment) : View.OnClickListener {
    //View scale animation and open share bottom sheet popup
    override fun onClick(view: View) {
        view.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            view.animate().scaleXY(1f).setDuration(50).withEndAction {
                // Nothing is shown if the fragment has lost its activity when the animation ends.
                fragment.activity()?.let { BottomSheet.showShareBottomSheet(it) }
            }
        }
    }
}

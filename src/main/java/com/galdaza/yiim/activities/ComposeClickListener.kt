/*
 * Shrinks the tapped view to 90% over 50 ms and restores it over another 50 ms. Only after both
 * steps does it open the composer on the UserActivity.
 */
package com.galdaza.yiim.activities

import android.view.View
import com.galdaza.yiim.utils.extensions.scaleXY

class ComposeClickListener(private val activity: UserActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        v.animate().scaleXY(0.9f).withEndAction {
            v.animate().scaleXY(1f).withEndAction {
                activity.openComposer()
            }.setDuration(50L)
        }.setDuration(50L)
    }
}

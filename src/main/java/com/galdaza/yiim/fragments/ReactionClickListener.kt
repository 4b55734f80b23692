/*
 * On click, shrinks the view to 95% and back over two 50 ms animations, and only after both end
 * opens the reaction screen from the fragment's activity.
 */
package com.galdaza.yiim.fragments

import android.view.View
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils

class ReactionClickListener(private val fragment: ProfileFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            v.animate().scaleXY(1f).setDuration(50).withEndAction {
                ActivityUtils.openReactionActivity(fragment.activity)
            }
        }
    }
}

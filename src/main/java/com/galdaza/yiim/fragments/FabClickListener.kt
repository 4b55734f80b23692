package com.galdaza.yiim.fragments

import android.view.View
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils

/**
 * The profile's post button: the same press animation as the other profile buttons, then the story
 * composer, as the feed's post button opens it.
 */
class FabClickListener(private val fragment: ProfileFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            v.animate().scaleXY(1f).setDuration(50).withEndAction {
                ActivityUtils.openMessageComposerActivity(fragment.activity, null, fragment.getString(R.string.STORY), false)
            }
        }
    }
}

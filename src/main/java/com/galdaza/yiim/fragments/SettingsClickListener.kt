package com.galdaza.yiim.fragments

import android.view.View
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils

/**
 * Settings onclick listener on the profile
 */
internal class SettingsClickListener(private val fragment: ProfileFragment) : View.OnClickListener {
    //View scale animation and open the settings screen
    override fun onClick(view: View) {
        view.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            view.animate().scaleXY(1f).setDuration(50).withEndAction {
                // Runs only after both 50 ms scale steps end, so the press feedback finishes
                // first.
                ActivityUtils.openSettingsActivity(fragment.context)
            }
        }
    }
}

package com.galdaza.yiim.fragments

import android.view.View
import android.widget.FrameLayout
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.prefs.Session

/**
 * Popularity onclick listener on the profile
 */
internal class PopularityClickListener(private val fragment: ProfileFragment) : View.OnClickListener {
    //View scale animation, then show the popularity dialog or share a snap of the popularity view
    override fun onClick(view: View) {
        // Shrinks to 95% and back, 50 ms each; the action runs only after both steps finish.
        view.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            view.animate().scaleXY(1f).setDuration(50).withEndAction {
                // Only an exact 0.0 shows the dialog; with no session user this is false, so the
                // snap is shared.
                if (Session.user?.popularity == 0.0) {
                    DialogHelper.showPopularityDialog(fragment.context, null)
                } else {
                    fragment.sendSnap(fragment.view!!.findViewById<FrameLayout>(R.id.popularity_view), "http://sampleapp.example/" + (Session.user?.fullname ?: "sampleapp"))
                }
            }
        }
    }
}

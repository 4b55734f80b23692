/*
 * Handles taps on the wizz button. The tapped view shrinks to 0.9 and back to 1 in two 50 ms
 * steps, and only then is the activity's current user checked; if no user is loaded, nothing
 * happens. If gave_gift is set and a wizz is allowed, the button dims and sendWizz runs. Without
 * gave_gift, giveGem runs and the wizz label is set. Otherwise a toast shows the limit message.
 */
package com.galdaza.yiim.activities

import android.view.View
import android.widget.Toast
import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.scaleXY

class WizzClickListener(private val activity: UserActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        v.animate()
                .scaleXY(0.9f)
                .setDuration(50)
                .withEndAction {
                    v.animate()
                            .scaleXY(1f)
                            .setDuration(50)
                            .withEndAction {
                                val user = activity.mUser
                                if (user != null) {
                                    if (activity.isWizzable && user.gave_gift) {
                                        v.alpha = .5f
                                        // Cleared before sending, so taps during this wizz fall
                                        // through to the limit toast until isWizzable is set
                                        // again.
                                        activity.isWizzable = false
                                        user._id?.let { activity.sendWizz(it) }
                                    } else if (!user.gave_gift) {
                                        user._id?.let { activity.giveGem(it) }
                                        val wizzText = activity.findViewById<CustomTextView>(R.id.wizz)
                                        wizzText.setText(activity.getString(R.string.ic_wizz))
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.wizz_limit), Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                }
    }
}

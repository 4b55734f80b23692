/*
 * Handles the follow button on a user profile. It bounces the button, flips its icon and
 * background straight away to the opposite of the current follow state, and sends the matching
 * follow or unfollow request. The user's is_following, follower count and Session record change
 * only after the server reports success, and then the activity rebinds. On failure the activity
 * rebinds from the unchanged user, which restores the button, and shows an error toast.
 */
package com.galdaza.yiim.activities

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.galdaza.yiim.R
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.prefs.Session
import org.json.JSONObject

class FollowClickListener(private val activity: UserActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        v.startAnimation(AnimationUtils.loadAnimation(v.context, R.anim.bounce))
        // When no user or user id is loaded, the tap only plays the bounce.
        activity.mUser?._id?.let { userId ->
            with(v as ImageView) {
                // The icon and background show the state after the toggle, before the server
                // answers. A user who is currently followed gets the not-added icon.
                val imageId = if (activity.mUser!!.is_following) R.drawable.ic_not_added else R.drawable.ic_added
                setImageDrawable(ContextCompat.getDrawable(activity, imageId)
                        ?: throw KauException("Drawable with id $imageId not found"))
                val backgroundId = if (activity.mUser!!.is_following) R.drawable.button_background else R.drawable.button_background_blue_gradient
                background = ContextCompat.getDrawable(activity, backgroundId)
                        ?: throw KauException("Drawable with id $backgroundId not found")
                // Requests the toggled state. mUser.is_following itself changes only when the
                // server reports success, and only if it is not already in the requested state.
                val follow = !activity.mUser!!.is_following
                ServiceGenerator.followUser(ServiceGenerator.header, userId, follow, object :
                        ServiceGenerator.Companion.RetrofitCallBack<JSONObject> {

                    override fun succeed(result: JSONObject) {
                        // takeIf skips the update when a response finds the user already in the
                        // requested state, so a repeated success cannot change the count twice.
                        activity.mUser?.takeIf { it.is_following != follow }?.let { user ->
                            user.is_following = follow
                            // For example, 10 followers and a successful follow give 11, and a
                            // successful unfollow gives 9.
                            user.total_followers = user.total_followers + if (user.is_following) 1 else -1
                            Session.updateFollowing(user, user.is_following)
                            activity.runOnUiThread { activity.bind(user, false) }
                        }

                    }

                    override fun failed() {
                        activity.runOnUiThread {
                            activity.bind(activity.mUser, false)
                            Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }
    }
}

/*
 * Fills a profile header's configuration for one user by storing the user and attaching its click
 * handlers. The followers and following taps open a user list screen for that user, while the
 * streaks, gems and account taps show explanatory dialogs. Used as a function value, it is invoked
 * with the header's Config, and each handler captures the activity and user given at construction.
 */
package com.galdaza.yiim.activities

import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.CustomDialog

internal class ProfileHeaderConfigurer(
    private val activity: UserActivity,
    private val user: User,
    private val fetchMessages: Boolean
) : (ProfileHeaderItem.Config) -> Unit {
    override fun invoke(config: ProfileHeaderItem.Config) {
        config.user = user

        // Nothing happens when the user has no _id, because the list screen is opened with that id
        // plus a "Followers" or "Following" label.
        config.followersClick = {
            user._id?.let {
                ActivityUtils.openUserListActivity(
                    activity,
                    it,
                    "Followers"
                )
            }
        }

        config.followingClick = {
            user._id?.let {
                ActivityUtils.openUserListActivity(
                    activity,
                    it,
                    "Following"
                )
            }
        }

        // Each dialog uses the shared "understood" button text and a green accent color.
        config.streaksClick = {
            CustomDialog().show(
                activity, activity.getString(R.string.TUTO_STREAKS_TITLE),
                activity.getString(R.string.TUTO_STREAKS_DESC), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null
            )
        }

        config.gemsClick = {
            CustomDialog().show(
                activity, activity.getString(R.string.GIFT_EXPLANATION_TITLE),
                activity.getString(R.string.GIFT_EXPLANATION), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null
            )
        }

        config.accountViewClick = {
            CustomDialog().show(
                activity, activity.getString(R.string.GIFT_EXPLANATION_TITLE),
                activity.getString(R.string.GIFT_EXPLANATION), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null
            )
        }
    }

}

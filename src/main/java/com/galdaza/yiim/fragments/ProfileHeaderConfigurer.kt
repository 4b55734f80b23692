/*
 * Fills a profile header item's config with the current session user and its click handlers, so
 * the profile fragment can set up the header row in one call. Follower clicks are handled by a
 * FollowersClick built with this configurer. Following clicks open a user list for the session
 * user. Streaks, gems and account-view clicks each show an explanatory dialog with a single
 * acknowledgement button.
 */
package com.galdaza.yiim.fragments

import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.prefs.Session

class ProfileHeaderConfigurer(internal val fragment: ProfileFragment) : (ProfileHeaderItem.Config) -> Unit {

    override fun invoke(config: ProfileHeaderItem.Config) {
        // The user is read from the session each time a config is filled, not passed in.
        config.user = Session.user
        config.followersClick = FollowersClick(this)
        // Does nothing when the session has no user id.
        config.followingClick = {
            val userId = Session.userId
            if (userId != null) {
                ActivityUtils.openUserListActivity(fragment.activity, userId, "Following")
            }
        }
        // Each dialog needs a context; when the fragment is detached its context is null and the
        // click does nothing.
        config.streaksClick = {
            fragment.context?.let { ctx ->
                CustomDialog().show(
                        ctx,
                        fragment.getString(R.string.TUTO_STREAKS_TITLE),
                        fragment.getString(R.string.TUTO_STREAKS_DESC),
                        R.string.UNDERSTOOD,
                        null, R.color.md_green_600, null, null
                )
            }
        }
        config.gemsClick = {
            fragment.context?.let { ctx ->
                CustomDialog().show(
                        ctx,
                        fragment.getString(R.string.GIFT_EXPLANATION_TITLE),
                        fragment.getString(R.string.GIFT_EXPLANATION),
                        R.string.UNDERSTOOD,
                        null, R.color.md_green_600, null, null
                )
            }
        }
        config.accountViewClick = {
            fragment.context?.let { ctx ->
                CustomDialog().show(
                        ctx,
                        fragment.getString(R.string.BUZZ_EXPLANATION_TITLE),
                        fragment.getString(R.string.BUZZ_EXPLANATION),
                        R.string.UNDERSTOOD,
                        null, R.color.md_green_600, null, null
                )
            }
        }
    }
}

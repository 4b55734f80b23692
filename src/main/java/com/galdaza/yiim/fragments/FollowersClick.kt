/*
 * Opens the followers list for the signed-in user on invoke, and does nothing when no session user
 * id exists.
 */
package com.galdaza.yiim.fragments

import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.prefs.Session

class FollowersClick(private val owner: ProfileHeaderConfigurer): () -> Unit {
    override fun invoke() {
        val userId = Session.userId
        if (userId != null)
            ActivityUtils.openUserListActivity(owner.fragment.activity, userId, "Followers")
    }
}

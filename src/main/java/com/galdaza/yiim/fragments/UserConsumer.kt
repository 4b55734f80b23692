/*
 * Reacts to a user update by rebinding the profile fragment. Then, if the list has rows and the
 * user is the session user, it refreshes the profile button and the header row on the UI thread.
 */
package com.galdaza.yiim.fragments

import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.prefs.Session
import io.reactivex.functions.Consumer

class UserConsumer(private val fragment: ProfileFragment) : Consumer<User> {

    override fun accept(user: User) {
        fragment.bind(false)

        // Rebinding happens for any user, and only the header refresh is limited to the session
        // user.
        if (fragment.fastAdapter.itemCount == 0 || user._id != Session.userId) return

        fragment.activity()?.runOnUiThread {
            (fragment.activity as MainActivity).setUpBtnProfile(user.thumbnail)

            if (user != null) {
                val profileHeaderItem = fragment.fastAdapter.getItem(0) as ProfileHeaderItem
                profileHeaderItem.update(user)
            }

            fragment.fastAdapter.notifyItemChanged(0)
        }
    }
}

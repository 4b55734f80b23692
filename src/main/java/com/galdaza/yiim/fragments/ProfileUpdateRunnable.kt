/*
 * Refreshes the profile screen with a given user by updating the main activity's profile button
 * thumbnail and the header item at adapter position 0, then redrawing that row.
 */
package com.galdaza.yiim.fragments

import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.model.User

class ProfileUpdateRunnable(private val user: User, private val fragment: ProfileFragment) : Runnable {

    override fun run() {
        val mainActivity = fragment.activity as MainActivity
        mainActivity.setUpBtnProfile(user.thumbnail)
        val profileHeaderItem = fragment.fastAdapter.getItem(0) as ProfileHeaderItem
        profileHeaderItem.update(user)
        fragment.fastAdapter.notifyItemChanged(0)
    }
}

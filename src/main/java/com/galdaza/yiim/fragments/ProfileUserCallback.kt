/*
 * Handles the result of a user fetch: success stores the user in Session, then rebinds the
 * fragment and refreshes the header at adapter position 0; failure stops the pull-to-refresh and
 * hides the progress bar. UI work runs on the UI thread and is skipped when activity() is null.
 */
package com.galdaza.yiim.fragments

import android.view.View
import android.widget.ProgressBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.prefs.Session

/**
 * Callback for [ProfileFragment.updateUser]
 */
class ProfileUserCallback(private val fragment: ProfileFragment): ServiceGenerator.Companion.RetrofitCallBack<User> {
    override fun succeed(result: User) {
        // Stored before the UI block so the header update below reads this user from Session.
        result.also { Session.user = it }
        fragment.activity()?.runOnUiThread {
            fragment.bind(true)
            // Position 0 must hold a ProfileHeaderItem, or the cast throws.
            Session.user?.let {
                (fragment.fastAdapter.getItem(0) as ProfileHeaderItem).update(it)
            }
            fragment.fastAdapter.notifyItemChanged(0)
        }
    }

    override fun failed() {
        fragment.activity()?.runOnUiThread {
            fragment.view!!.findViewById<SmartRefreshLayout>(R.id.swipe_refresh)?.finishRefresh()
            fragment.view!!.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
        }
    }
}

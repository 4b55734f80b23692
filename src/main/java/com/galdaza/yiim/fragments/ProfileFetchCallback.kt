/*
 * Handles the result of a profile feed request. Both paths post their work to the UI thread
 * through the fragment's activity(), and they skip it entirely when that returns null. On success
 * the refresh spinner stops and non-null messages go to bindMessages. On failure the spinner and
 * progress bar go away, and the empty view is shown only when the list holds nothing beyond its
 * first item.
 */
package com.galdaza.yiim.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.galdaza.yiim.R
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.net.ServiceGenerator

class ProfileFetchCallback(private val fragment: ProfileFragment):
    ServiceGenerator.Companion.RetrofitCallBack<ArrayList<FeedMessage>?> {
    override fun succeed(result: ArrayList<FeedMessage>?) {
        fragment.activity()?.runOnUiThread {
            fragment.requireView().findViewById<SmartRefreshLayout>(R.id.swipe_refresh)?.finishRefresh()
            // A null result only stops the refresh and leaves the list untouched.
            if (result != null)
                fragment.bindMessages(result)
        }
    }
    override fun failed() {
        fragment.activity()?.runOnUiThread {
            fragment.requireView().findViewById<SmartRefreshLayout>(R.id.swipe_refresh)?.finishRefresh()
            fragment.requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
            // ProfileMessagesRunnable keeps position 0 when it rebuilds the list, so a count of 1
            // means no messages are listed.
            if (fragment.fastAdapter.itemCount == 1) {
                fragment.requireView().findViewById<LinearLayout>(R.id.empty).visibility = View.VISIBLE
                fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view).setPadding(0, 0, 0, 0)
            }
        }
    }
}

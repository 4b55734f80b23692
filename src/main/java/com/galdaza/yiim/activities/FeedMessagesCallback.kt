package com.galdaza.yiim.activities

import android.view.View
import android.widget.ProgressBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.galdaza.yiim.R
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.net.ServiceGenerator

internal class FeedMessagesCallback(private val activity: UserActivity) :
    ServiceGenerator.Companion.RetrofitCallBack<ArrayList<FeedMessage>> {

    override fun succeed(result: ArrayList<FeedMessage>) {
        // Cleared before switching threads, on success and failure alike, so a failed request
        // never leaves loading set.
        activity.isLoading = false
        activity.runOnUiThread {
            // Each view lookup may be null. A missing view just skips that step.
            activity.findViewById<SmartRefreshLayout?>(R.id.swipe_refresh)?.apply { this.finishRefresh() }
            activity.bindMessages(result)
        }
    }

    override fun failed() {
        activity.isLoading = false
        activity.runOnUiThread {
            activity.findViewById<SmartRefreshLayout?>(R.id.swipe_refresh)?.apply { this.finishRefresh() }
            // On failure the current list is left untouched and the progress bar is hidden; with
            // only the header shown, the private-profile empty state appears.
            activity.bindMessages(null)
        }
    }

}

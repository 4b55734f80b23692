package com.galdaza.yiim.activities

import android.view.View
import android.widget.ProgressBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.galdaza.yiim.R
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.net.ServiceGenerator

internal class PostsCallback(private val activity:UserActivity) : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>> {

    override fun succeed(result: ArrayList<BucketMessage>) {
        // Reset on both paths before posting to the UI thread, so a failed fetch doesn't block the
        // next load.
        activity.isLoading = false
        activity.runOnUiThread {
            activity.findViewById<SmartRefreshLayout?>(R.id.swipe_refresh)?.apply { this.finishRefresh() }
            activity.bindPosts(result)
        }
    }

    override fun failed() {
        activity. isLoading = false
        activity.runOnUiThread {
            activity.findViewById<SmartRefreshLayout?>(R.id.swipe_refresh)?.apply { this.finishRefresh() }
            // On failure the shown posts stay as they are and the spinner goes away; with only the
            // header shown, the private-profile empty state appears.
            activity.bindPosts(null)
        }
    }

}

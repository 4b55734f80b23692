/*
 * Shows a refreshable list of bucket messages for one interest, or the user's own posts when the
 * interest equals the my_post string. On view creation it sets up the recycler, the
 * swipe-to-refresh and the search button, then loads. getBucket empties the adapter and asks
 * ServiceGenerator for data, and its callbacks feed bindBucket, which rebuilds the items on the UI
 * thread and ends the refresh. RxBus subscriptions, made again on each resume, patch changed items
 * in place, remove deleted ones, scroll to the top and reload when a new post arrives.
 */
package com.galdaza.yiim.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.BucketItem
import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import com.galdaza.yiim.utils.extensions.color
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus
import io.reactivex.disposables.Disposable

class InterestFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * The recycler view and every bus handler share this adapter, and the update and delete
     * handlers scan its adapterItems by index.
     */
    val fastAdapter = FastItemAdapter<IItem<*, *>>()

    private var disposable: Disposable? = null
    private var slideDisposable: Disposable? = null
    private var deleteDisposable: Disposable? = null
    private var postDisposable: Disposable? = null

    /**
     * Only onRefresh sets this, so loads started at view creation or by a BucketBody event leave
     * the swipe layout alone in stopRefresh.
     */
    private var refreshing = false
    /**
     * Epoch milliseconds of the last swipe that reloaded; with the start value 0, the first swipe
     * always passes the 10 second check.
     */
    private var lastRefresh = 0L

    /**
     * getBucket compares this to the my_post string and otherwise sends it as the interest to
     * query.
     */
    private var interest = ""

    companion object {
        /**
         * The interest decides in getBucket whether the user's own posts or an interest feed are
         * requested.
         */
        fun newInstance(interest: String): InterestFragment {
            val fragment = InterestFragment()
            fragment.interest = interest
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subfeed, container, false)
    }

    /**
     * Built in onViewCreated only when a context exists, and initRecyclerView adds it only when
     * non-null.
     */
    private var divider: SimpleDividerItemDecoration? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ProgressBar?>(R.id.progress)?.color(R.color.yiim_dark_blue)
        divider = context?.let { SimpleDividerItemDecoration(it, false) }
        initRecyclerView()
        initSwipeRefresh()
        initListeners()
        getBucket()
    }

    /**
     * Example: lastRefresh is 100000 and a swipe comes at 105000, so the gap is 5000 and no
     * request is sent. refreshing is still set so that stopRefresh clears the spinner at once.
     */
    override fun onRefresh() {
        val current = System.currentTimeMillis()
        // Reload only if the last reload was more than 10 seconds ago
        if (current - lastRefresh > 10000) {
            refreshing = true
            getBucket()
            // The timestamp is the one taken before the request, not its finish time.
            lastRefresh = current
        } else {
            refreshing = true
            requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
            stopRefresh()
        }
    }

    override fun onResume() {
        super.onResume()
        initDisposables()
    }

    /**
     * All four bus subscriptions stay active from resume until destroy, including while the
     * fragment is paused.
     */
    override fun onDestroy() {
        super.onDestroy()
        slideDisposable?.dispose()
        deleteDisposable?.dispose()
        postDisposable?.dispose()
        disposable?.dispose()
    }

    /**
     * The press scales to 0.95 and back to 1 over 50 ms each, and only after both steps does the
     * search activity open.
     */
    private fun initListeners() = requireView().findViewById<CustomTextView>(R.id.tv_find).setOnClickListener { view ->
        view.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            view.animate().scaleXY(1f).setDuration(50).withEndAction({
                ActivityUtils.openSearchActivity(activity)
            })
        }
    }

    private fun initSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh)?.setColorSchemeColors(
            Color.parseColor("#0475F2"),
            Color.parseColor("#3123AE")
        )
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh)?.setOnRefreshListener(this)
    }

    private fun initRecyclerView() {
        // Click handling is bound on the adapter before it is attached to the list below.
        BucketItem.bindClickEvents(fastAdapter)
        requireView().findViewById<RecyclerView?>(R.id.recycler_view)?.run {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            if (divider != null) addItemDecoration(divider!!)
            adapter = fastAdapter
            isNestedScrollingEnabled = true
            // No item animator, so notifyItemChanged from the update handler redraws without a
            // change animation.
            itemAnimator = null
        }
    }

    private fun initDisposables() {
        // Called on every resume, so the subscriptions of the previous resume are dropped first.
        disposable?.dispose()
        slideDisposable?.dispose()
        deleteDisposable?.dispose()
        postDisposable?.dispose()
        // Every item whose message _id matches is merged in place via update, so duplicates are
        // all refreshed.
        disposable = RxBus.listen(BucketMessage::class.java).subscribe { bucketMessage ->
            fastAdapter.adapterItems.forEachIndexed { index, it ->
                if (it is BucketItem && it.config.bucketMessage?._id == bucketMessage._id) {
                    it.config.bucketMessage?.update(bucketMessage)
                    activity?.runOnUiThread {
                        // index is the item's current place in the adapter.
                        fastAdapter.notifyItemChanged(index)
                    }
                }
            }
        }
        // Any ScrollTop with a position other than 0 is ignored.
        slideDisposable = RxBus.listen(ScrollTop::class.java).subscribe { scrollTop ->
            if (scrollTop.position == 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view)?.smoothScrollToPosition(0)
            }
        }
        // Indices are collected in ascending order first, so the removal loop can correct for
        // shifting.
        deleteDisposable = RxBus.listen(DeleteMessage::class.java).subscribe { deleteMessage ->
            val list = mutableListOf<Int>()
            fastAdapter.adapterItems.forEachIndexed { index, it ->
                if (it is BucketItem && it.config.bucketMessage?._id == deleteMessage.id)
                    list.add(index)
            }
            // Each removal shifts the following positions down by one
            var offset = 0
            // Example: matches at 2 and 5 remove index 2, then index 5 - 1 = 4, which is the item
            // that was at 5.
            list.forEach { position ->
                fastAdapter.remove(position - offset)
                fastAdapter.notifyDataSetChanged()
                offset++
            }
            // The empty view is shown only once the last item is gone.
            if (fastAdapter.itemCount == 0) requireView().findViewById<LinearLayout>(R.id.empty)?.visibility = View.VISIBLE
        }
        // The event's contents are unused; any BucketBody triggers a full reload.
        postDisposable = RxBus.listen(BucketBody::class.java).subscribe { getBucket() }
    }

    private fun getBucket() {
        // The list is emptied before the request, so it stays blank until bindBucket fills it.
        fastAdapter.clear()
        fastAdapter.notifyAdapterDataSetChanged()
        try {
            // Both branches pass the shared header and route success and failure to bindBucket; a
            // null success result binds nothing.
            if (interest == getString(R.string.my_post)) ServiceGenerator.getMyPost(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                override fun succeed(result: ArrayList<BucketMessage>?) { if (result != null) bindBucket(result) }
                override fun failed() { bindBucket(ArrayList()) }
            }) else  ServiceGenerator.getBucket(ServiceGenerator.header, interest, 0, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                override fun succeed(result: ArrayList<BucketMessage>?) { if (result != null) bindBucket(result) }

                override fun failed() { bindBucket(ArrayList()) }
            })
        } catch (e: Exception) {}
    }

    /**
     * Callbacks may arrive off the main thread; if the fragment has no activity or no view, the
     * result is dropped. A failed request binds an empty list, which ends the refresh.
     */
    private fun bindBucket(bucket: ArrayList<BucketMessage>) = activity?.runOnUiThread {
        if (view == null) return@runOnUiThread
        requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar?>(R.id.progress)?.color(R.color.yiim_dark_blue)
        // Clearing again here means that when loads overlap, the last result to bind replaces all
        // earlier ones.
        fastAdapter.clear()
        if (bucket.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.empty)?.visibility = View.GONE
            // Three messages get positions 0, 1 and 2.
            var pos = 0
            bucket.forEach { message ->
                message.init()
                fastAdapter.add(BucketItem {
                    bucketMessage = message
                    // Zero-based index in adding order.
                    position = pos
                    // The clicked value is passed on unchanged to the activity helpers, with this
                    // fragment's activity.
                    itemClick = { ActivityUtils.openBucketActivity(activity, it) }
                    userClick = { ActivityUtils.openUserActivity(activity, it) }
                })
                pos++
            }
            fastAdapter.notifyDataSetChanged()
        } else requireView().findViewById<LinearLayout>(R.id.empty)?.visibility = View.VISIBLE
        // Called on both branches, so any finished bind ends a swipe-started refresh.
        stopRefresh()
    }

    /**
     * The else branch yields Unit so both branches of this expression body have the same type.
     */
    fun stopRefresh() = if (refreshing) {
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh)?.isRefreshing = false
        refreshing = false
    } else Unit
}

/*
 * Shows one list of messages in a RecyclerView, fed by a single FastItemAdapter. The interest
 * string given to newInstance decides which ServiceGenerator request runs and which item type is
 * built. onViewCreated sets up the list, pull-to-refresh and the search button, then starts the
 * first load through getBucket. Each request callback passes its result, or an empty list on
 * failure, to a bind method. That method rebuilds the adapter on the UI thread and ends the
 * refresh spinner. RxBus subscriptions made in onResume keep the rows in step with update, delete,
 * scroll-to-top and new-post events.
 */
package com.galdaza.yiim.fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.ArticlesItem
import com.galdaza.yiim.adapters.BucketItem
import com.galdaza.yiim.adapters.NewFeedItem
import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.NewFeedMessage
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import com.galdaza.yiim.utils.extensions.color
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_subfeed.*

class NewFeedFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    // Built in onViewCreated only when a context is present; initRecyclerView adds it to the list
    // only when it is non-null.
    private var divider: SimpleDividerItemDecoration? = null
    // These four fields hold the RxBus subscriptions. initDisposables disposes and replaces them
    // on each resume, and onDestroy disposes the last set.
    private var disposable: Disposable? = null
    private var slideDisposable: Disposable? = null
    private var deleteDisposable: Disposable? = null
    private var postDisposable: Disposable? = null
    // The only adapter attached to recycler_view. Every bind method and every RxBus handler reads
    // or changes it, and initRecyclerView binds the click events of the three item types to it.
    val fastAdapter = FastItemAdapter<IItem<*, *>>()

    private val recentlyContactAdapter = FastItemAdapter<IItem<*, *>>()
    private val mostPopularMessageAdapter = FastItemAdapter<IItem<*, *>>()

    // Set only through newInstance. getBucket compares it against two string resources and two
    // literals to choose the request.
    private var interest: String = ""
    // True only between a pull on the swipe layout and the next stopRefresh. Loads started by
    // onViewCreated or by events leave it false, so their stopRefresh calls do nothing.
    private var refreshing = false
    // Time in milliseconds of the last accepted pull. Because it starts at 0, the first pull
    // always passes the 10 second check in onRefresh.
    private var lastRefresh: Long = 0

    companion object {
        /**
         * The interest is assigned straight onto the new instance; getBucket reads it on the first
         * load from onViewCreated.
         */
        fun newInstance(interest: String): NewFeedFragment {

            val fragment = NewFeedFragment()
            fragment.interest = interest
            return fragment
        }
    }

    // The synthetic view references used below (recycler_view, swipe_refresh, progress, empty,
    // tv_find) resolve against this inflated layout.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subfeed, container, false)
    }

    // The divider is built before initRecyclerView, which is what adds it. getBucket runs last, so
    // the adapter is already attached when results arrive.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress?.color(R.color.yiim_dark_blue)

        divider = context?.run { SimpleDividerItemDecoration(this, false) }
        initRecyclerView()
        initSwipeRefresh()
        initListeners()
        getBucket()
    }

    override fun onRefresh() {
        val now = System.currentTimeMillis()
        // Reload only when the last reload is more than 10 seconds old
        if (now - lastRefresh > 10000) {
            refreshing = true
            getBucket()
            lastRefresh = now
        } else {
            // The flag is set here only so that stopRefresh passes its check and hides the spinner
            // the user just pulled.
            refreshing = true
            progress?.visibility = View.GONE
            stopRefresh()
        }
    }


    override fun onResume() {
        super.onResume()
        // Subscriptions are created on every resume; initDisposables drops those of the previous
        // resume, and onDestroy the last ones.
        initDisposables()
    }

    override fun onDestroy() {
        super.onDestroy()
        slideDisposable?.dispose()
        deleteDisposable?.dispose()
        postDisposable?.dispose()
        disposable?.dispose()
    }

    // On each click the button shrinks to 0.95 over 50 ms and grows back to 1 over 50 ms; only
    // then does the search screen open.
    private fun initListeners() {
        tv_find.setOnClickListener {
            it.animate()
                    .scaleXY(0.95f)
                    .setDuration(50)
                    .withEndAction {
                        it.animate()
                                .scaleXY(1f)
                                .setDuration(50)
                                .withEndAction {
                                    ActivityUtils.openSearchActivity(activity)
                                }
                    }
        }
    }

    private fun initSwipeRefresh() {
        swipe_refresh?.setColorSchemeColors(Color.parseColor("#0475F2"), Color.parseColor("#3123AE"))
        // Routes every pull to onRefresh.
        swipe_refresh?.setOnRefreshListener(this)
    }

    private fun initRecyclerView() {

        // Click handlers for all three item types are bound before the adapter is set on the list.
        BucketItem.bindClickEvents(fastAdapter)
        ArticlesItem.bindClickEvents(fastAdapter)
        NewFeedItem.bindClickEvents(fastAdapter)

        recycler_view?.setHasFixedSize(false)
        val layoutManager = LinearLayoutManager(recycler_view?.context, LinearLayoutManager.VERTICAL, false)
        recycler_view?.layoutManager = layoutManager
        divider?.let { divider ->
            recycler_view?.addItemDecoration(divider)
        }
        recycler_view?.adapter = fastAdapter
        recycler_view?.isNestedScrollingEnabled = true
        // With no item animator, rows redrawn by notifyItemChanged change without animation.
        recycler_view?.itemAnimator = null

    }


    private fun initDisposables() {
        // Disposing first ensures a repeated onResume leaves only one handler per event type.
        disposable?.dispose()
        slideDisposable?.dispose()
        deleteDisposable?.dispose()
        postDisposable?.dispose()

        // The matching message is updated in place. The adapter is then notified on the UI thread
        // at the item's current index.
        disposable = RxBus.listen(BucketMessage::class.java).subscribe { bucketMessage ->

            fastAdapter.adapterItems.forEachIndexed { index, it ->
                if (it is BucketItem) {
                    if (it.config.bucketMessage?._id == bucketMessage._id) {
                        it.config.bucketMessage?.update(bucketMessage)

                        // If activity() returns null, the message is still updated but the row is
                        // not redrawn.
                        activity()?.runOnUiThread {
                            fastAdapter.notifyItemChanged(index)
                        }
                    }
                }
            }

            // ArticlesItem rows keep the message in the same config.bucketMessage field, so they
            // need a second pass. After any bind only one of the two types is present, because
            // each bind method clears the adapter first.
            fastAdapter.adapterItems.forEachIndexed { index, it ->
                if (it is ArticlesItem) {
                    if (it.config.bucketMessage?._id == bucketMessage._id) {
                        it.config.bucketMessage?.update(bucketMessage)

                        activity()?.runOnUiThread {
                            fastAdapter.notifyItemChanged(index)
                        }
                    }
                }
            }
        }

        // Only position 0 triggers a scroll; ScrollTop events with other positions are ignored
        // here.
        slideDisposable = RxBus.listen(ScrollTop::class.java).subscribe { it ->
            if (it.position == 0) {
                recycler_view?.smoothScrollToPosition(0)
            }
        }

        // Indexes are collected first and removed afterwards, so the adapter is never changed
        // while it is being iterated.
        deleteDisposable = RxBus.listen(DeleteMessage::class.java).subscribe { deleteMessage ->
            val position = arrayListOf<Int>()
            // Number of rows already removed in this event.
            var count = 0
            fastAdapter.adapterItems.forEachIndexed { index, it ->
                if (it is BucketItem) {
                    if (it.config.bucketMessage?._id == deleteMessage.id) {
                        position.add(index)
                    }
                }
            }
            fastAdapter.adapterItems.forEachIndexed { index, it ->
                if (it is ArticlesItem) {
                    if (it.config.bucketMessage?._id == deleteMessage.id) {
                        position.add(index)
                    }
                }
            }
            // Each removal shifts the following items up by one
            position.forEach {
                // The offset is right only while the collected positions ascend. They are the
                // items' current indexes, so each pass over the adapter yields them in ascending
                // order.
                fastAdapter.remove(it - count)

                fastAdapter.notifyDataSetChanged()
                count++
            }
            // Only shows the empty view; a list that still has rows leaves it as it was.
            if (fastAdapter.itemCount == 0) {
                empty?.visibility = View.VISIBLE
            }
        }

        // A new post reloads the whole list, which getBucket clears first.
        postDisposable = RxBus.listen(BucketBody::class.java).subscribe {
            getBucket()
        }
    }


    // Clears at once so old rows vanish while the request runs. A failure binds an empty list, so
    // the empty view shows and refreshing stops. A null success result binds nothing, which leaves
    // the progress view and spinner as they were.
    private fun getBucket() {
        fastAdapter.clear()
        fastAdapter.notifyAdapterDataSetChanged()
        // getString throws IllegalStateException when the fragment is not attached to a context;
        // such an exception is swallowed here and no request starts.
        try {
            // Branches are tried in order and the first match wins. Articles and any unmatched
            // interest build ArticlesItem rows; my posts, "Yiim" and "Abos" build BucketItem rows.
            when {
                interest == getString(R.string.articles) ->
                    ServiceGenerator.getArticles(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                        override fun succeed(result: ArrayList<BucketMessage>?) {
                            result?.let {
                                bindArticles(it)
                            }
                        }

                        override fun failed() {
                            bindArticles(ArrayList())
                        }
                    })
                interest == getString(R.string.my_post) ->
                    ServiceGenerator.getMyPost(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                        override fun succeed(result: ArrayList<BucketMessage>?) {
                            result?.let {
                                bindOldFeed(it)
                            }
                        }

                        override fun failed() {
                            bindOldFeed(ArrayList())
                        }
                    })
                // "Yiim" requests page 1 without passing the interest; "Abos" passes both the
                // interest and page 1.
                interest == "Yiim" -> ServiceGenerator.getBucket(ServiceGenerator.header, 1, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                    override fun succeed(result: ArrayList<BucketMessage>?) {
                        result?.let {
                            bindBucket(it)
                        }
                    }

                    override fun failed() {
                        bindBucket(ArrayList())
                    }
                })


                interest == "Abos" -> ServiceGenerator.getBucket(ServiceGenerator.header, interest, 1, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                    override fun succeed(result: ArrayList<BucketMessage>?) {
                        result?.let {
                            bindBucket(it)
                        }
                    }

                    override fun failed() {
                        bindBucket(ArrayList())
                    }
                })

                else ->
                    ServiceGenerator.getBucket(ServiceGenerator.header, interest, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {
                        override fun succeed(result: ArrayList<BucketMessage>?) {
                            result?.let {
                                bindArticles(it)
                            }
                        }

                        override fun failed() {
                            bindArticles(ArrayList())
                        }
                    })
            }

        } catch (e: Exception) {
        }
    }

    // Returns true only when the creator has more than 50 followers, the message has more than 2
    // comments and more than 5 shares. A missing creator counts as 0 followers, and any exception
    // yields false.
    private fun isOK(bucketMessage: BucketMessage): Boolean {
        var ok = false
        try {
            if ((bucketMessage.created_by?.total_followers ?: 0) > 50 && bucketMessage.comments_count > 2 && bucketMessage.share_count > 5) {
                ok = true
            }
        } catch (e: Exception) {
        }
        return ok
    }

    // Runs on the UI thread. It hides the progress view, rebuilds the adapter from the list and
    // ends refreshing in both branches.
    private fun bindArticles(bucket: ArrayList<BucketMessage>) {
        activity()?.runOnUiThread {
            progress?.visibility = View.INVISIBLE
            progress?.color(R.color.yiim_dark_blue)
            // Clearing again before adding keeps each item's stored position equal to its adapter
            // index.
            fastAdapter.clear()

            if (bucket.size > 0) {
                empty?.visibility = View.GONE
                // Each item's position is its index in the list; three messages get positions 0, 1
                // and 2.
                var position = 0
                bucket.forEach {
                    // Each message is initialised before it is wrapped in an item.
                    it.init()
                    val articlesItem = ArticlesItem {
                        bucketMessage = it
                        this.position = position

                        itemClick = {
                            ActivityUtils.openArticlesActivity(activity, it)
                        }

                        // The link string is parsed as a URI and opened with ACTION_VIEW.
                        linkClick = {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                        }

                    }

                    fastAdapter.add(articlesItem)

                    position++
                }
                fastAdapter.notifyDataSetChanged()
            } else {
                empty?.visibility = View.VISIBLE
            }
            stopRefresh()
        }
    }

    // Same steps as bindArticles, but it builds BucketItem rows whose clicks open the message or
    // its user.
    private fun bindBucket(bucket: ArrayList<BucketMessage>) {

        activity()?.runOnUiThread {
            progress?.visibility = View.INVISIBLE
            progress?.color(R.color.yiim_dark_blue)
            fastAdapter.clear()

            if (bucket.size > 0) {
                empty?.visibility = View.GONE
                var position = 0
                bucket.forEach {
                    it.init()
                    fastAdapter.add(BucketItem {
                        bucketMessage = it
                        this.position = position
                        itemClick = {
                            ActivityUtils.openBucketActivity(activity, it)
                        }
                        userClick = {
                            ActivityUtils.openUserActivity(activity, it)
                        }
                    })
                    position++
                }
                fastAdapter.notifyDataSetChanged()

            } else {
                empty?.visibility = View.VISIBLE
            }

            stopRefresh()
        }
    }

    // Builds the same BucketItem rows as bindBucket, but notifies the adapter after each add
    // instead of once at the end.
    private fun bindOldFeed(bucket: ArrayList<BucketMessage>) {
        activity()?.runOnUiThread {
            progress?.visibility = View.INVISIBLE
            progress?.color(R.color.yiim_dark_blue)
            fastAdapter.clear()

            if (bucket.size > 0) {
                empty?.visibility = View.GONE
                var position = 0
                bucket.forEach {
                    it.init()
                    fastAdapter.add(BucketItem {
                        bucketMessage = it
                        this.position = position

                        itemClick = {
                            ActivityUtils.openBucketActivity(activity, it)
                        }
                        userClick = {
                            ActivityUtils.openUserActivity(activity, it)
                        }
                    })
                    position++
                    fastAdapter.notifyDataSetChanged()
                }
            } else {
                empty?.visibility = View.VISIBLE
            }

            stopRefresh()
        }
    }

    // Wraps NewFeedMessage values in NewFeedItem rows. A user click opens the user screen, and an
    // item click does nothing.
    private fun bindNewFeed(bucket: ArrayList<NewFeedMessage>) {
        activity()?.runOnUiThread {
            progress?.visibility = View.INVISIBLE
            progress?.color(R.color.yiim_dark_blue)
            fastAdapter.clear()

            if (bucket.size > 0) {
                empty?.visibility = View.GONE
                var position = 0
                bucket.forEach {
                    it.init()
                    fastAdapter.add(NewFeedItem {
                        newFeedMessage = it
                        this.position = position
                        userClick = {
                            ActivityUtils.openUserActivity(activity, it)
                        }
                        itemClick = {

                        }
                    })
                    position++
                }
                fastAdapter.notifyDataSetChanged()
            } else {
                empty?.visibility = View.VISIBLE
            }

            stopRefresh()
        }
    }


    // Acts only while a pull is in progress; clearing the flag makes any later call a no-op until
    // the next pull.
    fun stopRefresh() {
        if (refreshing) {
            swipe_refresh?.isRefreshing = false
            refreshing = false
        }
    }
}

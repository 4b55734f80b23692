/*
 * Shows the signed-in user's notification list with pull-to-refresh and a share placeholder for
 * when the list is empty. getData either binds the notifications cached in Session or loads them
 * through ServiceGenerator, keeps only known kinds, stores them back in Session and hands them to
 * bind. bind fills the NotificationAdapter on the UI thread and ends any running refresh through
 * stopRefresh. RxBus subscriptions made in onCreateView update cached messages, force server
 * reloads and scroll the list to the top while the view exists.
 */
package com.galdaza.yiim.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.NotificationAdapter
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.extensions.color
import com.galdaza.yiim.utils.objects.NetworkUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_notifications.view.*

class NotificationsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    private var divider: SimpleDividerItemDecoration? = null
    // Set before a reload and cleared by stopRefresh, which only stops the swipe spinner while
    // this is true.
    internal var refreshing: Boolean = false
    private var shakable: Boolean = true
    private var disposable: Disposable? = null
    private var notifDisposable: Disposable? = null
    private var slideDisposable: Disposable? = null
    // Wall-clock millis of the last pull that went to getData; it starts at 0, so the first pull
    // always passes the 20 second check.
    private var lastRefresh: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        initDisposables()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().progress.color(R.color.md_black_1000)
        divider = context?.let { SimpleDividerItemDecoration(it, false) }
        requireView().title.setPadding(0, getStatusBarHeight(), 0, 0)
        requireView().tv_share?.setOnClickListener {
            // Shrinks the share label to 95% over 50 ms and back, and opens the share sheet only
            // once both steps have ended.
            it.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                it.animate().scaleXY(1f).setDuration(50).withEndAction {
                    activity()?.let { hostActivity -> BottomSheet.showShareBottomSheet(hostActivity) }
                }
            }
        }
        // The adapter must exist before getData, since bind casts it to NotificationAdapter.
        initRecyclerView()
        initSwipeRefresh()
        getData()
    }

    override fun onDestroyView() {
        // These subscriptions are made in onCreateView and live until its view is destroyed.
        disposable?.dispose()
        notifDisposable?.dispose()
        slideDisposable?.dispose()
        super.onDestroyView()
    }

    // Reloads from the server at most once every 20 seconds
    override fun onRefresh() {
        val time = System.currentTimeMillis()
        // With the last reload at t=0, a pull at t=15000 gives 15000, which is not over 20000, so
        // the spinner is just stopped; a pull at t=25000 reloads.
        if (time - lastRefresh > 20000) {
            // Other RefreshNotif listeners receive this with refresh set; the subscriber in
            // initDisposables handles such events by forcing a server load.
            RxBus.publish(RefreshNotif(false, true))
            refreshing = true
            getData()
            lastRefresh = time
        } else {
            // Set so that stopRefresh actually hides the spinner the swipe gesture showed.
            refreshing = true
            requireView().progress?.visibility = View.GONE
            stopRefresh()
        }
    }

    private fun initDisposables() {
        // Replaces, in place, the message of each listed notification whose message _id matches
        // the published FeedMessage.
        disposable = RxBus.listen(FeedMessage::class.java).subscribe {
            requireView().recycler_view?.run {
                val notificationAdapter = this.adapter as NotificationAdapter
                for (n in notificationAdapter.items)
                    if (n.message != null && n.message!!._id == it._id)
                        n.message = it
            }
        }
        notifDisposable = RxBus.listen(RefreshNotif::class.java).subscribe {
            // A delete event only shows a toast; any reload comes from the refresh flag of the
            // same event.
            if (it.delete)
                activity()?.runOnUiThread {
                    Toast.makeText(context!!, getString(R.string.notif_deleted), Toast.LENGTH_SHORT).show()
                }
            if (it.refresh) {
                refreshing = true
                // A refresh follows a change, so it loads from the server, not the cache.
                Session.notificationEnable = true
                getData()
            }
        }
        slideDisposable = RxBus.listen(ScrollTop::class.java).subscribe {
            // Only events whose position equals 2 scroll this list back to the top.
            if (it.position == 2)
                requireView().recycler_view?.smoothScrollToPosition(0)
        }
    }

    private fun initSwipeRefresh() {
        requireView().swipe_refresh.setColorSchemeColors(Color.parseColor("#742dd2"), Color.parseColor("#481380"))
        requireView().swipe_refresh?.setOnRefreshListener(this)
    }

    private fun initRecyclerView() {
        requireView().recycler_view.run {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this.context)
            // Drops any scroll listeners left on the view before the list is set up.
            clearOnScrollListeners()
            isNestedScrollingEnabled = false
            divider?.let { addItemDecoration(it) }
            itemAnimator = null
            // bind and the FeedMessage subscriber cast this adapter to NotificationAdapter, so it
            // must stay of that type.
            adapter = NotificationAdapter(this.context!!)
        }
    }

    // Session.notificationEnable switches between sources: when false and the cache is not empty,
    // the cache is shown and the flag set to true, so the next call asks the server; a server
    // success sets it back to false.
    internal fun getData() {
        val readNotifications = ArrayList<Notification>()
        Session.notifications?.let {
            // Collects the unviewed cached notifications, then the viewed ones, and marks them all
            // as viewed on the stored objects.
            it.forEach {
                if (!it.is_view) {
                    readNotifications.add(it)
                }
            }
            it.forEach {
                if (it.`is_view`)
                    readNotifications.add(it)
                it.is_view = true
            }
        }
        // Taken before the request, so a failed or empty server answer binds these cached objects,
        // already marked as viewed.
        val notifications = Session.notifications!!
        if (readNotifications.isNotEmpty() && !Session.notificationEnable) {
            bind(readNotifications)
            Session.notificationEnable = true
        } else
            ServiceGenerator.getNotifications(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Notification>?> {
                override fun succeed(result: ArrayList<Notification>?) {
                    result?.let {
                        // Session is updated with the filtered list first, and bind then reads the
                        // list back from Session.
                        Session.updateNotification(filterNotifs(it))
                        Session.notifications?.let { bind(it) }
                        Session.notificationEnable = false
                    } ?: run {
                        bind(notifications)
                    }
                }
                override fun failed() {
                    bind(notifications)
                }
            })
    }

    // Keeps notifications whose kind is one of the listed strings, in their order; a null or
    // unlisted kind is dropped, and a COMMENT_POST is kept only when its post is set. For kinds
    // FOLLOW, COMMENT_POST without a post, and an unlisted kind, only FOLLOW remains.
    private fun filterNotifs(data: ArrayList<Notification>): ArrayList<Notification> {
        val filteredList = ArrayList<Notification>()
        data.forEach {
            it.kind?.let { kind ->
                when (kind) {
                    "REPORT_COMMENT", "REPORT_USER", "REPORT_POST", "GIVE", "FOLLOW", "COMMENT_POST",
                    "COMMENT", "REPORT_MESSAGE", "NEW_MESSAGE_ANONYMOUS", "MESSAGE_ANONYMOUS", "MESSAGE",
                    "ANSWER", "WIZZ", "TAGGED", "CONTACT_JOINED", "SUPER_FOLLOW" -> if (kind == "COMMENT_POST") {
                        if (it.post != null)
                            filteredList.add(it)
                    } else
                        filteredList.add(it)
                }
            }
        }
        return filteredList
    }

    private fun bind(data: ArrayList<Notification>) {
        activity()?.runOnUiThread {
            // A response can arrive after the view is gone; without this check requireView would
            // throw.
            if (view == null) return@runOnUiThread
            requireView().progress?.visibility = View.GONE
            requireView().recycler_view?.run {
                (this.adapter as NotificationAdapter).clear()
                if (data.size > 0) {
                    // The share placeholder is shown only when the bound list is empty.
                    requireView().share?.visibility = View.GONE
                    for (n in data) {
                        // Each notification's message is initialised before it reaches the
                        // adapter.
                        n.message?.init()
                        (this.adapter as NotificationAdapter).addItem(n)
                    }
                } else
                    requireView().share?.visibility = View.VISIBLE
                (this.adapter as NotificationAdapter).notifyDataSetChanged()
            }
            // Runs whether or not items were bound, so both cache and network paths end the
            // refresh.
            stopRefresh()
        }
    }

    private fun showError(error: Int) {
        activity()?.run {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                if (findViewById<RecyclerView?>(R.id.recycler_view) != null)
                    if (findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 0)
                        findViewById<LinearLayout>(R.id.share)?.visibility = View.VISIBLE
                if (NetworkUtils.isNetworkAvailable(this))
                    Toast.makeText(this, getString(error), Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this, getString(R.string.NO_NETWORK), Toast.LENGTH_SHORT).show()
                stopRefresh()
            }
        }
    }

    internal fun stopRefresh() {
        // Without the refreshing flag the spinner is left untouched, so callers that start a
        // reload set it first.
        if (refreshing) {
            requireView().swipe_refresh?.isRefreshing = false
            refreshing = false
        }
    }

}

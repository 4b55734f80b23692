/*
 * Shows a list of users under a search bar inside one fragment. On view creation it sets up the
 * list, pull-to-refresh and the search bar, then fetches the active-user lists over the network
 * and rebuilds the adapter from them. Typing three or more characters replaces that list with a
 * single-user search result, and shorter input brings the lists back. Network callbacks pass
 * results to two bind overloads; each posts its work to the UI thread and clears the shared
 * adapter before adding rows, so only the latest result is shown. The refreshing flag links a pull
 * gesture to stopRefresh, and a bus subscription renewed on every resume scrolls the list to the
 * top.
 */
package com.galdaza.yiim.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.jakewharton.rxbinding2.widget.RxTextView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.ActiveUserItem
import com.galdaza.yiim.adapters.TextItem
import com.galdaza.yiim.model.ActiveUsers
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.net.ServiceGenerator.Companion.RetrofitCallBack
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.extensions.color
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.ArrayList

import timber.log.Timber

import kotlinx.android.synthetic.main.fragment_search.*

class SearchFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    // Shared by both bind overloads; each rebuild clears it first, so the user lists and search
    // results never appear together.
    val fastAdapter = FastItemAdapter<IItem<*, *>>()
    private val mHandler = Handler()
    private var slideDisposable: Disposable? = null
    private var activeUsers: ActiveUsers? = null
    // Set only by a pull gesture, so stopRefresh turns off the swipe spinner only when the user
    // started it.
    private var refreshing: Boolean = false

    // Reads the field when it runs, not when it was scheduled, so the search uses whatever text is
    // left after the pause; it does nothing once the view is gone.
    private val mRunnable = Runnable {
        et_search?.text?.toString()?.let { search(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress?.color(R.color.md_black_1000)
        // Pushes the toolbar contents below the status bar by its height.
        toolbar_content.setPadding(0, getStatusBarHeight(), 0, 0)

        et_search.typeface = Typeface.createFromAsset(activity()?.assets, "fonts/Gotham Rounded Book.otf")

        initRecyclerView()
        initSwipeRefresh()
        initSearchBar()
        // Forced, so the first display comes from the network rather than the empty cache.
        getActiveUsers(true)
    }

    override fun onResume() {
        super.onResume()
        initDisposables()
    }

    // The bus subscription is disposed only here, not on pause, so it stays live while the
    // fragment is paused; initDisposables replaces it on the next resume.
    override fun onDestroy() {
        super.onDestroy()
        if (slideDisposable != null) {
            slideDisposable?.dispose()
        }
    }

    private fun initSwipeRefresh() {
        swipe_refresh?.setColorSchemeColors(Color.parseColor("#0475F2"), Color.parseColor("#3123AE"))
        swipe_refresh?.setOnRefreshListener(this)
    }

    private fun initRecyclerView() {
        ActiveUserItem.bindClickEvents(fastAdapter)

        val recyclerView = recycler_view
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(false)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.adapter = fastAdapter
            // With no item animator, rows appear at once when bind clears and refills the adapter.
            recyclerView.itemAnimator = null
        }
    }

    private fun initDisposables() {
        // Called on every resume, so the subscription of the previous resume is dropped first.
        slideDisposable?.dispose()
        slideDisposable = RxBus.listen(ScrollTop::class.java).subscribe(object : Consumer<ScrollTop> {
            override fun accept(scrollTop: ScrollTop) {
                // Only a ScrollTop whose position is 1 scrolls this list; any other position is
                // ignored.
                if (scrollTop.position == 1) {
                    recycler_view?.smoothScrollToPosition(0)
                }
            }
        })
    }

    // The flag is set before fetching so that bind or the failure callback can stop the spinner.
    override fun onRefresh() {
        refreshing = true
        getActiveUsers(true)
    }

    private fun getActiveUsers(forced: Boolean) {
        // A forced call always refetches; otherwise the cached result is reused when present. A
        // null result or a failure leaves the cache and the list unchanged; a failure stops the
        // spinners and says so.
        if (activeUsers != null && !forced) {
            bind(activeUsers!!)
        } else {
            // Both callback paths hop to the UI thread before touching views; succeed does this
            // through bind.
            ServiceGenerator.getActiveUsers(ServiceGenerator.header, object : RetrofitCallBack<ActiveUsers?> {
                override fun failed() {
                    activity()?.runOnUiThread {
                        progress?.visibility = View.INVISIBLE
                        stopRefresh()
                        Toast.makeText(activity, getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun succeed(result: ActiveUsers?) {
                    if (result != null) {
                        activeUsers = result
                        bind(result)
                    }
                }
            })
        }
    }

    // Logs an analytics event, then sends with a null callback, so the outcome is not reported
    // back here.
    fun sendWizz(userId: String) {
        Answers.getInstance().logCustom(CustomEvent("[WIZZ] From recently active users"))
        ServiceGenerator.wizz(ServiceGenerator.header, userId, null)
    }

    // Builds up to three blocks, each a header with a count followed by its rows: best friends,
    // active users, then recently active users. Example: 2 best friends, 3 active and 0 recent
    // give header, 2 rows, header, 3 rows, 7 items in all.
    private fun bind(users: ActiveUsers) {
        activity()?.runOnUiThread {
            progress?.visibility = View.INVISIBLE
            progress?.color(R.color.yiim_dark_blue)

            fastAdapter.clear()
            var isFirst = true
            // Both lists are asserted non-null, so a null list throws. The share prompt appears
            // only when both are empty, even if best friends exist.
            if (users.active_users!!.isEmpty() && users.recently_active_users!!.isEmpty()) {
                tv_share?.visibility = View.VISIBLE
                tv_share?.setOnClickListener { v ->
                    v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                        v.animate().scaleXY(1f).setDuration(50).withEndAction {
                            if (activity() != null) BottomSheet.showShareBottomSheet(activity() as Activity)
                        }
                    }
                }
            } else {
                tv_share?.visibility = View.INVISIBLE

            }
            // Best friends come from the session, not from the network result, and their count is
            // read from it each time.
            val bestfriends = Session.bestFriends
            if (bestfriends != null && !bestfriends.isEmpty()) {
                fastAdapter.add(TextItem {
                    text = activity?.getString(R.string.bestfriend) + " (" + bestfriends.size + ")"
                })
                for (b in bestfriends) {
                    fastAdapter.add(ActiveUserItem {
                        user = b.toUser()
                        active = true
                        first = isFirst
                        itemClick = { ActivityUtils.openUserActivity(activity, it) }
                        messageClick = { user, _, _ ->
                            if (!user._id.isNullOrEmpty() && !user.username.isNullOrEmpty())
                                ActivityUtils.openMessageComposerActivity(activity, user._id!!, user.username!!, false)
                        }
                    })
                    // The best-friend and active blocks share one first flag, so when best friends
                    // are shown the first active row is not marked first.
                    isFirst = false
                }
            }

            if (!users.active_users!!.isEmpty()) {
                fastAdapter.add(TextItem {
                    text = activity?.getString(R.string.ACTIVE) + " (" + users.active_users!!.size + ")"
                })

                for (u in users.active_users!!) {
                    fastAdapter.add(ActiveUserItem {
                        user = u
                        active = true
                        first = isFirst
                        itemClick = { ActivityUtils.openUserActivity(activity, it) }
                        messageClick = { user, _, _ ->
                            if (!user._id.isNullOrEmpty() && !user.username.isNullOrEmpty())
                                ActivityUtils.openMessageComposerActivity(activity, user._id!!, user.username!!, false)
                        }
                    })
                    isFirst = false
                }
            }
            // Reset so the recently active block marks its own first row.
            isFirst = true
            if (!users.recently_active_users!!.isEmpty()) {
                fastAdapter.add(TextItem {
                    text = activity?.getString(R.string.RECENTLY_ACTIVE) + " (" + users.recently_active_users!!.size + ")"
                })
                for (r in users.recently_active_users!!) {
                    fastAdapter.add(ActiveUserItem {
                        user = r
                        active = false
                        first = isFirst
                        itemClick = { ActivityUtils.openUserActivity(activity, it) }
                        // The third argument is the item's wizz flag; if it is false, or the user
                        // lacks an id or username, the wizz-limit toast is shown instead.
                        messageClick = { user, _, wizz ->
                            if (!user._id.isNullOrEmpty() && !user.username.isNullOrEmpty() && wizz) {
                                sendWizz(user._id!!)
                                // Redraws every row after sending so the items can reflect the new
                                // state.
                                fastAdapter.notifyAdapterDataSetChanged()
                            }
                            else activity?.let {
                                Toast.makeText(it, it.getString(R.string.wizz_limit), Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                    isFirst = false
                }
            }
            // Runs last, so the spinner stops only after the list is rebuilt.
            stopRefresh()
        }
    }

    // Touches the view directly, so it must be called on the UI thread with the view present; both
    // callers run inside runOnUiThread.
    fun stopRefresh() {
        if (refreshing) {
            swipe_refresh.isRefreshing = false
            refreshing = false
        }
    }

    private fun initSearchBar() {
        // RxBinding's textChanges also emits the field's current text on subscribe, so an empty
        // field takes the short-input branch straight away.
        RxTextView.textChanges(et_search).subscribe(
                {
                    if ((it.isNotEmpty())&&(it.length >= 3)) {
                        // Search only once typing has paused for 200 ms
                        mHandler.removeCallbacks(mRunnable)
                        mHandler.postDelayed(mRunnable, 200)
                    } else {
                        // Under three characters, including an empty field, the cached active list
                        // is shown again without a network call when one is held, and a pending
                        // search is dropped.
                        mHandler.removeCallbacks(mRunnable)
                        getActiveUsers(false)
                    }
                },
                { Timber.d(it.toString()) })

        // Search and Done actions, or an Enter key press, run the search at once instead of
        // waiting for the delay.
        et_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && event.action == KeyEvent.ACTION_DOWN
                    && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Queries under three characters show a toast, but the event is still consumed.
                if (et_search.text.length >= 3) {
                    dismissKeyboard(v)
                    cancel.visibility = View.GONE
                    search(et_search.text.toString())
                } else {
                    Toast.makeText(activity, getString(R.string.too_short_query), Toast.LENGTH_SHORT).show()
                }
                return@setOnEditorActionListener true
            }
            false
        }
        // Returning false lets the touch still reach the field so the cursor lands where tapped.
        et_search.setOnTouchListener { _, _ ->
            et_search.isCursorVisible = true
            et_search.requestFocus()
            cancel.visibility = View.VISIBLE
            tv_share?.visibility = View.INVISIBLE
            false
        }

        // Clearing the text also fires the text-change branch for short input; this handler then
        // forces a fresh fetch of the lists.
        cancel.setOnClickListener { v ->
            et_search.isCursorVisible = false
            et_search.setText("")
            dismissKeyboard(v)
            cancel.visibility = View.GONE
            getActiveUsers(true)
        }

        suggestions.setOnClickListener { ActivityUtils.openSearchActivity(activity) }
    }

    private fun dismissKeyboard(v: View) {
        et_search.clearFocus()
        et_search.isCursorVisible = false
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    // The service returns at most one user, which is wrapped in a list for the list-based bind.
    private fun search(query: String) {
        ServiceGenerator.searchUser(ServiceGenerator.header, query, object : RetrofitCallBack<User?> {
            override fun succeed(result: User?) {
                if (result != null) {
                    val list = ArrayList<User>()
                    list.add(result)
                    if (list.size > 0)
                        bind(list)
                }
            }

            // No user matches the query: the list shows none.
            override fun failed() { bind(ArrayList<User>()) }
        })
    }

    // Rows built here are inactive and have no message action, only a tap to open the user. Null
    // or empty input leaves an empty list.
    private fun bind(users: ArrayList<User>?) {
        activity?.runOnUiThread {
            progress?.visibility = View.INVISIBLE
            fastAdapter.clear()
            var isFirst = true
            if (users != null)
                for (u in users) {
                    fastAdapter.add(ActiveUserItem {
                        user = u
                        active = false
                        first = isFirst
                        itemClick = { ActivityUtils.openUserActivity(activity, it) }
                    })
                    isFirst = false
                }
            fastAdapter.notifyDataSetChanged()
        }
    }
}

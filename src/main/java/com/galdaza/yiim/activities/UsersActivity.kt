/*
 * Shows one list of users, chosen by the "TYPE" intent extra: followers, following or blocked
 * users, for the user given in "USER_ID". onCreate sets up the RecyclerView and the
 * pull-to-refresh header, then starts the matching load. Each loader calls a ServiceGenerator
 * endpoint whose callback either passes the list to bind or reports an error. Both paths end in
 * stopRefresh, which closes the refresh header only while a refresh is marked as running. The
 * refreshing flag is shared by onRefresh, onResume and stopRefresh.
 */
package com.galdaza.yiim.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.UserListAdapter
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.FFHeader
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration

class UsersActivity : BaseActivity(), OnRefreshListener {
    /**
     * True from the start of a pull or resume load until stopRefresh runs; loads started from
     * onCreate leave it false.
     */
    private var refreshing = false
    private var type: String? = null
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        val layout = findViewById<LinearLayout>(R.id.base_layout)
        setUpStatusBar(layout, R.color.yiim_grey, true)
        // Both extras may be null. A null type matches no branch below, so nothing loads, and a
        // null userId makes every loader return without sending a request.
        type = intent.getStringExtra("TYPE")
        userId = intent.getStringExtra("USER_ID")
        findViewById<ImageView?>(R.id.button_left)?.visibility = View.VISIBLE
        findViewById<ImageView?>(R.id.button_left)?.setOnClickListener { onBackPressed() }
        // The title shows the raw type string; for "Blocked" it is replaced below with the
        // localized string.
        findViewById<CustomTextView>(R.id.tv_title).text = type
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(false)
            clearOnScrollListeners()
            itemAnimator = null
            layoutManager = LinearLayoutManager(context)
            adapter = UserListAdapter(context)
            addItemDecoration(SimpleDividerItemDecoration(context, false))
        }
        findViewById<SmartRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this@UsersActivity)
        findViewById<SmartRefreshLayout>(R.id.swipe_refresh).setRefreshHeader(FFHeader(this))
        // For "Blocked", onResume runs right after onCreate and starts a second getBlocked call,
        // this one with refreshing set.
        when (type) {
            "Followers" -> getFollowers()
            "Following" -> getFollowing()
            "Blocked" -> {
                getBlocked()
                findViewById<CustomTextView>(R.id.tv_title).text = getString(R.string.BLOCKED)
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Pulls are ignored while a pull or resume load is still pending. The flag is cleared in
        // stopRefresh once a result binds or the load fails.
        if (!refreshing) {
            refreshing = true
            when (type) {
                "Followers" -> getFollowers()
                "Following" -> getFollowing()
                "Blocked" -> getBlocked()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The blocked list reloads on every resume. Setting refreshing lets stopRefresh end the
        // header and blocks pulls until the load ends.
        if (type == "Blocked") {
            refreshing = true
            getBlocked()
        }
    }

    private fun bind(users: ArrayList<User>) {
        // All view changes from a result are posted to the UI thread, since bind is called from
        // the request callbacks.
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            if (!users.isEmpty()) {
                findViewById<CustomTextView>(R.id.tv_empty).visibility = View.GONE
                (findViewById<RecyclerView>(R.id.recycler_view).adapter as UserListAdapter).apply {
                    // The adapter is cleared and refilled, so each load replaces the whole list;
                    // the second argument tells the adapter whether this is the blocked list.
                    clear()
                    addItems(users, type == "Blocked")
                    notifyDataSetChanged()
                }
            } else {
                (findViewById<RecyclerView>(R.id.recycler_view).adapter as UserListAdapter).apply {
                    clear()
                    notifyDataSetChanged()
                }
                findViewById<CustomTextView>(R.id.tv_empty).apply {
                    visibility = View.VISIBLE
                    // The empty message matches the list type, e.g. "Following" gives
                    // EMPTY_FOLLOWING_TITLE, and any other type falls back to empty_user.
                    text = when (type) {
                        "Followers" -> getString(R.string.EMPTY_FOLLOWERS_TITLE)
                        "Following" -> getString(R.string.EMPTY_FOLLOWING_TITLE)
                        "Blocked" -> getString(R.string.EMPTY_BLOCKED_TITLE)
                        else -> getString(R.string.empty_user)
                    }
                }
            }
            // Runs after the list or empty state is shown, so the header closes only once the
            // result is on screen.
            stopRefresh()
        }
    }

    private fun stopRefresh() {
        // The guard means a load started from onCreate, with refreshing false, never calls
        // finishRefresh.
        if (refreshing) {
            findViewById<SmartRefreshLayout>(R.id.swipe_refresh).finishRefresh()
            refreshing = false
        }
    }

    private fun getFollowers() {
        // The spinner is shown only when a request will be sent, because with a null userId the
        // elvis below returns before the call.
        if (userId != null) findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        ServiceGenerator.getFollowers(ServiceGenerator.header, userId ?: return, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
            override fun succeed(result: ArrayList<User>?) {
                // A null body is treated as a failure, so the error shows and any running refresh
                // ends.
                if (result != null)
                    bind(result)
                else
                    failed()
            }

            override fun failed() {
                errorOccured(getString(R.string.cant_get_list))
                // stopRefresh changes views, so it is posted to the UI thread.
                runOnUiThread { stopRefresh() }
            }
        })
    }

    private fun getFollowing() {
        // The list is requested only when a userId was passed, and the request is for that id.
        userId?.let {
            ServiceGenerator.getFollowing(ServiceGenerator.header, userId.toString(), object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
                override fun succeed(result: ArrayList<User>?) {
                    if (result != null)
                        bind(result)
                    else
                        failed()
                }

                override fun failed() {
                    errorOccured(getString(R.string.cant_get_list))
                    runOnUiThread { stopRefresh() }
                }
            })
        }
    }

    private fun getBlocked() {
        // A userId is needed for this load to run, though the request itself sends only the
        // header.
        userId?.let {
            ServiceGenerator.getBlocked(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
                override fun succeed(result: ArrayList<User>?) {
                    if (result != null)
                        bind(result)
                    else
                        failed()
                }

                override fun failed() {
                    errorOccured(getString(R.string.cant_get_list))
                    runOnUiThread { stopRefresh() }
                }
            })
        }
    }
}

/*
 * Builds a feed screen with a pager of per-interest feed pages, a horizontal strip of interest
 * tabs kept in step with it, and two more horizontal lists: popular messages and contacted or
 * recently viewed users. onViewCreated sets up the views and starts every request in one pass, and
 * the network callbacks later fill the lists on the UI thread. Tab positions and pager pages share
 * one index, because both are appended in the same loop in getInterests. changeInterest is the
 * single place that moves the pager, the tab strip and Session.currentInterest together, whether a
 * tab was tapped or the page was swiped.
 */
package com.galdaza.yiim.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.BucketItem
import com.galdaza.yiim.adapters.InterestItem
import com.galdaza.yiim.adapters.RecentlyContactUserItem
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CenterLayoutManager
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.extensions.setPaddingTop
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.prefs.Session
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import org.json.JSONObject
import java.util.ArrayList

class BucketFragment : BaseFragment() {

    /**
     * Set up by getInterests and read back by changeInterest; it only ever holds InterestItem
     * entries, which the casts in changeInterest depend on.
     */
    private val interestsAdapter = FastItemAdapter<IItem<*, *>>()
    /**
     * Filled from two sources, getRecentlyContactUser and getRecentlyBuzzUser, and never cleared,
     * so item order follows whichever responses arrive first.
     */
    private val recentlyContactAdapter = FastItemAdapter<IItem<*, *>>()
    /**
     * Cleared and refilled in full on each bindBucket call.
     */
    private val mostPopularMessageAdapter = FastItemAdapter<IItem<*, *>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setPaddingTop(getStatusBarHeight())
        // The pager adapter is set before anything else, because getInterests later casts the
        // pager's adapter to BucketPagerAdapter to add pages to it.
        val pagerAdapter = BucketPagerAdapter(childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        initListeners()
        initViewPager()
        initRecyclerView()
        getInterests()
        getMostCommentMessages()
        getRecentlyContactUser()
        getRecentlyBuzzUser()
        showTips()
    }

    private fun showTips() {
        // The tips view is shown on the first six visits only: the count goes 0→1 … 5→6, and from
        // 6 on this branch is skipped.
        if (Session.certificationPopUpCount < 6) {
            Session.certificationPopUpCount = Session.certificationPopUpCount + 1
            val tips = requireView().findViewById<TextView>(R.id.tips)
            tips.visibility = View.VISIBLE
        }
    }

    private fun initListeners() {
        requireView().findViewById<ImageView>(R.id.post).setOnClickListener {
            // Plays a press effect: scaleXY to 0.9, then back to 1, 50 ms each. The composer opens
            // only when the second step ends, about 100 ms after the tap.
            it.animate().scaleXY(0.9f).setDuration(50).withEndAction {
                it.animate().scaleXY(1f).setDuration(50).withEndAction {
                    ActivityUtils.openMessageComposerActivity(activity, null, getString(R.string.STORY), false)
                }
            }
        }
    }

    private fun initRecyclerView() {
        // All three lists get the same setup: horizontal CenterLayoutManager, no item animator and
        // horizontal overscroll. Then the item type's click handling is bound to its adapter.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            hasFixedSize()
            layoutManager = CenterLayoutManager(context, RecyclerView.HORIZONTAL, false)
            clearOnScrollListeners()
            // With no item animator, the full rebind in changeInterest redraws the tabs without
            // change animations.
            itemAnimator = null
            adapter = interestsAdapter
            OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL)
            InterestItem.bindClickEvents(interestsAdapter)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_recently_contact).apply {
            hasFixedSize()
            layoutManager = CenterLayoutManager(context, RecyclerView.HORIZONTAL, false)
            clearOnScrollListeners()
            itemAnimator = null
            adapter = recentlyContactAdapter
            OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL)
            RecentlyContactUserItem.bindClickEvents(recentlyContactAdapter)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_most_comment).apply {
            hasFixedSize()
            layoutManager = CenterLayoutManager(context, RecyclerView.HORIZONTAL, false)
            clearOnScrollListeners()
            itemAnimator = null
            adapter = mostPopularMessageAdapter
            OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL)
            BucketItem.bindClickEvents(mostPopularMessageAdapter)
        }
    }

    private fun initViewPager() {
        requireView().findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Fires both on a swipe and when changeInterest calls setCurrentItem with a new
            // position. After a tab tap, changeInterest therefore runs a second time with the same
            // position, and both events are logged.
            override fun onPageSelected(position: Int) {
                changeInterest(position)
                // changeInterest has just set Session.currentInterest to this page's interest.
                Answers.getInstance().logCustom(CustomEvent("[INTEREST] Page selected (click + swipe)").putCustomAttribute("Interest", Session.currentInterest))
            }
        })
    }

    private fun getMostCommentMessages() {
        // The "Yiim" and 0 arguments are passed through as they are. A null list is ignored, and a
        // failure leaves the section empty.
        ServiceGenerator.getBucket(ServiceGenerator.header, "Yiim", 0, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?> {

            override fun succeed(bucket: ArrayList<BucketMessage>?) {
                bucket?.let { bindBucket(bucket) }
            }

            override fun failed() {

            }

        })
        // The section is made visible as soon as the request is sent, not when it answers, so it
        // can show with no items.
        requireView().findViewById<LinearLayout>(R.id.ll_most_comment).visibility = View.VISIBLE
    }

    private fun bindBucket(bucket: ArrayList<BucketMessage>) {
        activity()?.let { hostActivity ->
            hostActivity.runOnUiThread {
                // Clearing first means a second response replaces the list instead of adding to
                // it.
                mostPopularMessageAdapter.clear()
                // pos counts only accepted messages, so the items get positions 0..n-1 with no
                // gaps even when messages are filtered out.
                var pos = 0
                bucket.forEach { bucketMessage ->
                    if (isOK(bucketMessage)) {
                        bucketMessage.init()
                        mostPopularMessageAdapter.add(BucketItem {
                            this.bucketMessage = bucketMessage
                            this@BucketItem.position = pos
                            itemClick = {
                                ActivityUtils.openBucketActivity(activity, it)
                            }
                            userClick = {
                                ActivityUtils.openUserActivity(activity, it)
                            }
                        })
                        pos++
                    }
                }
                mostPopularMessageAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Keeps a message only if its author has more than 50 followers, it has more than 2 comments
     * and more than 5 shares. A missing author counts as 0 followers, so such messages are
     * dropped. For example, 51 followers, 3 comments and 6 shares pass, but 50 followers fails.
     * Any exception while reading the fields also rejects the message.
     */
    private fun isOK(bucketMessage: BucketMessage): Boolean {
        return try {
            (bucketMessage.created_by?.total_followers ?: 0) > 50 && bucketMessage.comments_count > 2 && bucketMessage.share_count > 5
        } catch (e: Exception) {
            false
        }
    }

    private fun getRecentlyContactUser() {
        ServiceGenerator.getSuggestedUsers(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {

            override fun succeed(result: ArrayList<User>?) {
                // Each user is posted to the UI thread on its own. If the fragment has no
                // activity, that user is silently skipped.
                result?.forEach { user ->
                    activity?.runOnUiThread {
                        recentlyContactAdapter.add(RecentlyContactUserItem {
                            this@RecentlyContactUserItem.user = user
                            itemClick = { user ->
                                this@RecentlyContactUserItem.user?._id?.isNullOrEmpty()?.let {
                                    if (!it && this@RecentlyContactUserItem.user?.username?.isNullOrEmpty()?.not() == true) { }
                                }
                            }
                            // Each action below runs only when the item's user has a non-empty _id
                            // and a non-empty username. A null _id makes the let block skip
                            // entirely.
                            showProfil = { user ->
                                this@RecentlyContactUserItem.user?._id?.isNullOrEmpty()?.let {
                                    if (!it && this@RecentlyContactUserItem.user?.username?.isNullOrEmpty()?.not() == true) {
                                        ActivityUtils.openUserActivity(activity, this@RecentlyContactUserItem.user?._id!!)
                                    }
                                }
                            }
                            sendMessage = { userId ->
                                this@RecentlyContactUserItem.user?._id?.isNullOrEmpty()?.let {
                                    if (!it && this@RecentlyContactUserItem.user?.username?.isNullOrEmpty()?.not() == true) {
                                        ActivityUtils.openMessageComposerActivity(activity, this@RecentlyContactUserItem.user?._id!!, this@RecentlyContactUserItem.user?.username!!, false)
                                    }
                                }
                            }
                            sendGems = { userId ->
                                this@RecentlyContactUserItem.user?._id?.isNullOrEmpty()?.let {
                                    if (!it && this@RecentlyContactUserItem.user?.username?.isNullOrEmpty()?.not() == true) {
                                        // No callback is passed, so the screen gives no feedback
                                        // on success or failure.
                                        ServiceGenerator.giveGem(ServiceGenerator.header, this@RecentlyContactUserItem.user?._id!!, null)
                                    }
                                }
                            }
                            followUser = { followedUser ->
                                this@RecentlyContactUserItem.user?._id?.isNullOrEmpty()?.let {
                                    if (!it && this@RecentlyContactUserItem.user?.username?.isNullOrEmpty()?.not() == true) {
                                        // Unlike the other actions, the request uses the _id of
                                        // the user passed to the lambda, not the item's own user.
                                        ServiceGenerator.followUser(ServiceGenerator.header, followedUser._id!!, true, object : ServiceGenerator.Companion.RetrofitCallBack<JSONObject?> {
                                            override fun succeed(result: JSONObject?) {
                                                // The local following list is updated and the toast
                                                // shown only when a session user exists. Otherwise
                                                // the server call succeeds with nothing visible.
                                                if (Session.user != null) {
                                                    Session.updateFollowing(followedUser, true)
                                                    activity?.runOnUiThread {
                                                        context?.let {
                                                            Toast.makeText(it, it.getString(R.string.ADDED), Toast.LENGTH_SHORT).show()
                                                        }
                                                    }
                                                }
                                            }

                                            override fun failed() {
                                                activity?.runOnUiThread {
                                                    context?.let {
                                                        Toast.makeText(it, it.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
                                                    }
                                                }
                                            }
                                        })
                                    }
                                }
                            }
                        })
                    }
                }
            }

            override fun failed() {}

        })
        requireView().findViewById<LinearLayout>(R.id.ll_recently_contact).visibility = View.VISIBLE
    }

    private fun getRecentlyBuzzUser() {
        // Loads at most the first four viewed ids: the count is capped at 5 and the loop stops one
        // short. For example, 7 ids give size 5 and fetch indexes 0–3. With a single id nothing is
        // fetched, yet the section is still shown.
        val userViewed = Session.userViewed
        if (userViewed != null) {
            var size = userViewed.size
            if (size > 5) size = 5
            if (size > 1) {
                for (i in 0 until size - 1) {
                    val id = userViewed[i]
                    // One request per id, with no ordering between them, so these users mix into
                    // the same list as the suggested users in arrival order.
                    ServiceGenerator.showUser(ServiceGenerator.header, id, object : ServiceGenerator.Companion.RetrofitCallBack<User?> {
                        override fun succeed(user: User?) {
                            activity?.runOnUiThread {
                                recentlyContactAdapter.add(RecentlyContactUserItem {
                                    this@RecentlyContactUserItem.user = user
                                    // Here a tap opens the composer for that user, under the same
                                    // non-empty _id and username check used above.
                                    itemClick = { user ->
                                        this@RecentlyContactUserItem.user?._id?.isNullOrEmpty()?.let {
                                            if (!it && this@RecentlyContactUserItem.user?.username?.isNullOrEmpty()?.not() == true) {
                                                ActivityUtils.openMessageComposerActivity(activity, this@RecentlyContactUserItem.user?._id!!, this@RecentlyContactUserItem.user?.username!!, false)
                                            }
                                        }
                                    }
                                })
                            }
                        }

                        override fun failed() {}

                    })
                }
            }
            requireView().findViewById<LinearLayout>(R.id.ll_recently_contact).visibility = View.VISIBLE
        }
    }

    private fun getInterests() {
        ServiceGenerator.getInterests(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<String>?> {

            override fun succeed(interests: ArrayList<String>?) {
                interests?.let {
                    activity?.runOnUiThread {
                        // The view may be gone by the time the answer arrives.
                        if (view == null) return@runOnUiThread
                        var pos = 0
                        // The local tab list starts with the articles string and "Yiim", followed
                        // by the server's interests. The full list, including any "Pour toi"
                        // entry, is stored in Session.interests. Its indexes then differ from tab
                        // positions after that entry. For example, server ["Sport","Pour
                        // toi","Music"] gives tabs 0 articles, 1 Yiim, 2 Sport, 3 Music, while
                        // Session.interests has five entries.
                        val tempInterests = arrayListOf(getString(R.string.articles), "Yiim").apply { addAll(interests) }
                        Session.interests = tempInterests
                        tempInterests.forEach { interest ->
                            // "Pour toi" gets no tab
                            if (interest != "Pour toi") {
                                (requireView().findViewById<ViewPager>(R.id.viewpager).adapter as BucketPagerAdapter).addFragment(NewFeedFragment.newInstance(interest))
                                interestsAdapter.add(InterestItem {
                                    this@InterestItem.interest = interest
                                    this@InterestItem.pos = pos
                                    itemClick = { interest, pos ->
                                        changeInterest(pos)
                                        Answers.getInstance().logCustom(CustomEvent("[INTEREST] Click on tab").putCustomAttribute("Interest", interest))
                                    }
                                    // The first tab starts active and sets Session.currentInterest
                                    // before any page-change event has fired.
                                    if (pos == 0) {
                                        this@InterestItem.active = true
                                        Session.currentInterest = interest
                                    }
                                })
                                pos++
                            }
                        }
                        // The pager has to be told about the newly appended pages, or it keeps
                        // showing its old count.
                        requireView().findViewById<ViewPager>(R.id.viewpager).adapter?.notifyDataSetChanged()
                    }
                }
            }

            override fun failed() {
                // Reached only when the interests request fails; the lists stay empty and only a
                // long toast is shown.
                activity?.runOnUiThread {
                    activity?.let {
                        Toast.makeText(it, it.getString(R.string.error_occured), Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * pos must be a valid index into interestsAdapter, or getAdapterItem fails. It also has to
     * match a pager page, which getInterests ensures by adding both together.
     */
    fun changeInterest(pos: Int) {
        // Every tab is cleared first, so exactly one tab ends active, even if an earlier call set
        // a different one.
        interestsAdapter.adapterItems.forEach {
            (it as InterestItem).config.active = false
        }
        (interestsAdapter.getAdapterItem(pos) as InterestItem).config.apply {
            Session.currentInterest = interest
            active = true
        }
        interestsAdapter.notifyAdapterDataSetChanged()
        // Passing false jumps without animation. If the page changes, this triggers onPageSelected
        // and so one more changeInterest call with the same pos, which stops there because the
        // page no longer changes.
        requireView().findViewById<ViewPager>(R.id.viewpager).setCurrentItem(pos, false)
        // Scrolls the tab strip so the chosen tab comes into view.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(pos)
    }

    /**
     * Its page list only grows: pages are appended and never removed or reordered, so a position
     * keeps pointing at the same fragment.
     */
    class BucketPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

        private val screens = ArrayList<Fragment>()

        /**
         * Returns the stored instance instead of creating a new one; the adapter only asks for it
         * when the fragment manager has no fragment for that position yet.
         */
        override fun getItem(position: Int): Fragment {
            return screens[position]
        }

        override fun getCount(): Int {
            return screens.size
        }

        /**
         * The caller must call notifyDataSetChanged on the pager afterwards for the new page to be
         * counted.
         */
        fun addFragment(fragment: Fragment) {
            screens.add(fragment)
        }
    }
}

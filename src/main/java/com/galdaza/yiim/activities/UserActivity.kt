/*
 * Shows one user's profile: a square photo pager and badges in a collapsing app bar above a list
 * whose first row is a profile header, followed by either the user's messages or the user's posts.
 * The user comes from a JSON extra or is loaded by id; bind fills the views and may start fetch,
 * and the fetch callbacks hand results back to bindMessages or bindPosts. The fields page,
 * isLoading, isRefreshing and showPost decide which request runs and how its results are merged.
 * RxBus subscriptions patch or remove question rows when a message elsewhere is updated or
 * deleted.
 */
package com.galdaza.yiim.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter_extensions.items.ProgressItem
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.BucketItem
import com.galdaza.yiim.adapters.PhotoPagerAdapter
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.Disposable

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_user.*

class UserActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener, OnRefreshListener {

    // Index 0 always holds the ProfileHeaderItem once bind has run; question or bucket rows follow
    // from index 1.
    val fastAdapter = FastItemAdapter<IItem<*, *>>()
    private val footerAdapter = FastItemAdapter<ProgressItem>()
    // Set to the screen width so the photo pager is square.
    private var headerHeight = 0
    // Tracks whether the collapsed title is showing, so onOffsetChanged animates only when the
    // state flips.
    private var toolbarIsVisible: Boolean = false
    private var disposable: Disposable? = null
    private var deleteDisposable: Disposable? = null
    private var scrollListener: EndlessRecyclerOnScrollListener? = null
    // Cleared and restored outside this class, around a wizz.
    internal var isWizzable = true

    var mUser: User? = null
    // Next message page to request; fetchMessage sends the current value and then advances it.
    internal var page = 0
    // Set before a request is sent, so a second fetch is ignored while one is pending.
    internal var isLoading = false
    // Tells bindMessages and bindPosts to replace the rows after the header instead of appending.
    internal var isRefreshing = false
    private var linearLayoutManager = LinearLayoutManager(this)
    private var photosAdapter: PhotoPagerAdapter? = null
    // Chooses posts (true) or messages (false) for fetch and for endless scrolling.
    internal var showPost = false

    // The setup steps run in this order because preBindView can call bind and then fetch, which
    // need the adapter, listeners and refresh header in place first.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        setUpStatusBar(findViewById(R.id.base_layout), R.color.transparent, false)
        // The layout draws under the status bar, so the toolbar is padded down by the status bar
        // height.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(), 0, 0)

        headerHeight = getScreenWidth()
        viewpager.layoutParams.height = headerHeight

        initListeners()
        initDisposable()
        initScrollingObserver()
        initRecyclerView()
        preBindView()
    }

    // The two RxBus subscriptions are disposed here, when the user leaves with the back button.
    override fun onBackPressed() {
        this.disposable?.dispose()
        this.deleteDisposable?.dispose()
        super.onBackPressed()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Ignored while a refresh or a load is pending, and the header is closed at once.
        // Otherwise paging restarts from page 0 and the endless-scroll counter is reset to match.
        if (!this.isRefreshing && !this.isLoading) {
            this.page = 0
            this.isRefreshing = true
            this.scrollListener?.resetPageCount()
            this.fetch()
        } else refreshLayout.finishRefresh()
    }

    // With a USER extra, the profile is shown at once and fetches its list, then is reloaded from
    // the server without a second fetch; without it, the ID extra is loaded and the list is
    // fetched once the user arrives.
    private fun preBindView() {
        val json = intent.getStringExtra("USER")
        this.mUser = Gson().fromJson(json, User::class.java)
        this.mUser?.let { user ->
            if (user._id == Session.userId) {
                this.follow.visibility = View.GONE
                this.send_button.visibility = View.GONE
            }
            this.bind(user, true)
            this.updateUser(user._id, false)
        } ?: run {
            this.updateUser(intent.getStringExtra("ID"), true)
        }
    }

    private fun sendBuzz(userId: String) {
        try {
            // Reports a view only once per user id, as recorded in Session. The id is stored only
            // after the server confirms it, so a failed request leaves it to be reported on a
            // later visit. A missing viewed list ends in the catch below.
            if (!Session.userViewed!!.contains(userId)) {
                ServiceGenerator.userViewed(ServiceGenerator.header, userId,
                        object : ServiceGenerator.Companion.RetrofitCallBack<Boolean> {
                            override fun succeed(result: Boolean) {
                                Session.addViewed(userId)
                            }

                            override fun failed() {

                            }

                        })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initListeners() {
        show_messages.setOnClickListener(MessagesClickListener(this))
        show_posts.setOnClickListener(PostsClickListener(this))
        this.follow?.setOnClickListener(FollowClickListener(this))
        this.button_left?.setOnClickListener { this.onBackPressed() }
        this.button_right?.setOnClickListener(MoreClickListener(this))
        this.send_button.setOnClickListener(ComposeClickListener(this))
        this.wizz.setOnClickListener(WizzClickListener(this))
    }

    // isEmpty() != false is true for a null or an empty value, so the composer opens only when
    // both id and username are present and non-empty.
    fun openComposer() {
        if (!(this.mUser?._id?.isEmpty() != false || this.mUser?.username?.isEmpty() != false)) {
            ActivityUtils.openMessageComposerActivity(this, this.mUser?._id ?: throw NullPointerException(), this.mUser?.username
                    ?: throw NullPointerException(), false)
        }
    }

    // Items change without an item animator, and any earlier scroll listeners are removed before
    // the endless listener is added so only one triggers loads.
    private fun initRecyclerView() {
        this.recycler_view.apply {
            this.setHasFixedSize(false)
            val customLayoutManager = this@UserActivity.linearLayoutManager
            layoutManager = customLayoutManager
            clearOnScrollListeners()
            addItemDecoration(SimpleDividerItemDecoration(context, false))
            itemAnimator = null
            isNestedScrollingEnabled = true
            adapter = this@UserActivity.fastAdapter

            this@UserActivity.scrollListener = object : EndlessRecyclerOnScrollListener() {
                override fun onLoadMore(currentPage: Int) {
                    // Posts come as one unpaged list, so only messages load more.
                    if (this@UserActivity.showPost) return
                    this@UserActivity.footerAdapter.clear()
                    this@UserActivity.footerAdapter.add(ProgressItem().withEnabled(false))
                    this@UserActivity.fetch()
                }
            }
            addOnScrollListener(this@UserActivity.scrollListener as EndlessRecyclerOnScrollListener)

        }
        val header = MaterialHeader(this)
        header.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.yiim_blue),
                ContextCompat.getColor(this, R.color.yiim_dark_blue)
        )
        this.swipe_refresh?.setOnRefreshListener(this)
        this.swipe_refresh?.setRefreshHeader(header)

        QuestionItem.bindClickEvents(this.fastAdapter)
        ProfileHeaderItem.bindClickEvents(this.fastAdapter)
        BucketItem.bindClickEvents(this.fastAdapter)
        this.fastAdapter.notifyItemInserted(0)
    }

    private fun initScrollingObserver() {
        this.appBarLayout.addOnOffsetChangedListener(this)
    }

    // The title shows once the visible part of the collapsing toolbar is under twice its minimum
    // height; with height 600, minimum 100 and offset -450, 150 < 200, so the title fades in and
    // the user info fades out.
    override fun onOffsetChanged(abl: AppBarLayout?, verticalOffset: Int) {

        this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.let {
            val isShow = it.height + verticalOffset < 2 * ViewCompat.getMinimumHeight(it)

            if (isShow && !this.toolbarIsVisible) {
                this.animate(this.tv_title, R.anim.fade_in)
                this.animate(this.user_infos, R.anim.fade_out)
                this.toolbarIsVisible = true
            } else if (!isShow && this.toolbarIsVisible) {
                this.animate(this.tv_title, R.anim.fade_out)
                this.animate(this.user_infos, R.anim.fade_in)
                this.toolbarIsVisible = false
            }
        }
    }

    private fun initDisposable() {
        // Updates any listed question whose message has the same id as the one posted on the bus,
        // redrawing only that row.
        this.disposable = RxBus.listen(FeedMessage::class.java).subscribe { feedMessage ->
            // Refresh the question that shows the updated message
            this.fastAdapter.adapterItems?.forEachIndexed { index, item ->
                if (item is QuestionItem && item.config.feedMessage?._id == feedMessage._id) {
                    item.config.feedMessage = feedMessage
                    this.fastAdapter.notifyItemChanged(index)
                }
            }
        }
        // Collects the stored positions of every question row showing the deleted message.
        this.deleteDisposable = RxBus.listen(DeleteMessage::class.java).subscribe { message ->
            val positions = arrayListOf<Int?>()
            this.fastAdapter.adapterItems?.forEach {
                if (it is QuestionItem) {
                    val feedMessage = it.config.feedMessage
                    if (feedMessage != null && feedMessage._id == message.id) {
                        it.config.position?.also { position ->
                            positions.add(position)
                        }
                    }
                }
            }
            // Each removal shifts later rows up by one, so the index-th position is reduced by the
            // number already removed; positions 3 and 5 become removals at 3 and 4.
            positions.forEachIndexed { index, i ->
                i?.let {
                    this.fastAdapter.remove(it - index)
                    this.fastAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    // Fills the header views and badges from the user, then adds or refreshes the profile header
    // row; fetchMessages decides whether the list is loaded afterwards. A null user changes
    // nothing.
    fun bind(user: User?, fetchMessages: Boolean) {
        if (user != null) {

            this.username.text = "@${user.username}"
            this.fullname.text = user.fullname
            this.tv_title.text = user.username
            // The score is (popularity + 1) times total followers, shown as a Double; popularity 4
            // with 10 followers shows 50.0.
            this.popularity_score.text = "${(user.popularity + 1.toDouble()) * user.total_followers.toDouble()}"
            // Popularity picks a purple, blue or gold icon in three bands, and alpha 0.4, 0.6 or
            // 0.8 within each band; the fourth step of each colour sets no alpha and keeps the
            // current one. For example 120 gives blue at 0.4, and anything above 10000 leaves the
            // icon unchanged.
            if (user.popularity <= 10) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_purple)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_purple} not found"))
                this.popularity_button.alpha = 0.4f
            } else if (user.popularity <= 30) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_purple)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_purple} not found"))
                this.popularity_button.alpha = 0.6f
            } else if (user.popularity <= 50) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_purple)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_purple} not found"))
                this.popularity_button.alpha = 0.8f
            } else if (user.popularity <= 99) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_purple)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_purple} not found"))
            } else if (user.popularity <= 150) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_blue)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_blue} not found"))
                this.popularity_button.alpha = 0.4f
            } else if (user.popularity <= 300) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_blue)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_blue} not found"))
                this.popularity_button.alpha = 0.6f
            } else if (user.popularity <= 500) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_blue)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_blue} not found"))
                this.popularity_button.alpha = 0.8f
            } else if (user.popularity <= 1000) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_blue)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_blue} not found"))
            } else if (user.popularity <= 2000) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_gold)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_gold} not found"))
                this.popularity_button.alpha = 0.4f
            } else if (user.popularity <= 5000) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_gold)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_gold} not found"))
                this.popularity_button.alpha = 0.6f
            } else if (user.popularity <= 7500) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_gold)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_gold} not found"))
                this.popularity_button.alpha = 0.8f
            } else if (user.popularity <= 10000) {
                this.popularity_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.popularity_ic_gold)
                        ?: throw KauException("Drawable with id ${R.drawable.popularity_ic_gold} not found"))
            }
            // A followed user gets the added icon on the blue gradient; otherwise the not-added
            // icon on the plain background.
            this.follow.also {
                val icon = if (user.is_following) R.drawable.ic_added else R.drawable.ic_not_added
                val bg = if (user.is_following) R.drawable.button_background_blue_gradient else R.drawable.button_background
                it.setImageDrawable(ContextCompat.getDrawable(this, icon)
                        ?: throw KauException("Drawable with id $icon not found"))
                it.background = ContextCompat.getDrawable(this, bg)
                        ?: throw KauException("Drawable with id $bg not found")
            }
            this.wizz.text = getString(if (user.gave_gift) R.string.ic_wizz else R.string.ic_gems)
            this.initViewPager(user)
            // The badges are exclusive in the order admin, moderator, certified, old user, so at
            // most one is visible.
            if (user.is_certified && !user.is_modo && !user.is_admin)
                this.iv_certif.visibility = View.VISIBLE
            else
                this.iv_certif.visibility = View.GONE

            if (user.is_modo && !user.is_admin)
                this.iv_modo.visibility = View.VISIBLE
            else
                this.iv_modo.visibility = View.GONE

            if (user.is_admin)
                this.iv_admin.visibility = View.VISIBLE
            else
                this.iv_admin.visibility = View.GONE

            if (user.is_user_old && !user.is_certified && !user.is_modo && !user.is_admin)
                this.iv_olduser.visibility = View.VISIBLE
            else
                this.iv_olduser.visibility = View.GONE

            // The first bind adds the header row; later binds reuse it, which relies on item 0
            // being a ProfileHeaderItem.
            if (this.fastAdapter.adapterItemCount == 0) {
                this.fastAdapter.add(ProfileHeaderItem(ProfileHeaderConfigurer(this, user, fetchMessages)))
            } else {
                val headerItem = this.fastAdapter.getItem(0) as ProfileHeaderItem
                headerItem.update(user)
                this.fastAdapter.notifyItemChanged(0)
            }
            if (fetchMessages)
                this.fetch()
        }
    }

    // Reuses the existing pager adapter when present; a user with null photos leaves the pager as
    // it was, and the dots show only for more than one photo.
    private fun initViewPager(user: User) {
        user.photos?.let {
            if (this.photosAdapter != null) {
                this.photosAdapter?.setItems(it)
                this.photosAdapter?.notifyDataSetChanged()
            } else {
                this.photosAdapter = PhotoPagerAdapter(this, it, false)
                this.viewpager?.adapter = this.photosAdapter
            }
            this.dots_indicator.setViewPager(this.viewpager)
            if (it.size > 1)
                this.dots_indicator.visibility = View.VISIBLE
            else
                this.dots_indicator.visibility = View.GONE
        }
    }

    // An empty result leaves the list as it is, unless a refresh is running; a null result also
    // shows the private profile text once only the header remains.
    fun bindMessages(feed: ArrayList<FeedMessage>?) {
        this.progress?.visibility = View.GONE
        if (feed != null && feed.size > 0) {
            var i = 0
            this.empty?.visibility = View.GONE
            val fastAdapter = this.fastAdapter
            if (this.isRefreshing) {
                this.isRefreshing = false
                // Index 0 is the profile header, so only the items after it are cleared.
                fastAdapter.removeItemRange(1, fastAdapter.itemCount)
            }
            // Numbering continues after the items already listed; index 0 holds the profile header.
            i = fastAdapter.adapterItemCount
            feed.forEach { message ->
                message.init()
                fastAdapter.add(QuestionItem(QuestionConfigurer(message, fastAdapter, this, feed, i)))
                i++
            }
            fastAdapter.notifyDataSetChanged()
        } else {
            // A refresh ends here too: an empty answer clears the old items, a failed one keeps them.
            if (this.isRefreshing && feed != null) this.fastAdapter.removeItemRange(1, this.fastAdapter.itemCount)
            this.isRefreshing = false
            // A count of at most one means only the header row, or nothing, is listed.
            if (this.fastAdapter.adapterItemCount <= 1) {
                this.recycler_view.setPadding(0, 0, 0, 0)
                this.empty?.visibility = View.VISIBLE
                if (feed == null) {
                    this.empty_title.text =getString(R.string.PRIVATE_PROFILE_DESC)
                    this.empty_desc.text =getString(R.string.PRIVATE_PROFILE_EXPLANATIONS)
                }
            }
        }
    }

    // Same flow as bindMessages, with bucket rows numbered from 1 on every call.
    fun bindPosts(buckets: ArrayList<BucketMessage>?) {
        this.progress?.visibility = View.GONE
        if (buckets != null && buckets.size > 0) {
            var i = 1
            this.empty?.visibility = View.GONE
            val fastAdapter = this.fastAdapter
            if (this.isRefreshing) {
                this.isRefreshing = false
                fastAdapter.removeItemRange(1, fastAdapter.itemCount)
            }
            buckets.forEach { message ->
                message.init()
                fastAdapter.add(BucketItem(BucketConfigurer(message, fastAdapter, this, buckets, i)))
                i++
            }
            fastAdapter.notifyDataSetChanged()
        } else {
            if (this.isRefreshing && buckets != null) this.fastAdapter.removeItemRange(1, this.fastAdapter.itemCount)
            this.isRefreshing = false
            // The same rules as bindMessages: at most the header present, and null means the
            // request failed.
            if (this.fastAdapter.adapterItemCount <= 1) {
                this.recycler_view.setPadding(0, 0, 0, 0)
                this.empty?.visibility = View.VISIBLE
                if (buckets == null) {
                    this.empty_title.text =getString(R.string.PRIVATE_PROFILE_DESC)
                    this.empty_desc.text =getString(R.string.PRIVATE_PROFILE_EXPLANATIONS)
                }
            }
        }
    }

    // The sound is started before the animation runs, so both play together.
    fun sendWizz(userId: String) {
        val mediaPlayer = MediaPlayer.create(this, R.raw.bapbapbap)
        mediaPlayer.start()
        mediaPlayer.setOnCompletionListener(WizzSoundCompletionListener(mediaPlayer))
        // Zoom, vibration and shake, then the wizz is sent and wizzing is enabled again.
        WizzAnimationRunnable(this, userId).run()
    }

    // The header shows the new gift count and the gift state before the request is made, and the
    // request passes no callback, so its result is not handled here.
    fun giveGem(userId: String) {
        val mediaPlayer = MediaPlayer.create(this, R.raw.gem)
        mediaPlayer.start()
        mediaPlayer.setOnCompletionListener(ReleaseOnCompletion(mediaPlayer))

        this.mUser?.also {
            it.gifts_count += 1
            it.gave_gift = true
            val headerItem = this.fastAdapter.getItem(0) as ProfileHeaderItem
            headerItem.update(it)
            this.fastAdapter.notifyItemChanged(0)
        }
        Answers.getInstance().logCustom(CustomEvent("[GEMS] Give a gem"))
        ServiceGenerator.giveGem(ServiceGenerator.header, userId, null)
    }

    // A null id does nothing; otherwise the view is reported and the user is reloaded, with the
    // callback deciding whether the list is fetched.
    private fun updateUser(s: String?, fetchMessages: Boolean) {
        s?.also {
            if (s == Session.userId)
                this.follow.visibility = View.GONE
            this.sendBuzz(it)
            ServiceGenerator.showUser(ServiceGenerator.header, it, UpdateUserCallback(this, fetchMessages))
        }
    }

    // Refresh, endless scrolling and bind all load through here, so the current showPost setting
    // picks the request.
    fun fetch() {
        if (this.showPost)
            this.fetchPosts()
        else
            this.fetchMessage()
    }

    // page++ sends the current page and then advances it: the first call asks for page 0, the next
    // for 1, until onRefresh resets it. With no user id nothing is sent and isLoading stays false.
    private fun fetchMessage() {
        if (!this.isLoading) {
            this.mUser?._id?.also {
                this.isLoading = true
                ServiceGenerator.getUserMessageList(ServiceGenerator.header, it, page++, FeedMessagesCallback(this))
            }
        }
    }

    // Posts are requested without a page number, so each call asks for the whole list.
    private fun fetchPosts() {
        if (!this.isLoading) {
            this.mUser?._id?.also {
                this.isLoading = true
                ServiceGenerator.getUserPost(ServiceGenerator.header, it, PostsCallback(this))
            }
        }
    }

    // An author who has an id and is not the profile user opens that author's profile; otherwise,
    // including a null author, the discussion opens.
    fun clickUserDiscussion(feedMessage: FeedMessage, user: User?) {
        user?.let {
            if (it._id != null && it._id != this.mUser?._id)
                ActivityUtils.openUserActivity(this, it)
            else
                openDiscussionActivity(feedMessage)
        } ?: openDiscussionActivity(feedMessage)
    }

    fun openDiscussionActivity(feedMessage: FeedMessage) {
        val privateUsers = this.mUser?.bestfriends?.map { it._id }
        // A profile user or best-friends list that is null counts as not in the list.
        val isInFriendsList = privateUsers?.contains(Session.userId) == true

        // The discussion opens for a message with a type, a public message, the viewer's own
        // private message, or a best-friends-only message when the viewer is a best friend;
        // otherwise a dialog explains why it is closed, the best-friends text being checked before
        // the generic private one.
        if (feedMessage.type != null || !feedMessage.is_private || (feedMessage.is_private && feedMessage.created_by?._id == Session.userId) || feedMessage.is_only_bestfriends && isInFriendsList) {
            ActivityUtils.openDiscussionActivity(applicationContext, feedMessage)
        } else if (feedMessage.is_only_bestfriends && !isInFriendsList) {
            CustomDialog().show(this, getString(R.string.TUTO_QLF_DESC), getString(R.string.QLF_ANSWER_DESC), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null)
        } else {
            CustomDialog().show(this, getString(R.string.TUTO_AP_TITLE), getString(R.string.PRIVATE_ANSWER_DESC), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null)
        }
    }
}

/*
 * Shows the signed-in user's profile: a photo pager whose height is set to the screen width, above
 * a list whose first item is a profile header and whose later items are the user's messages,
 * loaded page by page. onViewCreated wires the app-bar fade, the list and the click listeners,
 * then binds from Session.user, which also starts the first message fetch. RxBus subscriptions
 * opened in onStart and disposed in onStop keep the list in step with feed messages, user changes,
 * deletions and scroll-to-top events. It can also render a view to a PNG and send it to Snapchat
 * as a sticker with an attachment URL.
 */
package com.galdaza.yiim.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.material.appbar.AppBarLayout
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.snapchat.kit.sdk.SnapCreative
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException
import com.snapchat.kit.sdk.creative.media.SnapSticker
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent
import com.galdaza.yiim.R
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.adapters.PhotoPagerAdapter
import com.galdaza.yiim.adapters.ProfileHeaderItem
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.ScrollTop
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.components.SimpleDividerItemDecoration
import com.galdaza.yiim.utils.extensions.px2dp
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_profile.*

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Acts as its own app-bar offset listener, to fade the user info, and as its own pull-to-refresh
 * listener.
 */
class ProfileFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener, OnRefreshListener {

    /**
     * Screen width in pixels. It is used both as the pager height and as the base of the fade
     * ratio in onOffsetChanged.
     */
    private var headerHeight: Int = 0

    /**
     * Holds the header item at position 0 followed by message items, so a count of 1 means the
     * list has no messages.
     */
    val fastAdapter = FastItemAdapter<IItem<*, *>>()
    /**
     * These handles are filled in onStart and released in onStop.
     */
    private var disposable: Disposable? = null
    private var userDisposable: Disposable? = null
    private var deleteDisposable: Disposable? = null
    private var slideDisposable: Disposable? = null

    private var stickerS: View? = null
    private var sticker: View? = null
    /**
     * Zero-based page index for the message request. fetchMessages sends the current value and
     * then increments it, and onRefresh resets it to 0.
     */
    private var page: Int = 0
    /**
     * Both paths are set together in onViewCreated and stay null when no user is in the session.
     */
    private var thumbUrl: String? = null
    private var photoUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sticker = layoutInflater.inflate(R.layout.snap_sticker, null)
        // Throws ClassCastException if the host activity is not MainActivity.
        headerHeight = (activity as MainActivity).getScreenWidth()
        viewpager.layoutParams.height = headerHeight

        initScrollingObserver()
        initRecyclerView()
        setUpClickListeners()

        // Bind view
        bind(true)

        // initialize thumb url and photo url.
        Session.user?.let {
            // One timestamp serves both paths so the photo and its thumb share a name. For
            // example, user abc at 1000 gives users/abc_1000.jpeg and users/thumbs/abc_1000.jpeg.
            val timestamp = System.currentTimeMillis()
            photoUrl = "users/${it._id}_$timestamp.jpeg"
            thumbUrl = "users/thumbs/${it._id}_$timestamp.jpeg"
        }

    }

    override fun onDestroy() {
        disposable?.dispose()
        userDisposable?.dispose()
        deleteDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Pull-to-refresh restarts paging from page 0 before reloading the current user.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 0
        updateUser()
    }

    private fun updateUser() {
        ServiceGenerator.showUser(ServiceGenerator.header, "me", ProfileUserCallback(this))
    }

    private fun fetchMessages() {
        Session.userId?.let {
            // With page 0 the first call requests page 0 and leaves page at 1, so the next call
            // asks for page 1.
            ServiceGenerator.getUserMessageList(ServiceGenerator.header, it, page++, ProfileFetchCallback(this))
        }
    }

    private fun setUpClickListeners() {
        fab?.setOnClickListener(FabClickListener(this))
        share_reaction?.setOnClickListener(ReactionClickListener(this))
        popularity_button?.setOnClickListener(PopularityClickListener(this))
        tv_share?.setOnClickListener(ShareClickListener(this))
        btn_settings.setOnClickListener(SettingsClickListener(this))
    }

    /**
     * Clearing the adapter first makes the pager drop its old pages before the new photo list is
     * attached. If the user has no photos, the adapter stays null. The dots indicator is
     * re-attached afterwards so it tracks the new adapter.
     */
    internal fun initViewPager() {
        val context = context ?: return
        viewpager?.invalidate()
        viewpager?.adapter = null
        viewpager?.adapter = Session.user?.photos?.let { PhotoPagerAdapter(context, it, true) }
        viewpager?.adapter?.notifyDataSetChanged()
        dots_indicator.invalidate()
        dots_indicator.setViewPager(viewpager)
    }

    private fun initRecyclerView() {
        recycler_view.setHasFixedSize(false)
        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)
        recycler_view.clearOnScrollListeners()
        recycler_view.addItemDecoration(SimpleDividerItemDecoration(recycler_view.context, false))

        // With no animator, item removals and inserts are applied without change animations.
        recycler_view.itemAnimator = null
        recycler_view.isNestedScrollingEnabled = true
        recycler_view.adapter = fastAdapter

        QuestionItem.bindClickEvents(fastAdapter)
        ProfileHeaderItem.bindClickEvents(fastAdapter)

        val header = MaterialHeader(activity)
        activity?.let {
            header.setColorSchemeColors(ContextCompat.getColor(it, R.color.yiim_blue), ContextCompat.getColor(it, R.color.yiim_dark_blue))
        }

        swipe_refresh?.setOnRefreshListener(this)
        swipe_refresh?.setRefreshHeader(header)
        // The header is added once here, so it always sits at position 0 ahead of any messages.
        fastAdapter.add(ProfileHeaderItem(ProfileHeaderConfigurer(this)))
        fastAdapter.notifyItemInserted(0)
    }

    private fun initScrollingObserver() {
        appBarLayout.addOnOffsetChangedListener(this)
    }

    override fun onOffsetChanged(abl: AppBarLayout?, verticalOffset: Int) {
        // Skips the update when the views are already gone.
        collapsing_toolbar ?: return
        val context = context ?: return

        // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
        // collapses. If headerHeight is 1080 and the subtracted dp value is 40, offset 0 gives
        // 1080/1040 ≈ 1.04 and offset −540 gives 540/1040 ≈ 0.52, so the info fades as the bar
        // collapses.
        user_infos.alpha = (headerHeight + verticalOffset).toFloat() / (headerHeight - px2dp(context, 100))
    }

    override fun onStart() {
        super.onStart()

        disposable = RxBus.listen(FeedMessage::class.java).subscribe(FeedMessageConsumer(this))
        userDisposable = RxBus.listen(User::class.java).subscribe(UserConsumer(this))
        // Finds every question item whose message id matches the deleted id and collects the
        // position stored in its config, not its index in the adapter.
        deleteDisposable = RxBus.listen(DeleteMessage::class.java).subscribe { message ->
            val positions = ArrayList<Int>()
            fastAdapter.adapterItems.forEach { i ->
                if (i is QuestionItem) {
                    val feedMessage = i.config.feedMessage
                    if (feedMessage != null && feedMessage._id == message.id) {
                        i.config.position?.let {
                            positions.add(it)
                        }
                    }
                }
            }

            // Each removal shifts later items up by one, so the offset grows per removal. For
            // example, positions [3, 5] remove index 3 and then index 5−1 = 4.
            var count = 0
            positions.forEach {
                fastAdapter.remove(it - count)
                fastAdapter.notifyDataSetChanged()
                count++
            }

            // Only the header is left, so the empty view is shown.
            if (fastAdapter.itemCount == 1) {
                empty?.visibility = View.VISIBLE
                recycler_view.setPadding(0, 0, 0, 0)
            }
        }

        slideDisposable = RxBus.listen(ScrollTop::class.java).subscribe { scrollTop ->
            if (scrollTop.position == 3) {
                recycler_view?.smoothScrollToPosition(0)
            }
        }
    }

    override fun onStop() {
        disposable?.dispose()
        deleteDisposable?.dispose()
        slideDisposable?.dispose()
        userDisposable?.dispose()
        super.onStop()
    }

    /**
     * Rebinds without refreshing, so no new page is fetched on resume.
     */
    override fun onResume() {
        super.onResume()
        Session.user?.let { user ->
            bind(false)

            if (fastAdapter.itemCount > 0) {
                activity()?.runOnUiThread(ProfileUpdateRunnable(user, this))
            }
        }
    }

    /**
     * The bind work is posted to the UI thread. Only when refreshing is true does it also request
     * the next message page. Nothing happens when no user is in the session.
     */
    internal fun bind(refreshing: Boolean) {

        Session.user?.let { user ->
            activity()?.runOnUiThread(ProfileBindRunnable(user, this, refreshing))

            if (refreshing) {
                fetchMessages()
            }
        }
    }

    /**
     * An empty page shows the empty view and drops the list padding. A non-empty page hands the
     * messages to ProfileMessagesRunnable on the UI thread.
     */
    internal fun bindMessages(feed: ArrayList<FeedMessage>) {
        progress?.visibility = View.GONE

        if (feed.size > 0) {
            activity()?.runOnUiThread(ProfileMessagesRunnable(this, feed))
        } else {
            empty?.visibility = View.VISIBLE
            recycler_view?.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * A message by the current user, or one with no known author, opens the discussion. A message
     * by another user opens that user's profile.
     */
    internal fun clickUserDiscussion(feedMessage: FeedMessage, user: User?) {
        if (user != null && user._id != null) {
            if (user._id == Session.userId) {
                ActivityUtils.openDiscussionActivity(activity, feedMessage)
            } else {
                ActivityUtils.openUserActivity(activity, user)
            }
        } else {
            ActivityUtils.openDiscussionActivity(activity, feedMessage)
        }
    }

    internal fun revealMessage(feedMessage: FeedMessage, position: Int) {

        // Throws if no user is in the session. With no reveals left, the premium dialog is shown
        // instead of the confirmation.
        if (Session.user!!.reveal_count <= 0) {
            DialogHelper.showPremiumDialog(context, true, BillingPremiumListener())
        } else {
            activity?.let {
                CustomDialog().show(it,
                        it.getString(R.string.REVEAL_THIS_PERSON),
                        String.format(it.getString(R.string.coins_remaining), Session.user!!.reveal_count.toString()),
                        R.string.LOGOUT_NO,
                        R.string.LOGOUT_YES,
                        R.color.md_grey_400,
                        R.color.yiim_blue, RevealMessageButtonListener(it, this, feedMessage, position))
            }
        }
    }

    /**
     * The analytics event is logged before the null check, so it is recorded even when no view is
     * given.
     */
    internal fun sendSnap(view: View?, url: String) {
        Answers.getInstance().logCustom(CustomEvent("[SCORE] Share Score on social network").putCustomAttribute("Kind", "Snapchat"))

        if (view == null) return

        val sticker: SnapSticker? = try {
            context?.let {
                SnapCreative.getMediaFactory(it).getSnapStickerFromFile(createStickerFile(view))
            }
        } catch (e: SnapStickerSizeException) {
            // Handle if the sticker file is larger than the max size limit.
            e.printStackTrace()
            // A sticker over the size limit aborts the share entirely.
            return
        }

        sticker?.run {
            // The measured size is valid here because createStickerFile measured the view. The
            // sticker is drawn at twice that size, and the X and Y values place it by fraction of
            // the frame: horizontally centred, 80% down.
            setWidth(view.measuredWidth.toFloat() * 2)
            setHeight(view.measuredHeight.toFloat() * 2)
            setPosX(0.5f)
            setPosY((0.8f))
        }

        val content = SnapLiveCameraContent()

        content.snapSticker = sticker
        content.attachmentUrl = url

        // Sends the content to Snapchat.
        context?.let { SnapCreative.getApi(it).send(content) }
    }

    /**
     * Measures the view at its natural size, lays it out at the origin, draws it into a bitmap and
     * writes a PNG named by timestamp under filesDir/yiim_images. The file is returned even when
     * writing fails, because the errors are only printed.
     */
    private fun createStickerFile(view: View?): File? {
        var outStream: FileOutputStream? = null
        if (view == null) return null
        val w: Int
        val h: Int

        // UNSPECIFIED lets the view report whatever size its content wants.
        val specWidth = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED)
        val specHeight = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED)
        view.measure(specWidth, specHeight)
        w = view.measuredWidth
        h = view.measuredHeight

        // Layout gives the view bounds matching its measured size, which draw needs in order to
        // render anything.
        view.layout(0, 0, w, h)

        val bitmap = viewToBitmap(view)

        val file = File(activity?.filesDir?.absolutePath + "/yiim_images/stick_" + System.currentTimeMillis() + ".png")
        file.parentFile?.mkdirs()

        file.createNewFile()

        try {
            outStream = FileOutputStream(file)
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)
            outStream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return file
    }

    private fun viewToBitmap(view: View): Bitmap {
        // ARGB_8888 keeps the alpha channel, so transparent parts of the view stay transparent in
        // the sticker.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}

/*
 * Shows one feed post, passed in as JSON, with its comments, and lets the user comment with
 * @mentions and a Giphy GIF, share the post to Snapchat as a rendered sticker, and toggle
 * notifications, report or delete it from a bottom sheet. onCreate parses the post and wires the
 * views, then bindbucketMessage sets messageId and starts getComments, whose result bindComments
 * loads into a CommentAdapter. While the activity is resumed, two RxBus subscriptions take comment
 * deletions and user tags published elsewhere, and the back press publishes the post with its
 * updated counts. Mentions run through text changes to checkTag, getCurrentWord, search, the tag
 * chip and then taggedUsers, which cleanTags trims before each send.
 */
package com.galdaza.yiim.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.RenditionType
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.giphy.sdk.ui.views.buttons.GPHGifButtonColor
import com.giphy.sdk.ui.views.buttons.GPHGifButtonStyle
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.snapchat.kit.sdk.SnapCreative
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException
import com.snapchat.kit.sdk.creative.media.SnapSticker
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent
import com.jakewharton.rxbinding2.widget.RxTextView
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.CommentAdapter
import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.Comment
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserTag
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.components.FFHeader
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.FormatUtils
import com.galdaza.yiim.utils.objects.KeyboardUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import timber.log.Timber

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_bucket.*

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

class HomeActivity : BaseActivity(), OnRefreshListener {

    /**
     * Time in milliseconds of the last pull-to-refresh that actually reloaded; onRefresh compares
     * against it to allow at most one reload per 10 seconds.
     */
    private var lastRefresh: Long = 0

    /**
     * Set by checkTag when the word under the cursor is not a mention, so a search answer that
     * arrives late does not show the tag chip.
     */
    private var canceledTag: Boolean = false
    /**
     * Holds the Giphy media id (not a URL) picked in the GIF dialog; it goes with the next comment
     * and is reset to null after a successful send.
     */
    private var gifUrl: String? = null
    /**
     * Last user returned by search; the tag chip's click handler turns it into a mention.
     */
    private var currentTag: User? = null
    /**
     * Word under the cursor at the last checkTag; the tag chip click replaces it in the input with
     * the full mention.
     */
    private var currentWord: String? = null
    /**
     * Inflated in sendSnap and filled, measured and laid out in createStickerFile, which returns
     * null if this is still unset.
     */
    private var sticker: View? = null
    /**
     * Id of the shown post, set in bindbucketMessage; it stays empty if the post has no id, and
     * every comment request and the adapter use it.
     */
    private var messageId: String = ""
    /**
     * Set just before the code changes the input text itself, so the checkTag that the change
     * triggers skips one search; checkTag always resets it.
     */
    private var clickOnReply: Boolean = false
    private var deleteCommentDisposable: Disposable? = null
    private var tagDisposable: Disposable? = null
    /**
     * The post on screen; its comment count and notif_enabled are changed locally, and
     * onBackPressed publishes it.
     */
    private var bucketMessage: BucketMessage? = null
    /**
     * Mentions collected from the tag chip and the bus; the same user can be added twice, and
     * entries whose text was later erased stay until cleanTags runs.
     */
    private var taggedUsers = arrayListOf<UserTag>()
    /**
     * Set to true whenever a comment is sent or deleted from this screen.
     */
    var feedIsUpdated: Boolean = false
    /**
     * True while a pull-to-refresh is running, so stopRefresh only finishes the refresh header
     * when one was started.
     */
    private var refreshing: Boolean = false
    /**
     * Reference to this activity for use inside listener lambdas.
     */
    val activity = this


    /**
     * The order matters: the content view must be set before any synthetic view is touched, and
     * bindbucketMessage runs last because it needs the views and sets the messageId that
     * getComments sends.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The post arrives as JSON in the FEED_MESSAGE extra; with no extra Gson yields null, and
        // every later use of bucketMessage is null-guarded.
        bucketMessage = Gson().fromJson(intent.getStringExtra("FEED_MESSAGE"), BucketMessage::class.java)

        setContentView(R.layout.activity_bucket)
        setUpStatusBar(base_layout, R.color.md_white_1000, true)
        button_left?.visibility = View.VISIBLE
        val user = Session.user
        if (user?.thumbnail != null) {
            current_state.loadImgCircle(user.thumbnail!!, R.drawable.default_user)
        }
        bucketMessage = Gson().fromJson(intent.getStringExtra("FEED_MESSAGE"), BucketMessage::class.java)
        hidden_state.visibility = View.GONE

        tv_title.text = getString(R.string.COMMENTS_TITLE)

        setUpRecyclerView()
        setUpChatInput()

        setUpListeners()
        setUpGiphy()

        bindbucketMessage()
    }

    /**
     * lastRefresh starts at 0, so the first pull always reloads. A second pull 5000 ms after a
     * reload takes the else branch, where refreshing is set only so that stopRefresh closes the
     * header at once.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        val now = System.currentTimeMillis()
        if (now - lastRefresh > 10000) {
            refreshing = true
            getComments(false)
            lastRefresh = now
        } else {
            refreshing = true
            progress?.visibility = View.GONE
            stopRefresh()
        }
    }

    /**
     * Publishes the post, with any comment count changes made here, on RxBus before the activity
     * closes.
     */
    override fun onBackPressed() {
        bucketMessage?.let { RxBus.publish(it) }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()

        // Lives only between onResume and onPause. A Comment on the bus is removed from the
        // adapter and lowers the post's counter by one.
        deleteCommentDisposable = RxBus.listen(Comment::class.java).subscribe { message ->
            val adapter = recycler_view.adapter as CommentAdapter
            adapter.deleteItem(message)
            adapter.notifyDataSetChanged()
            bucketMessage?.let { msg ->
                msg.comments_count -= 1
                // runOnUiThread keeps the counter update on the main thread whatever thread the
                // bus delivers on.
                runOnUiThread {
                    tv_msg_count.text = msg.comments_count.toString()
                }
            }
            feedIsUpdated = true
        }

        // A UserTag published on the bus is recorded as a mention and appended to the input,
        // opening the keyboard if it is hidden.
        tagDisposable = RxBus.listen(UserTag::class.java).subscribe { tagged ->
            taggedUsers.add(tagged)
            val text = message_input.text.toString()

            // The setText below fires a text change, and this flag stops that change from starting
            // a user search.
            clickOnReply = true

            // "hi" becomes "hi @bob", "hi " becomes "hi @bob" and an empty input becomes "@bob".
            if (!text.endsWith(" ") && text.isNotEmpty()) {
                message_input.setText(text + " @" + tagged.username)
            } else {
                message_input.setText(text + "@" + tagged.username)
            }
            // Moves the cursor to the end of the new text.
            message_input.setSelection(message_input.length())

            if (!KeyboardUtils.isKeyboardVisible(this)) {
                showKeyboard()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Both subscriptions are recreated in onResume, so they are disposed here to avoid
        // duplicate handlers after pause and resume.
        deleteCommentDisposable?.dispose()
        tagDisposable?.dispose()
    }

    /**
     * Logs the share, inflates the sticker layout, renders it to a PNG through createStickerFile
     * and sends it to the Snapchat camera. Only SnapStickerSizeException is caught, and any other
     * exception propagates.
     */
    private fun sendSnap(text: String, author: String) {

        Answers.getInstance().logCustom(CustomEvent("[SHARE] Share Feed on social network").putCustomAttribute("Kind", "Snapchat"))

        val inflater = this.layoutInflater
        sticker = inflater.inflate(R.layout.snap_feed_sticker, null)

        sticker?.let { v ->

            val snapSticker: SnapSticker

            try {
                val snapStickerFile = createStickerFile(text, author)

                snapSticker = SnapCreative.getMediaFactory(this.applicationContext).getSnapStickerFromFile(snapStickerFile)
                // measuredWidth and measuredHeight are only non-zero because createStickerFile
                // measured this view just above.
                snapSticker.width = v.measuredWidth
                snapSticker.height = v.measuredHeight

                // Position is given as fractions of the screen: centred horizontally and 80% of
                // the way down.
                snapSticker.posX = 0.5f
                snapSticker.posY = 0.8f

                val snapLiveCameraContent = SnapLiveCameraContent()
                snapLiveCameraContent.snapSticker = snapSticker
                // The attachment link is built from the current user's username.
                snapLiveCameraContent.attachmentUrl = "http://" + Session.user?.username + ".sample.example"

                SnapCreative.getApi(applicationContext).send(snapLiveCameraContent)

            } catch (e: SnapStickerSizeException) {
                e.printStackTrace()
            }
        }

    }

    // CREATE A FILE FROM ATTRIBUTES

    private fun createStickerFile(text: String, author: String): File? {

        // Returns null if sendSnap has not inflated the sticker view yet.
        sticker?.let { v ->
            val answer = v.findViewById<TextView>(R.id.answer)
            answer.text = text

            val answerText = v.findViewById<TextView>(R.id.answer)
            // The font shrinks as the text grows: a 40-character answer gets size 11.
            answerText?.textSize = getStickerTexSize(text.length).toFloat()

            val question = v.findViewById<TextView>(R.id.question)
            // The question line is the publish_on_yiim string with the author's name appended.
            question.text = getString(R.string.publish_on_yiim) + author

            val questionText = v.findViewById<TextView>(R.id.question)
            questionText?.textSize = getStickerTexSize(author.length).toFloat()

            val date = Calendar.getInstance().time

            val publishDate = v.findViewById<TextView>(R.id.publish_on_yiim)
            // Shows the current time in Date.toString's default format.
            publishDate.text = date.toString()

            // UNSPECIFIED lets the view take its natural size, and layout must follow so that draw
            // has bounds; without them the measured size is 0 and Bitmap.createBitmap throws.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)

            val b = viewToBitmap(v)

            // The millisecond timestamp gives each sticker its own file name under the app's files
            // directory.
            val path = this.filesDir.absolutePath + "/sample_images/stick_" + System.currentTimeMillis() + ".png"

            val file = File(path)
            // Creates the sample_images directory the first time a sticker is written.
            file.parentFile.mkdirs()
            file.createNewFile()

            try {
                val out = FileOutputStream(file)
                // PNG is lossless, so the quality value 100 is ignored by compress.
                b.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return file
        }

        return null
    }

    /**
     * Needs a view that was already measured and laid out; it draws the view onto an ARGB_8888
     * bitmap of exactly its measured size.
     */
    private fun viewToBitmap(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Styles the GIF button and opens the Giphy dialog on click. The button is made visible here
     * only for admins; for others its visibility stays as the layout sets it.
     */
    private fun setUpGiphy() {
        select_gif?.apply {
            style = GPHGifButtonStyle.squareRounded
            color = GPHGifButtonColor.black
            setOnClickListener {
                val giphyDialogFragment = GiphyDialogFragment.newInstance()
                giphyDialogFragment.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
                    override fun onGifSelected(gif: Media) {
                        gifViewBloc.visibility = View.VISIBLE
                        // Only the media id is kept, and it is sent with the next comment.
                        gifUrl = gif.id
                        gphGifView.setMediaWithId(gif.id, RenditionType.fixedWidthSmall)
                    }

                    override fun onDismissed() {}
                }
                giphyDialogFragment.show(supportFragmentManager, "giphy_dialog")
            }
        }

        if (Session.user?.is_admin == true) {
            select_gif.visibility = View.VISIBLE
        }

        close_gif.setOnClickListener {
            // Hides the preview only and leaves gifUrl set.
            gifViewBloc.visibility = View.GONE
        }
    }

    private fun setUpListeners() {
        button_left?.setOnClickListener { onBackPressed() }

        // Shares only when the post has both text and an author with a full name.
        share_button?.setOnClickListener {
            if (bucketMessage != null) {
                val user = bucketMessage?.created_by
                val message = bucketMessage?.text
                if (message != null && user != null) {
                    user.fullname?.let { fullname -> sendSnap(message, fullname) }
                }
            }
        }

        btn_more?.let { view ->
            view.setOnClickListener { v ->
                val msg = bucketMessage ?: return@setOnClickListener
                val user = msg.created_by
                // The second argument tells the sheet whether the current user wrote the post.
                BottomSheet.showFeedBottomSheet(v.context, user?._id == Session.userId, msg.notif_enabled,
                    null, object : BottomSheet.Companion.OnClickListener {
                        override fun onNotif() {
                            msg._id?.let { messageId ->
                                ServiceGenerator.enableNotifs(ServiceGenerator.header, messageId, true, object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
                                    override fun succeed(confirmation: Boolean?) {
                                        // The local flag is flipped on any success callback,
                                        // whatever Boolean the server returns.
                                        msg.notif_enabled = !msg.notif_enabled
                                    }

                                    override fun failed() {

                                    }
                                })
                            }

                        }

                        override fun onReport(reason: String) {
                            // The toast shows before the report request is sent, and the request
                            // has no callback.
                            Toast.makeText(this@HomeActivity, getString(R.string.MSG_REPORTED), Toast.LENGTH_SHORT).show()
                            val msg = bucketMessage ?: return
                            msg._id?.let { ServiceGenerator.reportBucket(ServiceGenerator.header, it, reason, null) }
                        }

                        override fun onDelete() {
                            deleteMessage()
                        }
                    })
            }
        }


        tag.setOnClickListener {
            // Turns the found user into a mention: with currentWord "@bo", "hi @bo" becomes "hi
            // @bob ". String.replace changes every occurrence of that word in the text.
            currentTag?.let { user ->
                taggedUsers.add(UserTag(user._id, user.username))
                tag.visibility = View.GONE
                // Keeps the setText below from starting a new search.
                clickOnReply = true
                currentWord?.let {
                    message_input.setText(message_input.text.toString().replace(it, "@" + user.username + " "))
                }
                message_input.setSelection(message_input.length())
            }
        }
    }

    private fun setUpRecyclerView() {
        // This activity handles pull-to-refresh through onRefresh.
        swipe_refresh.setOnRefreshListener(this)
        swipe_refresh.setRefreshHeader(FFHeader(this))

        recycler_view.setHasFixedSize(true)

        val linearLayoutManager = LinearLayoutManager(recycler_view.context)

        recycler_view.layoutManager = linearLayoutManager
        recycler_view.clearOnScrollListeners()
        // With no item animator, the full rebind done in bindComments shows no change animations.
        recycler_view.itemAnimator = null
        recycler_view.isNestedScrollingEnabled = false
    }

    private fun focusOnButtons() {
        // Scrolls by the list's bottom coordinate in pixels, which moves the view toward the end
        // of the list.
        runOnUiThread { recycler_view.smoothScrollBy(0, recycler_view.bottom) }
    }

    private fun setUpChatInput() {
        message_input.hint = String.format(getString(R.string.prompt_public), Session.user?.username)
        // Every text change runs checkTag and toggles the send button: it appears when text
        // becomes non-empty and hides when the input is emptied.
        RxTextView.textChanges(message_input)
            .subscribe({chars ->

                checkTag()

                val length = chars.length
                if (length > 0 && send_button.visibility == View.GONE) {
                    send_button.visibility = View.VISIBLE
                } else if (chars.isEmpty()) {
                    send_button.visibility = View.GONE
                }
            }) { throwable -> throwable.printStackTrace() }

        message_input.setOnTouchListener { _, _ ->
            message_input.isCursorVisible = true
            message_input.requestFocus()
            // Returning false lets the touch be handled as usual; the 50 ms delay lets checkTag
            // read the cursor after the touch has moved it.
            Handler().postDelayed({ checkTag() }, 50)
            false
        }
        // When the keyboard closes, the input loses focus and the send button hides if nothing is
        // typed.
        KeyboardUtils.registerEventListener(this, object : KeyboardUtils.VisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (!visible) {
                    message_input.isCursorVisible = false
                    message_input.clearFocus()
                    if (message_input.text.isEmpty()) {
                        send_button.visibility = View.GONE
                    }
                }
            }
        })
        send_button?.let { button ->
            button.setOnClickListener {
                // sendMessage reads the input through cleanTags, so it must run before the clear
                // below; the failed callback writes the text back.
                focusOnButtons()
                val length = message_input.text.length
                if (length > 0) {
                    dismissKeyboard(message_input)
                    gifViewBloc.visibility = View.GONE
                    sendMessage(message_input.text.toString())
                    message_input.text.clear()
                } else {
                    Toast.makeText(this, getString(R.string.too_short_answer), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Besides hiding the keyboard, also hides the send button and the cursor.
     */
    private fun dismissKeyboard(v: View) {
        message_input.clearFocus()
        message_input.isCursorVisible = false
        send_button.visibility = View.GONE
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Shows the send button even when the input is empty.
     */
    private fun showKeyboard() {
        message_input.requestFocus()
        message_input.isCursorVisible = true
        send_button.visibility = View.VISIBLE
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInputFromWindow(base_layout.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Reloads the comments of messageId, with the progress view shown only when asked. Success
     * with a list goes to bindComments, and failure ends the refresh and hides progress.
     */
    internal fun getComments(displayProgress: Boolean) {
        if (displayProgress) {
            runOnUiThread {
                progress?.visibility = View.VISIBLE
            }
        }
        ServiceGenerator.getCommentsBucket(ServiceGenerator.header, messageId, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Comment>?> {

            override fun succeed(comments: ArrayList<Comment>?) {
                comments?.let { bindComments(it) }
            }

            override fun failed() {
                stopRefresh()
                hideProgress()
            }
        })
    }

    /**
     * The server replies with a code: 0 means the comment was accepted, and any other value or
     * null shows the spam warning. On 0 the local counter goes up by one, the GIF is cleared and
     * the list reloads without a spinner.
     */
    private fun sendMessage(text: String) {
        Amplitude.getInstance().logEvent("[DETAIL] Click On Send Comment")
        // Drops mentions whose text was erased before the list is sent with the comment.
        cleanTags()
        if (taggedUsers.isNotEmpty()) {
            Answers.getInstance().logCustom(CustomEvent("[POST/MSG] Mention"))
        }
        ServiceGenerator.commentBucket(ServiceGenerator.header, messageId, BucketBody(text, null, gifUrl, taggedUsers), object : ServiceGenerator.Companion.RetrofitCallBack<Int?> {
            override fun succeed(respondCode: Int?) {
                if (respondCode == null || respondCode != 0) {
                    runOnUiThread { Toast.makeText(this@HomeActivity, this@HomeActivity.getString(R.string.stop_spam_com), Toast.LENGTH_SHORT).show() }
                } else {
                    bucketMessage?.let { msg ->
                        msg.comments_count += 1
                        runOnUiThread {
                            tv_msg_count.text = msg.comments_count.toString()
                        }
                    }
                    gifUrl = null
                    getComments(false)
                    feedIsUpdated = true
                }
            }

            override fun failed() {
                Timber.d("Failed to send msg !")
                errorOccured(getString(R.string.cant_send_message))
                // The input was cleared when sending, so the unsent text is put back.
                runOnUiThread { message_input.setText(text) }
            }
        })
    }

    /**
     * Deletes the post on the server. On success it publishes DeleteMessage with the post id,
     * shows a toast and closes the activity, all on the main looper; on failure it shows only an
     * error toast.
     */
    internal fun deleteMessage() {
        bucketMessage?.let { msg ->
            msg._id?.let { mid ->
                ServiceGenerator.deleteBucket(ServiceGenerator.header, mid, object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
                    override fun succeed(empty: Any?) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            RxBus.publish(DeleteMessage(mid))
                            Toast.makeText(this@HomeActivity, this@HomeActivity.getString(R.string.STORY_DELETED), Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }

                    override fun failed() {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            Toast.makeText(this@HomeActivity, this@HomeActivity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

    /**
     * Looks up a user by the mention text without its @. The chip appears only if a user is
     * returned and checkTag has not cancelled the tag since the search started.
     */
    private fun search(query: String) {
        ServiceGenerator.searchUser(ServiceGenerator.header, query, object : ServiceGenerator.Companion.RetrofitCallBack<User?> {
            override fun succeed(user: User?) {
                runOnUiThread {
                    when {
                        user != null && !canceledTag -> {
                            currentTag = user
                            tag_photo.loadImgCircle(user.thumbnail, 0)
                            tag_name.text = user.username
                            tag.visibility = View.VISIBLE
                        }
                        else -> {
                            tag.visibility = View.GONE
                        }
                    }
                }
            }

            override fun failed() {
                runOnUiThread {
                    tag.visibility = View.GONE

                }
            }
        })
    }

    private fun bindbucketMessage() {
        bucketMessage?.let { message ->
            messageId = if (message._id?.isNotEmpty() == true) message._id as String else ""

            // Comments are fetched only when the post reports at least one; otherwise the progress
            // view is hidden at once.
            if (message.comments_count > 0) {
                getComments(true)
                tv_msg_count.text = message.comments_count.toString()
            } else {
                hideProgress()
            }

            if (message.text?.isNotEmpty() == true) {
                tv_story.text = message.text
                tv_story?.visibility = View.VISIBLE
            }
            message.created_by?.let {
                tv_user.text = it.fullname ?: ""
                iv_user.loadImgCircle(it.thumbnail, R.drawable.default_user)
                iv_user?.setOnClickListener { _ ->
                    if (it._id != null && it._id != Session.userId) ActivityUtils.openUserActivity(activity, it)
                }
            }

            tv_date.text = message.dateShort
            tv_msg_count.text = FormatUtils.formatK(message.comments_count)
            tv_shr_count.text = FormatUtils.formatK(message.share_count)

            // Session.postShared holds ids already reported through messageShared; an id not in it
            // is reported and then added on success, so each post is reported once per stored
            // list. Any exception thrown here, including from the cast when the id is null, is
            // swallowed so binding goes on.
            try {
                Session.postShared?.let {
                    if (!it.contains(bucketMessage?._id)) {
                            ServiceGenerator.messageShared(ServiceGenerator.header, bucketMessage?._id as String, object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
                            override fun succeed(confirmation: Boolean?) {
                                Session.postShared?.let {
                                    bucketMessage?._id?.let { id -> it.add(id) }
                                }
                            }

                            override fun failed() {}
                        })
                    }
                }
            }  catch (e: Exception) {}


            // A share count of 0 or less is grey, 1 to 100 is blue and above 100 is the accent
            // colour, so 150 shares shows the max icon.
            if (message.share_count <= 0) {
                tv_shr_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_grey_dark))
                // A missing drawable throws KauException.
                ic_share.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_see_count) ?: throw KauException("Drawable with id " + R.drawable.ic_see_count + " not found"))
            } else if (message.share_count <= 100) {
                tv_shr_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_blue))
                ic_share.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_see_count_medium) ?: throw KauException("Drawable with id " + R.drawable.ic_see_count_medium + " not found"))
            } else {
                tv_shr_count.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                ic_share.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_see_count_max) ?: throw KauException("Drawable with id " + R.drawable.ic_see_count_max + " not found"))
            }

            // Grey with the plain icon for no comments, pink for any comments.
            if (message.comments_count <= 0) {
                tv_msg_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_grey_dark))
                ic_comment.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_message) ?: throw KauException("Drawable with id " + R.drawable.ic_message + " not found"))
            } else {
                tv_msg_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_pink))
                ic_comment.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_message_pink) ?: throw KauException("Drawable with id " + R.drawable.ic_message_pink + " not found"))
            }
        }
    }

    private fun bindComments(comments: ArrayList<Comment>) {
        // The pull-to-refresh header is finished first, whatever the result.
        stopRefresh()
        // An empty result leaves the current list as it is and only hides the progress, and the
        // adapter is created only on the first non-empty result.
        if (comments.isNotEmpty()) {
            runOnUiThread {
                progress.visibility = View.GONE
                if (recycler_view.adapter == null) {
                    // The adapter is told whether the current user wrote the post; clear plus
                    // addItems then replaces the whole list.
                    recycler_view.adapter = CommentAdapter(this, messageId, bucketMessage?.created_by?._id == Session.userId, "posts")
                }
                (recycler_view.adapter as CommentAdapter).clear()
                (recycler_view.adapter as CommentAdapter).addItems(comments)
                (recycler_view.adapter as CommentAdapter).notifyDataSetChanged()
            }
        } else {
            hideProgress()
        }
    }


    private fun stopRefresh() {
        // Finishes the header only for a refresh that onRefresh started, then resets the flag.
        if (refreshing) {
            swipe_refresh.finishRefresh()
            refreshing = false
        }
    }

    private fun hideProgress() {
        runOnUiThread { progress.visibility = View.GONE }
    }

    // Searches for a user when the word under the cursor is a mention
    internal fun checkTag() {
        val text = getCurrentWord()
        currentWord = text
        // When clickOnReply is set, the check is skipped once and the flag is reset below.
        if (!clickOnReply) {
            if (text != null) {
                // A word such as "@ann" starts search("ann"), since replaceFirst drops only the
                // leading @.
                if (text.startsWith("@")) {
                    canceledTag = false
                    search(text.replaceFirst("@", ""))
                } else {
                    canceledTag = true
                    tag.visibility = View.GONE
                }
            } else {
                canceledTag = true
                tag.visibility = View.GONE
            }
        }

        clickOnReply = false
    }

    private fun getCurrentWord(): String {
        val index = message_input.selectionStart
        var count = 0
        val allWords = message_input.text.toString().split(" ")
        for (word in allWords) {
            val wordLength = word.length + 1
            count += wordLength
            if (count > index) {
                return word
            }
        }
        return ""
    }

    private fun cleanTags() {
        val tmp = arrayListOf<UserTag>()
        for (tag in taggedUsers) {
            if (message_input.text.contains("@" + tag.username)) {
                tmp.add(tag)
            }
        }
        taggedUsers = tmp
    }

    /**
     * Maps a text length to a TextView size in sp: 16 characters give 12, and a length of 0 or
     * above 200 gives 8.
     */
    private fun getStickerTexSize(count: Int): Int {
        return when (count) {
            in 1..15 -> 13
            in 16..30 -> 12
            in 31..70 -> 11
            in 71..120 -> 10
            in 121..200 -> 9
            else -> 8
        }
    }
}

/*
 * Shows one feed post with its comments and lets the user reply with @mentions and an optional
 * GIF, share the post as a Snapchat sticker, or turn on notifications, report or delete it from an
 * overflow sheet. onCreate reads the post from the intent JSON, sets up the views and calls
 * bindbucketMessage, which fills the header and starts getComments; the results reach the
 * CommentAdapter through bindComments. Each text change or touch in the input runs checkTag, which
 * searches the word under the cursor and shows a suggestion. A picked suggestion, or a UserTag
 * event on RxBus, adds to taggedUsers, which cleanTags prunes before sendMessage posts the
 * comment. The RxBus subscriptions live from onResume to onPause, and the locally changed post is
 * published back on RxBus when the user presses back.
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
import android.widget.Toast.LENGTH_SHORT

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
import com.jakewharton.rxbinding2.widget.RxTextView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.snapchat.kit.sdk.SnapCreative
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException
import com.snapchat.kit.sdk.creative.media.SnapSticker
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent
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
import com.galdaza.yiim.utils.extensions.loadImg
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.FormatUtils
import com.galdaza.yiim.utils.objects.KeyboardUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_comment_articles.*

import timber.log.Timber

class CommentArticlesActivity : BaseActivity(), OnRefreshListener {

    // - ### #Variables

    private var deleteCommentDisposable: Disposable? = null
    /**
     * Both disposables are created in onResume and disposed in onPause, so each resume subscribes
     * a fresh pair and no events are handled while paused.
     */
    private var tagDisposable: Disposable? = null

    /**
     * Anonymous callback objects use this instead of this, because inside them this is the
     * callback object.
     */
    private val activity = this

    /**
     * The post parsed from the FEED_MESSAGE extra; its comment counter is changed in place here
     * and published on back press.
     */
    var bucketMessage: BucketMessage? = null

    /**
     * Set to true after this screen adds or deletes a comment.
     */
    var feedIsUpdated = false

    /**
     * The post id used by every comment request; bindbucketMessage sets it and leaves it empty
     * when the post has no id.
     */
    private var messageId = ""
    /**
     * Holds the selected media id, not a URL; it is sent with the next comment and reset to null
     * only after the server accepts a comment.
     */
    var gifUrl: String? = null

    // <editor-fold desc="Tags">

    internal var currentTag: User? = null
    /**
     * When true, a pending search result is ignored, because the word under the cursor no longer
     * starts with @.
     */
    var canceledTag = false
    /**
     * The word under the cursor as of the last checkTag; the tag click replaces it with the full
     * mention.
     */
    private var currentWord: String? = null
    /**
     * Set just before the code rewrites the input itself, so that the checkTag fired by that
     * change skips the search; checkTag then resets it.
     */
    private var clickOnReply = false
    /**
     * Users mentioned in the draft; it can hold the same user twice, and cleanTags drops entries
     * whose mention was deleted from the text.
     */
    private var taggedUsers: ArrayList<UserTag> = arrayListOf()

    // </editor-fold>

    // <editor-fold desc="Refresh">

    private var refreshing = false
    /**
     * Time in ms of the last pull-to-refresh that reloaded comments; used for the 10 s throttle in
     * onRefresh.
     */
    private var lastRefresh = 0L

    // </editor-fold>

    // - ### #Activity Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before any synthetic view is touched, and bindbucketMessage runs
        // last because it uses the configured views and starts the first comment load.
        super.onCreate(savedInstanceState)
        bucketMessage = Gson().fromJson(intent.getStringExtra("FEED_MESSAGE"), BucketMessage::class.java)

        setContentView(R.layout.activity_comment_articles)
        setUpStatusBar(base_layout, R.color.md_white_1000, true)

        button_left?.visibility = View.VISIBLE
        val user = Session.user
        if (user != null) {
            val thumbnail = user.thumbnail
            if (thumbnail != null) current_state.loadImgCircle(thumbnail, R.drawable.default_user)
        }

        bucketMessage = Gson().fromJson(intent.getStringExtra("FEED_MESSAGE"), BucketMessage::class.java)

        hidden_state.visibility = View.GONE

        // -- Title
        tv_title.text = getString(R.string.COMMENTS_TITLE)

        setUpRecyclerView()
        setUpChatInput()
        setUpListeners()
        setUpGiphy()
        // Calling this before setUpRecyclerView would let an early result reach a list with no
        // layout manager.
        bindbucketMessage()
    }

    // - ### #Activity Listeners

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Reloads at most once every 10000 ms. For example, a pull 4 s after an accepted one does
        // not reload. It still sets refreshing so that stopRefresh ends the header animation.
        val refreshTime = System.currentTimeMillis()

        if (refreshTime - lastRefresh > 10000) {
            refreshing = true
            getComments(false)
            lastRefresh = refreshTime
        } else {
            refreshing = true
            progress?.visibility = View.GONE
            stopRefresh()
        }
    }

    /**
     * Does not publish when the intent held no post.
     */
    override fun onBackPressed() {
        val postToReturn = bucketMessage

        if (postToReturn != null) {
            RxBus.publish(postToReturn)
        }
        super.onBackPressed()
    }

    /**
     * The delete handler assumes the adapter already exists, which holds once a non-empty comment
     * list has been bound.
     */
    override fun onResume() {
        super.onResume()
        deleteCommentDisposable = RxBus.listen(Comment::class.java).subscribe(Consumer { comment ->

            (recycler_view.adapter as CommentAdapter).deleteItem(comment)
            (recycler_view.adapter as CommentAdapter).notifyDataSetChanged()
            // A deleted comment lowers the local comment counter and flags the feed as changed.
            // onBackPressed publishes this object so other listeners see the new counts.
            bucketMessage?.let {
                it.comments_count = it.comments_count - 1
                runOnUiThread {
                    tv_msg_count.text = it.comments_count.toString()
                }
            }
            feedIsUpdated = true
        })
        // Appends the mention and adds a space before it only when needed. For example, "hello"
        // becomes "hello @bob", while both "hello " and "" get "@bob" directly.
        tagDisposable = RxBus.listen(UserTag::class.java).subscribe(Consumer<UserTag> { tag ->
            taggedUsers.add(tag)
            val text = message_input.text.toString()
            clickOnReply = true

            if (!text.endsWith(" ") && text.isNotEmpty()) {
                message_input.setText(text + " @" + tag.username)
            } else {
                message_input.setText(text + "@" + tag.username)
            }

            message_input.setSelection(message_input.text.length)

            if (!KeyboardUtils.isKeyboardVisible(this)) {
                showKeyboard()
            }
        })
    }

    /**
     * Disposing here pairs with the subscriptions made in onResume.
     */
    override fun onPause() {
        super.onPause()
        deleteCommentDisposable?.dispose()
        tagDisposable?.dispose()
    }

    /**
     * The inflated sticker layout, kept so createStickerFile can fill and render it; a new one is
     * inflated on each share.
     */
    private var sticker : View?= null

    /**
     * Renders the post into a PNG with createStickerFile and sends it as a sticker on a live
     * camera view. The sticker takes the layout's measured size, which createStickerFile has just
     * computed, and sits at 0.5 and 0.8 of the frame. If the library rejects the size, nothing is
     * sent.
     */
    private fun sendSnap(text:String, author:String){

        Answers.getInstance().logCustom(CustomEvent("[SHARE] Share Feed on social network").putCustomAttribute("Kind","Snapchat"))


        sticker = layoutInflater.inflate(R.layout.snap_feed_sticker, null)
        sticker?.let {

            val snapMediaFactory = SnapCreative.getMediaFactory(applicationContext)

            val stickerFile = createStickerFile(text,author)

            var snapSticker : SnapSticker
            try{
                snapSticker = snapMediaFactory.getSnapStickerFromFile(stickerFile)
            }catch (e: SnapStickerSizeException){
                e.printStackTrace()

                return
            }

            snapSticker!!.width = it.measuredWidth  // Int
            snapSticker!!.height = it.measuredHeight // Int
            snapSticker!!.posX = 0.5f
            snapSticker!!.posY = 0.8f

            val content = SnapLiveCameraContent()
            content.snapSticker = snapSticker
            content.attachmentUrl = "http://"+ Session.user?.username + ".share.example"
            SnapCreative.getApi(applicationContext).send(content)
        }

    }

    /**
     * Fills the sticker's text views, measures them with UNSPECIFIED specs so the layout takes its
     * natural size, then lays out and draws it. Layout must come before viewToBitmap, which reads
     * measuredWidth and measuredHeight. The PNG goes to filesDir/yiim_images with a millisecond
     * timestamp in its name, so each share writes a new file. Returns null only when no sticker
     * view is inflated.
     */
    private fun createStickerFile(text: String, author: String ): File?{
        sticker?.let {
            it.findViewById<TextView>(R.id.answer).text = text
            it.findViewById<TextView>(R.id.answer)?.setTextSize(  getStickerTexSize(text.length).toFloat())
            it.findViewById<TextView>(R.id.question).text = getString(R.string.publish_on_yiim)+author
            it.findViewById<TextView>(R.id.question)?.setTextSize(  getStickerTexSize(author.length).toFloat())

            val calendar = Calendar.getInstance()
            val currentDate = calendar.time
            it.findViewById<TextView>(R.id.publish_on_yiim).text = currentDate.toString()

            //-- Create file
            it.measure(View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
            ), View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
            ))
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)

            val bitmap = viewToBitmap(it)

            val path = filesDir.absolutePath + "/yiim_images/stick_" + System.currentTimeMillis() + ".png"
            val mypath = File(path)



            // Creates the folder on first use; later calls find it already there.
            mypath.parentFile.mkdirs()
            mypath.createNewFile()

            try {
                val fos = FileOutputStream(mypath)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return mypath
        }

        return null
    }

    /**
     * Creates a bitmap of the view's measured size and draws the view into it, so the view must be
     * measured first; Bitmap.createBitmap throws when either size is 0.
     */
    private fun viewToBitmap(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }


    /**
     * Maps a text length to a size in sp, with longer text getting smaller type. For example, 10
     * chars give 13, 20 give 12, 100 give 10 and 150 give 9. Both 0 and anything above 200 give 8.
     */
    private fun getStickerTexSize(length: Int): Int{
        return if(0 < length && 16 > length )  13
        else if(15 < length && 31 > length )  12
        else if(30 < length && 71 > length )  11
        else if(70 < length && 121 > length )  10
        else if(120 < length && 201 > length )  9
        else 8
    }

    /**
     * A picked GIF shows its preview and sets gifUrl to its media id. The picker button is shown
     * only to admins or to users whose filleuls count is above 20.
     */
    private fun setUpGiphy() {

        val button =  select_gif
        if (button != null) {
            button.setStyle(GPHGifButtonStyle.squareRounded)
            button.setColor(GPHGifButtonColor.black)
            button.setOnClickListener {

                val gifsDialog = GiphyDialogFragment.newInstance()
                gifsDialog.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
                    override fun onGifSelected(media: Media) {
                        gifViewBloc.visibility = View.VISIBLE
                        gifUrl = media.id
                        gphGifView.setMediaWithId(media.id, RenditionType.fixedWidthSmall)
                    }

                    override fun onDismissed() {
                    }
                }
                gifsDialog.show(supportFragmentManager, "giphy_dialog")
            }
        }

        val user = Session.user
        // The button keeps its layout visibility for other users; this line only ever makes it
        // visible.
        if(user!=null) if (user.is_admin || user!!.filleuls > 20 ) select_gif.visibility = View.VISIBLE

        close_gif.setOnClickListener {
            gifViewBloc.visibility = View.GONE
        }
    }

    /**
     * The share button needs both the post text and the author's fullname; if either is null, the
     * tap does nothing.
     */
    private fun setUpListeners() {
        button_left?.setOnClickListener { onBackPressed() }

        val shareButton = share_button
        if (shareButton != null) {
            shareButton.setOnClickListener {
                if (bucketMessage != null) {
                    val author = bucketMessage?.created_by
                    val message = bucketMessage?.text
                    if (message != null && author != null) {
                            author.fullname?.let {
                                sendSnap(message,it)
                            }
                    }
                }
            }
        }
        val overFlow = btn_more

        if (overFlow != null) {
            overFlow.setOnClickListener { view ->
                val message = bucketMessage ?: return@setOnClickListener
                // The second argument is true only when the signed-in user created the post.
                BottomSheet.showFeedBottomSheet(view.context,
                        message.created_by?._id == Session.userId,
                        message.notif_enabled, null, object : BottomSheet.Companion.OnClickListener {
                    override fun onNotif() {
                        val postId = message._id ?: return
                        // The local notif flag is flipped only after the request succeeds, and the
                        // Boolean result is not checked.
                        ServiceGenerator.enableNotifs(ServiceGenerator.header, postId, true, object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
                            override fun succeed(result: Boolean?) {
                                message.notif_enabled = !message.notif_enabled
                            }

                            override fun failed() {}
                        })
                    }

                    override fun onReport(kind: String) {
                        // The toast shows at once, before the report request is sent, and no
                        // result is handled.
                        Toast.makeText(activity, getString(R.string.MSG_REPORTED), LENGTH_SHORT).show()
                        val bucketId = bucketMessage?._id
                        if (bucketId != null) ServiceGenerator.reportBucket(ServiceGenerator.header, bucketId, kind, null)
                    }

                    override fun onDelete() {
                        deleteMessage()
                    }
                })
            }
        }

        // Replaces every match of the partial word with the full mention plus a space. For
        // example, "@bo" becomes "@bob ", and the cursor moves to the end of the text.
        tag.setOnClickListener {
            val currentTag = this.currentTag ?: return@setOnClickListener

            taggedUsers.add(UserTag(currentTag._id, currentTag.username))
            tag.visibility = View.GONE
            clickOnReply = true

            val currentWord = this.currentWord
            if (currentWord != null) {
                message_input.setText(message_input.text.toString().replace(currentWord, "@" + currentTag.username + " "))
            }

            message_input.setSelection(message_input.text.length)
        }
    }

    /**
     * The refresh header calls onRefresh on this activity. Item animations are off, so the full
     * notifyDataSetChanged updates redraw without animating.
     */
    private fun setUpRecyclerView() {
        swipe_refresh!!.setOnRefreshListener(this)
        swipe_refresh!!.setRefreshHeader(FFHeader(this))

        recycler_view.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(recycler_view.context)
        recycler_view.layoutManager = linearLayoutManager
        recycler_view.clearOnScrollListeners()
        recycler_view.itemAnimator = null
        recycler_view.isNestedScrollingEnabled = false
    }

    /**
     * The hint puts the user's username into the prompt_public text. The send button appears as
     * soon as there is text and hides when the text is empty.
     */
    private fun setUpChatInput() {
        message_input.hint = String.format(getString(R.string.prompt_public), Session.user?.username)
        // textChanges also emits the current text on subscribe, so checkTag runs once at setup.
        RxTextView.textChanges(message_input).subscribe(Consumer<CharSequence> { sequence ->
            checkTag()

            if (sequence.length > 0) {
                if (send_button.visibility == View.GONE) send_button.visibility = View.VISIBLE
            } else if (sequence.length == 0) {
                send_button.visibility = View.GONE
            }
        }, Consumer<Throwable> { it.printStackTrace() })


        // checkTag is delayed by 50 ms so it sees the cursor position set by this touch. Returning
        // false lets the EditText handle the touch as usual.
        message_input.setOnTouchListener(View.OnTouchListener { view, motionEvent ->
            message_input.isCursorVisible = true
            message_input.requestFocus()
            Handler().postDelayed({
                checkTag()
            }, 50)
            false
        })

        // When the keyboard hides, the input loses focus, and the send button hides only if there
        // is no draft.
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

        val sendButton: View? = send_button
        if (sendButton != null) {
            // The text is read before clear(), and clearing fires textChanges, which hides the
            // send button again.
            sendButton.setOnClickListener {
                if (message_input.text.isNotEmpty()) {
                    activity.dismissKeyboard(message_input)
                    gifViewBloc.visibility = View.GONE
                    sendMessage(activity.message_input.text.toString())
                    message_input.text.clear()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.too_short_answer), LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Besides hiding the keyboard for v's window, this clears focus and hides the send button, so
     * the input looks idle.
     */
    private fun dismissKeyboard(v: View) {
        message_input.clearFocus()
        message_input.isCursorVisible = false
        send_button.visibility = View.GONE

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * SHOW_FORCED opens the keyboard even when the input gained focus from code rather than a
     * touch; the send button is shown with it.
     */
    private fun showKeyboard() {
        message_input.requestFocus()
        message_input.isCursorVisible = true
        send_button.visibility = View.VISIBLE

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInputFromWindow(
                base_layout.applicationWindowToken,
                InputMethodManager.SHOW_FORCED, 0)
    }

    // - ### #API

    internal fun getComments(useProgress: Boolean) {
        // Depends on messageId having been set by bindbucketMessage. useProgress is true only for
        // the first load; refreshes rely on the header animation instead.
        if (useProgress) runOnUiThread { progress?.visibility = View.VISIBLE }


        // A null result on success leaves the progress and the refresh header as they are; only
        // failed() clears both.
        ServiceGenerator.getCommentsBucket(ServiceGenerator.header, messageId, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Comment>?> {
            override fun succeed(result: ArrayList<Comment>?) {
                if (result != null) bindComments(result)
            }

            override fun failed() {
                stopRefresh()
                hideProgress()
            }
        })
    }

    /**
     * cleanTags runs first, so only mentions still in the sent text go with the comment. A result
     * of 0 means the comment was stored: the counter goes up, the GIF is cleared and the list
     * reloads. Any other value shows the stop_spam_com message.
     */
    private fun sendMessage(text: String) {
        Amplitude.getInstance().logEvent("[DETAIL] Click On Send Comment")

        cleanTags()

        if (taggedUsers.isNotEmpty()) Answers.getInstance().logCustom(CustomEvent("[POST/MSG] Mention"))
        ServiceGenerator.commentBucket(ServiceGenerator.header, messageId,
                BucketBody(text, null, gifUrl, taggedUsers, null),
                object : ServiceGenerator.Companion.RetrofitCallBack<Int?> {

                    override fun succeed(result: Int?) {

                        if (result == 0 ){

                            val postToReturn = bucketMessage
                            if (postToReturn != null) {
                                postToReturn.comments_count = postToReturn.comments_count + 1
                                runOnUiThread{
                                    tv_msg_count.text = postToReturn.comments_count.toString()
                                }

                            }
                            gifUrl = null
                            getComments(false)
                            feedIsUpdated = true
                            }  else {
                                    runOnUiThread{Toast.makeText(this@CommentArticlesActivity, getString(R.string.stop_spam_com), Toast.LENGTH_SHORT).show()}
                                    }
                       }

                    override fun failed() {
                                        Timber.d( "Failed to send msg !")
                                        errorOccured(getString(R.string.cant_send_message))
                                        // The input was cleared when sending, so the unsent text is put back.
                                        runOnUiThread { message_input.setText(text) }
                                           }
                        })
    }

    /**
     * Does nothing when the post has no id. On success it publishes DeleteMessage with the id so
     * other screens can drop the post, then closes. Both outcomes are posted to the main looper,
     * whatever thread the callback runs on.
     */
    internal fun deleteMessage() {
        val postId = bucketMessage?._id ?: return
        ServiceGenerator.deleteBucket(ServiceGenerator.header, postId, object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
            override fun succeed(result: Any?) {
                Handler(Looper.getMainLooper()).post {
                    RxBus.publish(DeleteMessage(postId))
                    Toast.makeText(activity, getString(R.string.STORY_DELETED), LENGTH_SHORT).show()
                    activity.finish()
                }
            }

            override fun failed() {
                Handler(Looper.getMainLooper()).post { Toast.makeText(activity, getString(R.string.error_occured), LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Looks up the name without its @. A result is shown only if canceledTag is still false when
     * it arrives, so a lookup that finishes after the cursor left the word is dropped.
     */
    private fun search(username: String) {
        ServiceGenerator.searchUser(ServiceGenerator.header, username, object : ServiceGenerator.Companion.RetrofitCallBack<User?> {
            override fun succeed(result: User?) {
                runOnUiThread {
                    if (result != null && !canceledTag) {
                        currentTag = result
                        tag_photo.loadImgCircle(result.thumbnail, 0)
                        tag_name.text = result.username
                        tag.visibility = View.VISIBLE
                    } else {
                        tag.visibility = View.GONE
                    }
                }
            }

            override fun failed() {
                runOnUiThread { tag.visibility = View.GONE }
            }
        })
    }

    // - ### #Binding

    private fun bindbucketMessage() {
        // Does nothing if the intent held no post.
        val bucketMessage = bucketMessage ?: return

        messageId = if (bucketMessage._id == null || bucketMessage._id.isNullOrEmpty()) { "" } else { bucketMessage._id!! }

        // Comments are requested only when the post says it has some; otherwise the spinner is
        // hidden at once.
        if (bucketMessage.comments_count > 0) {
            getComments(true)
            tv_msg_count.text = bucketMessage.comments_count.toString()
        } else {
            hideProgress()
        }

        if (bucketMessage.text == null || bucketMessage.text.isNullOrEmpty()) { } else {
            tv_story.text = bucketMessage.text
            tv_story?.visibility = View.VISIBLE
        }

        bucket_image.loadImg(bucketMessage.photo, false)

        val buttonLink = button_link
        buttonLink?.visibility = View.INVISIBLE

        // Three known logo keys map to bundled drawables; any other value is loaded as an image
        // source, with a bundled fallback.
        when (bucketMessage.logo) {
            "topito" -> iv_logo.loadImgCircle(null, R.drawable.topito)
            "melty" -> iv_logo.loadImgCircle(null, R.drawable.melty)
            "konbini" -> iv_logo.loadImgCircle(null, R.drawable.konbini)
            else -> iv_logo.loadImgCircle(bucketMessage.logo, R.drawable.melty)
        }

        val user = bucketMessage.created_by

        if (user != null) {
            tv_user.text = user.fullname ?: ""
            iv_user.loadImgCircle(user.thumbnail, R.drawable.default_user)
            iv_user?.setOnClickListener {
                // Tapping the author opens their profile, except for your own posts or when the
                // author has no id.
                if (user._id != null && user._id != Session.userId) ActivityUtils.openUserActivity(this, user)
            }
        }

        tv_date.text = bucketMessage.dateShort

        // This formatted value replaces the raw count set above, so large counts show in short
        // form.
        tv_msg_count.text = FormatUtils.formatK(bucketMessage.comments_count)
        tv_shr_count.text = FormatUtils.formatK(bucketMessage.share_count)

        // Reports the post as seen once per session list. If the id is already in
        // Session.postShared, no call is made. It is added only after the request succeeds. Any
        // exception here is swallowed so the screen still binds.
        try {
            val postShared = Session.postShared
            if (postShared != null) {
                if (!postShared.contains(bucketMessage._id)) {
                    ServiceGenerator.messageShared(ServiceGenerator.header, bucketMessage._id!!, object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
                        override fun succeed(result: Boolean?) {
                            val sharedPosts = Session.postShared
                            if (sharedPosts != null) sharedPosts.add(bucketMessage._id!!)
                        }

                        override fun failed() {

                        }
                    })
                }
            }
        } catch (e: Exception) {
        }

        when {
            // Three tiers of share count. For example, 0 gives grey, 100 gives blue and 150 gives
            // the accent color with the max icon.
            bucketMessage.share_count <= 0 -> {
                tv_shr_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_grey_dark))
                ic_share.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_see_count) ?: throw KauException("Drawable with id " + R.drawable.ic_see_count + " not found"))
            }
            bucketMessage.share_count <= 100 -> {
                tv_shr_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_blue))
                ic_share.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_see_count_medium) ?: throw KauException("Drawable with id " + R.drawable.ic_see_count_medium + " not found"))
            }
            else -> {
                tv_shr_count.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                ic_share.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_see_count_max) ?: throw KauException("Drawable with id " + R.drawable.ic_see_count_max + " not found"))
            }
        }

        // Uses the pink icon as soon as there is at least one comment.
        if (bucketMessage.comments_count <= 0) {
            tv_msg_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_grey_dark))
            ic_comment.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_message) ?: throw KauException("Drawable with id " + R.drawable.ic_message + " not found"))
        } else {
            tv_msg_count.setTextColor(ContextCompat.getColor(this, R.color.yiim_pink))
            ic_comment.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_message_pink) ?: throw KauException("Drawable with id " + R.drawable.ic_message_pink + " not found"))
        }

    }

    /**
     * The adapter is created on the first non-empty result and then reused. Each later result
     * clears it and adds the new list, so the list always matches the last fetch. An empty result
     * only hides the spinner and leaves the current items.
     */
    private fun bindComments(comments: ArrayList<Comment>) {
        stopRefresh()
        if (comments.isNotEmpty()) {
            runOnUiThread {
                progress.visibility = View.GONE
                if (recycler_view.adapter == null) recycler_view.adapter = CommentAdapter(this, messageId, bucketMessage?.created_by?._id == Session.userId, "posts")
                (recycler_view.adapter as CommentAdapter).clear()
                (recycler_view.adapter as CommentAdapter).addItems(comments)
                (recycler_view.adapter as CommentAdapter).notifyDataSetChanged()
            }
        } else {
            hideProgress()
        }
    }

    // - ### #Helpers

    private fun stopRefresh() {
        // Only a refresh started from onRefresh sets the flag, so the first load with the spinner
        // never touches the header.
        if (refreshing) {
            swipe_refresh!!.finishRefresh()
            refreshing = false
        }
    }

    /**
     * Runs on the UI thread because network callbacks call it.
     */
    private fun hideProgress() { runOnUiThread { progress.visibility = View.GONE } }

    /**
     * Runs after every text change and touch. If the word under the cursor starts with @, a search
     * starts and canceledTag is cleared. Any other word cancels and hides the suggestion. Text set
     * by the code itself is skipped once, through clickOnReply.
     */
    internal fun checkTag() {
        currentWord = getCurrentWord()

        if (!clickOnReply) {
            if (currentWord != null) {
                if (currentWord!!.startsWith("@")) {
                    canceledTag = false
                    search(currentWord!!.replace("@", ""))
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
        var i = 0

        for (word in message_input.text.toString().split(" ")) {
            i = i + word.length + 1

            if (i > message_input.selectionStart) {
                return word
            }
        }
        return ""
    }


    private fun cleanTags() {
        val users = arrayListOf<UserTag>()
        for (userTag in taggedUsers) if (message_input.text.contains("@" + userTag.username)) users.add(userTag)
        taggedUsers = users
    }
}

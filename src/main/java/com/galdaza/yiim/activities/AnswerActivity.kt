/*
 * Runs the screen where the user answers a received question. onCreate parses the question from
 * the "NOTIF" extra, fills the header and an off-screen sticker view, wires billing, input,
 * toggles and a drag-to-dismiss gesture, and waits for the panel's first layout before enabling
 * that drag. Sending goes through answerMessage, then optionally asks for storage permission, then
 * share, sendSnap and createStickerFile, and every exit path ends in terminate. Buying reveals
 * follows its own path: the reveal button, the premium dialog, a billing flow, purchase updates
 * observed in onStart, consumption, patchUser and finally showRevealDialog. The fields notif,
 * sticker, deltaY and linHeight are shared by these paths.
 */
package com.galdaza.yiim.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.amplitude.api.Amplitude
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.gen.rxbilling.connection.BillingClientFactory
import com.gen.rxbilling.connection.BillingServiceFactory
import com.gen.rxbilling.client.RxBilling
import com.gen.rxbilling.client.RxBillingImpl
import com.gen.rxbilling.flow.RxBillingFlow
import com.gen.rxbilling.lifecycle.arch.BillingConnectionManager
import com.google.gson.Gson
import com.jakewharton.rxbinding2.widget.textChanges
import com.snapchat.kit.sdk.SnapCreative
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException
import com.snapchat.kit.sdk.creative.media.SnapSticker
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent
import com.galdaza.yiim.R
import com.galdaza.yiim.model.AnswerBody
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.extensions.loadImgDrawable
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.objects.KeyboardUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_answer_composer.*

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import retrofit2.Response

import timber.log.Timber

class AnswerActivity : BaseActivity() {

    private val TAG = AnswerActivity::class.java.simpleName

    /**
     * Question being answered, deserialized from the intent's "NOTIF" JSON in onCreate; null or a
     * null message leaves the header empty and makes answerMessage do nothing.
     */
    var notif : Notification? = null

    private var isReveal = false

    /**
     * Holds the billing subscriptions; onStop clears it, and clear() (unlike dispose()) lets
     * onStart add new subscriptions on the next start.
     */
    private val disposable = CompositeDisposable()
    /**
     * Y of the finger at ACTION_DOWN, in the draggable view's own coordinates.
     */
    private var startY : Int = 0
    /**
     * startY minus the current Y, so it is negative while dragging down; the last value is what
     * checkWhatShouldHappen judges on release.
     */
    private var deltaY = 0
    /**
     * Height of the draggable panel, captured once after its first layout; it scales the overlay
     * fade, sets the dismiss threshold and sets how far terminate slides the screen.
     */
    private var linHeight: Int = 0

    /**
     * Value the drag touch listener returns, that is, whether the panel consumes the current touch
     * event.
     */
    private var handleEditTools: Boolean = true
    /**
     * Duration in milliseconds for the snap-back and the exit slide.
     */
    private var animationDuration : Long = 400

    private var shareKind: String? = null

    /**
     * Sharing flags; either one being set after a successful send keeps the screen open for the
     * share path instead of closing it at once.
     */
    private var shareInsta = false
    private var shareSnap = false

    /**
     * Audience flags sent with the answer; the toggle buttons flip them.
     */
    var isOnlyBestfriends = false
    var isPrivate = false

    /**
     * Sticker layout inflated without a parent, so it is never shown; it is filled alongside the
     * header and later measured and rendered to a PNG for Snapchat.
     */
    var sticker: View? = null

    private var gestureDetector: GestureDetector? = null

    private lateinit var rxBilling: RxBilling
    private lateinit var rxBillingFlow: RxBillingFlow


    /**
     * Setup order matters: setUpBilling must run before onStart uses the lateinit rxBilling, and
     * the drag listener is attached only after getHeight sees the first layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the incoming slide-up animation applies to this launch.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_composer)

        setUpStatusBar(base_layout, R.color.md_black_1000, false)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val font = Typeface.createFromAsset(assets, "fonts/Gotham Rounded Medium.otf")
        message_input.typeface = font
        notif = Gson().fromJson(intent.getStringExtra("NOTIF"), Notification::class.java)

        // Reveal is hidden unless there is something to reveal: it stays only for an anonymous
        // message that is not already revealed and not marked is_web.
        if (notif != null && notif!!.message != null && (!notif!!.message!!.is_anonymous || notif!!.message!!.is_reveal || notif!!.message!!.is_web)) {
            reveal.visibility = View.GONE
        }

        OverScrollDecoratorHelper.setUpOverScroll(draggable)
        sticker = layoutInflater.inflate(R.layout.snap_sticker, null)
        setUpBilling()
        setUpChatInput()
        setUpQuestionLayout()
        getHeight()
        initListeners()

        // `when` takes the first true branch, so at most one tutorial appears per launch; the snap
        // tutorial waits until the first one has been shown and cleared.
        when {
            Session.firstAnswer -> {
                CustomDialog().show(this, getString(R.string.TUTO_AP_TITLE), getString(R.string.TUTO_AP_DESC), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null)
                Session.firstAnswer = false
            }
            Session.secondAnswer -> {
                CustomDialog().show(this, getString(R.string.snap_answer), getString(R.string.TUTO_SNAP_DESC), R.string.UNDERSTOOD, null, R.color.md_green_600, null, null)
                Session.secondAnswer = false
            }
        }

    }

    /**
     * Back uses the same animated exit as the close button instead of finishing at once.
     */
    override fun onBackPressed() {
        terminate()
    }

    /**
     * Subscribes again on every start because onStop clears the disposables. The pack size comes
     * from the product id: "pack_coins_15" contains "15" and gives 15, "10" is tested first, and
     * any other id gives 5. Errors from both streams are ignored.
     */
    override fun onStart() {
        super.onStart()
        // A bought pack is consumed, added to the reveals on the server, then the reveal is offered.
        disposable.add(rxBilling.observeUpdates().subscribe({ update ->
            update.purchases.forEach { sku ->
                val pack = when { sku.sku.contains("10") -> 10; sku.sku.contains("15") -> 15; else -> 5 }
                disposable.add(rxBilling.consumeProduct(sku.purchaseToken).subscribe({ patchUser(UserInfo(reveal_count = pack, purchase = sku.orderId)) }, {}))
            }
        }, {}))
    }

    override fun onStop() {
        disposable.clear()
        super.onStop()
    }

    /**
     * Copies the question into both the header and the sticker; the sticker text size follows its
     * length (for example, 50 characters gives 11) through getStickerTexSize.
     */
    private fun setUpQuestionLayout() {
        notif?.message?.text?.let {
            tv_question.text = it
            sticker?.findViewById<TextView>(R.id.tv_question)?.text = it
            sticker?.findViewById<TextView>(R.id.tv_question)?.textSize = getStickerTexSize(it.length).toFloat()
        }


        // A known author fills the header and sticker; with no created_by the header shows the
        // anonymous icon and label, and the sticker keeps its layout defaults.
        notif?.created_by?.let { user ->
            picture.loadImgCircle(user.thumbnail, R.drawable.default_user)
            sticker?.findViewById<ImageView>(R.id.profile_picture)?.loadImgCircle(user.photos?.firstOrNull(), 0)
            tv_name.text = user.username
        }?: run {
            picture.loadImgDrawable(ContextCompat.getDrawable(this, R.drawable.ic_anonymous)
                    ?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
            tv_name.text = getString(R.string.ANONYMOUS)
        }
    }

    /**
     * Wires reveal and purchase, close, send and the three toggle buttons.
     */
    private fun initListeners() {
        reveal.setOnClickListener {
            // With reveals in stock the confirm dialog opens directly; otherwise the premium
            // dialog starts a purchase whose result arrives through observeUpdates in onStart, not
            // through this subscription.
            if (Session.user!!.reveal_count > 0) showRevealDialog()
            else DialogHelper.showPremiumDialog(this, true, object : DialogHelper.Companion.PremiumListener {
                override fun onProceed(pack: Int) {
                    disposable.add(rxBilling.launchFlow(this@AnswerActivity, BillingFlowParams.newBuilder()
                            .setSku("pack_coins_$pack").setType(BillingClient.SkuType.INAPP).build()).subscribe({}, {}))
                }
            })
        }

        btn_close?.setOnClickListener {
            runOnUiThread {
                closeKeyboard(base_layout)
                terminate()
            }
        }

        // Send is ignored while the progress view is visible, so repeated taps during a request do
        // nothing; whitespace-only text is rejected by the trim check.
        send_button?.setOnClickListener {
            if (this.progress.visibility == View.GONE) {
                if (message_input.text.trim().isNotEmpty()) {
                    closeKeyboard(base_layout)
                    this.content?.visibility = View.INVISIBLE
                    this.progress?.visibility = View.VISIBLE
                    this.answerMessage(message_input.text.toString())
                } else {
                    Toast.makeText(this, getString(R.string.too_short_answer), Toast.LENGTH_LONG).show()
                }
            }
        }

        // Each toggle shrinks the button to 95% for 50 ms, then flips its flag, swaps icon and
        // hint, and scales back; the state changes only when the shrink animation ends.
        state_toggle.setOnClickListener {
            it.animate().scaleXY(0.95f).setDuration(50).withEndAction {
               isPrivate = !isPrivate
               val drawableId = if(!isPrivate) R.drawable.ic_public_answer else R.drawable.ic_private_answer
               state_toggle.setImageDrawable(ContextCompat.getDrawable(this, drawableId)
                       ?: throw KauException("Drawable with id $drawableId not found"))
                message_input.hint = getString(if (!isPrivate) R.string.ANSWER_PLACEHOLDER else R.string.ANSWER_PLACEHOLDER_PRIVATE)
               it.animate().scaleXY(1f).setDuration(50) }
        }

        bestfriend_toggle.setOnClickListener {
            it.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                isOnlyBestfriends = !isOnlyBestfriends
                val drawableId = if(isOnlyBestfriends) R.drawable.ic_bf_y else R.drawable.ic_bf_no
                bestfriend_toggle.setImageDrawable(ContextCompat.getDrawable(this, drawableId)
                        ?: throw KauException("Drawable with id $drawableId not found"))
                message_input.hint = getString(if (isOnlyBestfriends) R.string.QLF_BUBBLE else R.string.ANSWER_PLACEHOLDER)
                it.animate().scaleXY(1f).setDuration(50) }
        }

        snap.setOnClickListener {
            it.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                shareSnap = !shareSnap
                val drawableId = if(shareSnap) R.drawable.ic_snap_enable else R.drawable.ic_snap_disable
                snap.setImageDrawable(ContextCompat.getDrawable(this, drawableId)
                        ?: throw KauException("Drawable with id $drawableId not found"))
                it.animate().scaleXY(1f).setDuration(50) }
        }

    }

    private fun setUpChatInput() {
        message_input.isCursorVisible = true

        // Shows the send button as soon as text exists and hides it when the input becomes empty.
        message_input.textChanges().subscribe(
                {
                    if (it.isNotEmpty() && send_button.visibility == View.GONE) {
                        send_button.visibility = View.VISIBLE
                    }
                    if(it.isEmpty()) {
                        send_button.visibility = View.GONE
                    }
                },
                {
                    Timber.d(this.toString())
                }
        )
        // Returning false lets the EditText still handle the touch itself after the cursor and
        // focus are forced on.
        message_input.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                message_input.isCursorVisible = true
                message_input.requestFocus()
                return false
            }
        })

        // When the keyboard closes, the cursor and focus are dropped, and an empty input also
        // hides send.
        KeyboardUtils.registerEventListener(this, object : KeyboardUtils.VisibilityListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (!isOpen) {
                    message_input.isCursorVisible = false
                    message_input.clearFocus()
                    if (message_input.text.isEmpty()) {
                        send_button.visibility = View.GONE
                    }
                }
            }
        })

        send_button?.setOnClickListener {
            if (message_input.text.isNotEmpty()) {
                closeKeyboard(message_input)
                answerMessage(message_input.text.toString())
                message_input.text.clear()
            } else {
                Toast.makeText(this, getString(R.string.too_short_answer), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * BillingConnectionManager observers tie each billing connection to this activity's lifecycle,
     * so connections open and close with it.
     */
    private fun setUpBilling() {
        val config = BillingClientFactory(applicationContext)
        rxBilling = RxBillingImpl(config)

        val flowConfig = BillingServiceFactory(this)
        rxBillingFlow = RxBillingFlow(applicationContext, flowConfig)

        lifecycle.addObserver(BillingConnectionManager(rxBilling))
        lifecycle.addObserver(BillingConnectionManager(rxBillingFlow))
    }

    /**
     * Sends the answer to the server. The screen closes right away when no sharing is requested;
     * otherwise it stays open until the success callback has shared or asked for permission.
     */
    private fun answerMessage(message: String) {
        Amplitude.getInstance().logEvent("[Answer] Click On Send")

        Session.firstAnswer = false

        // Best-friends-only answers are always sent as private.
        if (isOnlyBestfriends)
            isPrivate = true

        // Without a message id nothing is sent and the screen stays open.
        notif?.message?._id?.let { id ->
            ServiceGenerator.answerMessage(ServiceGenerator.header, AnswerBody(id, message, isPrivate, isOnlyBestfriends), object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
                override fun succeed(result: Any?) {

                    RxBus.publish(RefreshNotif(true))

                    runOnUiThread {
                        Toast.makeText(this@AnswerActivity, getString(R.string.ANSWER_SENT), Toast.LENGTH_SHORT).show()
                        if (shareInsta || shareSnap) {
                            if (ContextCompat.checkSelfPermission(this@AnswerActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Request code 2 is the one onRequestPermissionsResult checks
                                // before sharing.
                                ActivityCompat.requestPermissions(this@AnswerActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 2)
                            } else {
                                share(message)
                            }
                        }
                    }
                }

                override fun failed() {
                    errorOccured(getString(R.string.cant_send_message))
                }
            })
            if (!shareInsta && !shareSnap) {
                terminate()}
        }
    }

    /**
     * Runs after a successful send with storage permission held; both branches hand the text to
     * sendSnap.
     */
    fun share(message: String) {
        if (shareSnap) sendSnap(message)
        else if (shareInsta) sendSnap(message)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Shares only when code 2 returns both write and read grants; it reads the text still in
        // the input field.
        if (requestCode == 2 && grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            share(message_input.text.toString())
        }
    }

    /**
     * Adds the purchased reveals to the user on the server. A response with a body refreshes the
     * session and shows the new count; a 200 response then opens the reveal dialog right away.
     */
    private fun patchUser(userInfo: UserInfo) {
        ServiceGenerator.patchMe(ServiceGenerator.header, userInfo, object : ServiceGenerator.Companion.RetrofitCallBack<Response<User>?> {
            override fun succeed(response: Response<User>?) {
                response?.body()?.let { user ->
                    Session.userUpdate()
                    runOnUiThread {
                        Toast.makeText(this@AnswerActivity, String.format(getString(R.string.coins_reloaded), user.reveal_count), Toast.LENGTH_LONG).show()
                        if (response.code() != 200)
                            errorOccured("")
                        else
                            showRevealDialog()
                    }
                }
            }

            override fun failed() {
                errorOccured("")
            }
        })
    }

    /**
     * Height is read in the first global layout pass, the earliest point where it is non-zero; the
     * listener removes itself so this runs only once.
     */
    private fun getHeight() {
        draggable.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        draggable.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        linHeight = draggable.height
                        listenForDrag()
                    }
                }
        )
    }

    /**
     * Returning true on ACTION_DOWN keeps the gesture coming to this view. During a move the event
     * is consumed while deltaY < 5, which covers any downward drag; an upward drag of 5 px or more
     * lets it pass on. ACTION_UP is never consumed.
     */
    private fun listenForDrag() {
        draggable.setOnTouchListener { _, event ->
            Timber.d(event.action.toString())

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Timber.d("ACTION_DOWN")
                    startY = event.y.toInt()
                    handleEditTools = true
                }
                MotionEvent.ACTION_MOVE -> {
                    Timber.d("ACTION_MOVE")
                    performCalculations(event)
                    handleEditTools = (deltaY < 5)

                }
                MotionEvent.ACTION_UP -> {
                    Timber.d("ACTION_UP")
                    checkWhatShouldHappen()
                    handleEditTools = false

                }
                else -> {
                    handleEditTools = true
                }
            }
            handleEditTools
        }
    }

    /**
     * Only downward drags move the panel, at 80% of the finger travel. For example, with linHeight
     * 1000 and a 200 px drag down, deltaY is -200, translationY becomes 160 and the overlay alpha
     * becomes (1000 - 200) / 1000 = 0.8.
     */
    private fun performCalculations(event: MotionEvent) {
        deltaY = (startY - event.y).toInt()
        val alpha = ((linHeight - if (deltaY < 0) -(deltaY) else deltaY).toFloat() / linHeight)
        if (deltaY < 0) {
            draggable.translationY = -(deltaY * 0.8f)
            darkOverlay.alpha = alpha
        }
    }

    private fun checkWhatShouldHappen() {
        when {
            // Releasing after dragging down more than a fifteenth of the height dismisses the
            // screen. With linHeight 1000 the integer threshold is 66, so deltaY -67 closes and
            // -66 snaps back.
            deltaY < -(linHeight / 15) -> {
                terminate()
            }
            else -> {
                draggable.animate().translationY(0f).duration = animationDuration
                darkOverlay.animate().alpha(1f).duration = animationDuration
            }
        }
    }

    /**
     * Slides the whole screen down by the panel height while fading it, then fades the overlay for
     * 200 ms, and only then finishes with the stay/fade-out transition.
     */
    fun terminate() {
        closeKeyboard(base_layout)
        base_layout.animate().translationY(linHeight.toFloat()).alpha(0.0f).setDuration(animationDuration).withEndAction {
            darkOverlay.animate().alpha(0.0f).setDuration(200).withEndAction {
                finish()
                overridePendingTransition(R.anim.stay, R.anim.fade_out)
            }
        }
    }

    private var stickerUri: Uri? = null

    /**
     * Exits quietly when the sticker view is missing or Snapchat rejects the image size; otherwise
     * it sends live-camera content and closes the screen.
     */
    private fun sendSnap(answer: String) {
        Answers.getInstance().logCustom(CustomEvent("[SHARE] Share answer on social network").putCustomAttribute("Kind", "Snapchat"))
        val sticker = this.sticker ?: return

        var snapSticker: SnapSticker
        try {
            // createStickerFile measures the sticker, so the measured sizes read below are valid
            // only because this call runs first.
            snapSticker = SnapCreative.getMediaFactory(applicationContext).getSnapStickerFromFile(createStickerFile(answer))
        } catch (exception: SnapStickerSizeException) {
            exception.printStackTrace()
            return
        }

        snapSticker.width = sticker.measuredWidth
        snapSticker.height = sticker.measuredHeight
        // Position fractions of the camera frame: horizontally centred, 80% of the way down.
        snapSticker.posX = 0.5f
        snapSticker.posY = 0.8f

        val snapLiveCameraContent = SnapLiveCameraContent()
        snapLiveCameraContent.snapSticker = snapSticker
        snapLiveCameraContent.attachmentUrl = "http://${Session.user?.username}.profiles.example"
        snapLiveCameraContent.captionText = getString(R.string.snap_caption)

        val snapApi = SnapCreative.getApi(applicationContext)
        snapApi.send(snapLiveCameraContent)

        terminate()
    }

    /**
     * Draws the view at its current measured size into an ARGB_8888 bitmap; the view must already
     * be measured and laid out, or the size is zero.
     */
    private fun viewToBitmap(view: View): Bitmap {
        val objBitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val objCanvas = Canvas(objBitmap)
        view.draw(objCanvas)
        return objBitmap
    }

    /**
     * Confirms a reveal and shows the remaining count. On success it refreshes the notification
     * list and the session, fades out the reveal button and swaps in the sender's picture and name
     * in both the header and the sticker.
     */
    fun showRevealDialog() {
        CustomDialog().show(this, getString(R.string.REVEAL_THIS_PERSON), String.format(getString(R.string.coins_remaining), Session.user!!.reveal_count.toString()), R.string.LOGOUT_NO, R.string.LOGOUT_YES, R.color.md_grey_400, R.color.yiim_blue, object : CustomDialog.ButtonListener {
            override fun onClickRightBtn() {
                notif?.message?._id?.let { id ->
                    Answers.getInstance().logCustom(CustomEvent("[REVEAL] Reveal anonymous user").putCustomAttribute("Type", "AnswerVC"))
                    ServiceGenerator.revealMessage(ServiceGenerator.header, id, object : ServiceGenerator.Companion.RetrofitCallBack<FeedMessage?> {
                        override fun succeed(result: FeedMessage?) {
                            RxBus.publish(RefreshNotif(true))
                            Session.userUpdate()
                            runOnUiThread {
                                reveal.animate().alpha(0f).setDuration(200).withEndAction {
                                    reveal.visibility = View.GONE
                                }

                                result?.created_by?.let { user ->
                                    picture.loadImgCircle(user.thumbnail, R.drawable.default_user)
                                    sticker?.findViewById<ImageView>(R.id.profile_picture)?.loadImgCircle(user.photos?.firstOrNull(), 0)
                                    tv_name.text = user.username
                                }

                            }
                        }

                        override fun failed() {
                        }
                    })
                }
            }

            override fun onClickLeftBtn() {

            }
        })
    }

    /**
     * Renders the detached sticker to a PNG in app-private storage and returns the file; it
     * returns null only when no sticker view exists.
     */
    private fun createStickerFile(answer: String): File? {
        sticker?.let {
            it.findViewById<TextView>(R.id.answer).text = answer
            it.findViewById<TextView>(R.id.answer)?.textSize = getStickerTexSize(answer.length).toFloat()

            // UNSPECIFIED specs let the unattached view take its natural size, and layout must
            // follow before it can be drawn.
            it.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            it.layout(0, 0, it.measuredWidth, it.measuredHeight)

            var bmp = viewToBitmap(it)

            // A millisecond timestamp gives each render its own file name under
            // filesDir/yiim_images.
            val imagePath = File(filesDir.absolutePath + "/yiim_images/" + "stick_" + System.currentTimeMillis() + ".png")
            imagePath.parentFile.mkdirs()
            imagePath.createNewFile()


            try {
                val fos = FileOutputStream(imagePath)
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws.
            stickerUri = FileProvider.getUriForFile(this, "com.galdaza.yiim.fileprovider", imagePath)

            return imagePath
        }


        return null
    }

    /**
     * Shorter answers get larger text: 1–15 characters give 13, 16–30 give 12, 31–70 give 11,
     * 71–120 give 10, 121–200 give 9, and 0 or over 200 give 8.
     */
    private fun getStickerTexSize(length: Int): Int {
        return when {
            (1 <= length && 15 >= length) -> 13
            (16 <= length && 30 >= length) -> 12
            (31 <= length && 70 >= length) -> 11
            (71 <= length && 120 >= length) -> 10
            (121 <= length && 200 >= length) -> 9
            else -> 8
        }
    }

}

/*
 * Shows a bottom-sheet composer that sends either a private question to the user whose id arrives
 * in the intent (ASK) or a story posted under an interest (STORY). onCreate reads the intent and
 * Session, fills the header, builds the horizontal interest chips and wires the listeners. The
 * send button checks the text length and calls sendMessage or sendBucket, and their callbacks end
 * in terminate. terminate also handles back presses, the close button and drag-to-dismiss: it
 * slides the sheet down by its measured height, fades the overlay and then finishes. Two shared
 * fields drive the interest row: interestSelected holds the chosen interest and interestOpen says
 * whether the row shows every choice.
 */
package com.galdaza.yiim.activities

import android.graphics.Typeface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.widget.textChanges
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.InterestChoiceItem
import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.MessageBody
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.interfaces.Composer
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import timber.log.Timber

import kotlinx.android.synthetic.main.activity_message_composer.*

class MessageActivity : BaseActivity() {

    // Vertical drag offset, computed as start y minus current y. It is negative while the finger
    // moves down and is reused by the release check.
    private var deltaY = 0
    // True while the chip row shows every choice, so the next chip click picks one and collapses
    // the row. False while only the selected chip shows.
    private var interestOpen = false
    var interestSelected: String? = null
    // Height of the draggable sheet, read once after the first layout. It sets the dismiss
    // threshold, the overlay fade and how far the sheet slides on exit.
    var linHeight: Int = 0
    private var startY: Int = 0
    private var mId = ""
    var type = ""
    // Sent as is_anonymous for questions. applyAnonymous stores the inverse of the header toggle,
    // so a checked toggle means the sender is named.
    private var anonymous = true
    private val interestsAdapter = FastItemAdapter<IItem<*, *>>()
    var animationDuration: Long = 400L
    // Value returned from the touch listener; true keeps the touch stream on the sheet.
    private var handleEditTools = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the sheet slides up from the bottom while the previous screen
        // stays in place.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_composer)
        setUpStatusBar(base_layout, R.color.md_black_1000, false)
        // Lets the layout draw behind the status bar, matching the black bar set just above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        val typeface = Typeface.createFromAsset(assets, "fonts/Gotham Rounded Medium.otf")
        message_input.typeface = typeface

        mId = intent.getStringExtra("ID") ?: ""
        type = intent.getStringExtra("TYPE") ?: ""
        // The two feed names are not real interests, so nothing is preselected and the row starts
        // open with all chips visible.
        if (Session.currentInterest != "Abos" && Session.currentInterest != "Following") {
            interestSelected = Session.currentInterest
        } else {
            interestOpen = true
            interest_arrow.visibility = View.GONE
        }

        // A story always shows the author, so the anonymity toggle is hidden. A question starts
        // anonymous because applyAnonymous(false) sets anonymous to true.
        if (type == Composer.ASK || type == Composer.STORY) {
                if (type == Composer.STORY) {
                    anonymous_btn?.visibility = View.GONE
                    anonymous = false
                    Session.user?.let {
                        it.thumbnail?.let { thumbnail ->
                            picture.loadImgCircle(thumbnail, R.drawable.ic_anonymous)
                        }
                    }
                    tv_name.text = Session.user?.fullname
                    tv_age.visibility = View.VISIBLE
                    tv_age.text = getString(R.string.shared_with) + " " + Session.currentInterest
                    send_button.text = getString(R.string.PUBLISH)
                    getHint()

                } else {
                    applyAnonymous(false)
                }
        }

        // Only registers a layout listener; drag handling starts once the sheet has a measured
        // height.
        getHeight()
        initRecyclerView()

        // For these feed names the chip row and its arrow are hidden and no chips are built.
        if (interestSelected == "For you" || interestSelected == "Pour toi") {
            interests.visibility = View.GONE
            interest_arrow.visibility = View.GONE
        } else {
            initInterests()
        }
        initListeners()
    }

    override fun onBackPressed() {
        terminate()
    }

    // Picks a hint from the interest name in either French or English. The else branch also covers
    // a null selection and then replaces the header subtitle with a prompt to choose an interest.
    private fun getHint(){
        message_input.hint = when(interestSelected)
        {
            "Humour" -> getString(R.string.FUN_HINT)
            "Sports" -> getString(R.string.SPORT_HINT)
            "TV et films" -> getString(R.string.MOVIE_HINT)
            "TV and movies" -> getString(R.string.MOVIE_HINT)
            "Musique" -> getString(R.string.MUSIC_HINT)
            "Fun" -> getString(R.string.FUN_HINT)
            "Mode" -> getString(R.string.FASHION_HINT)
            "Music" -> getString(R.string.MUSIC_HINT)
            "Fashion" -> getString(R.string.FASHION_HINT)
            "Pour toi" -> getString(R.string.PLACEHOLDER_ASKIP)
            "For you" -> getString(R.string.PLACEHOLDER_ASKIP)
            else -> {
                tv_age.text = getString(R.string.select_interest)
                getString(R.string.PLACEHOLDER_ASKIP)
            }

        }
    }

    // Feed entries are skipped. With nothing selected every chip is visible; otherwise only the
    // matching chip shows, marked active.
    private fun initInterests() {
        Session.interests?.forEach { interest: String ->
            if (interest != "Pour toi" && interest != "For you" && interest != "Abos" && interest != "Following") {
                interestsAdapter.add(InterestChoiceItem {
                    this.interest = interest
                    this.active = interest == interestSelected
                    this.visible = interestSelected == null || interest == interestSelected
                    itemClick = {
                        clickInterest(it, false)
                    }
                })
            }
        }
        interestsAdapter.notifyAdapterDataSetChanged()
    }

    // Worked case: the row is open and Sports is clicked, so only Sports stays visible and active,
    // interestOpen flips to false and the arrow appears. Clicking again while the row is collapsed
    // makes every chip visible and flips interestOpen back to true. With forceVisibility true
    // every chip is shown and marked active. A null interest only refreshes visibility and leaves
    // the state unchanged.
    internal fun clickInterest(interest: String?, forceVisibility: Boolean) {
        interestsAdapter.adapterItems.forEach { item ->
            (item as InterestChoiceItem).let {
                if (!interestOpen) {
                    it.config.visible = true
                } else {
                    it.config.visible = (it.config.interest == interest) || forceVisibility
                    it.config.active = it.config.interest == interest || forceVisibility
                }
            }
        }

        if (interest != null) {
            // On the first choice of an interest, text that is already long enough gets the same
            // pulse to full alpha that the text watcher gives.
            if (interestSelected == null) {
                val text = message_input.text.toString()
                if (text.trim().length >= 3) {
                    send_button.animate().scaleXY(1.1F).setDuration(50L).withEndAction {
                        send_button.alpha = 1f
                        send_button.animate().scaleXY(1F).setDuration(50L)
                    }
                }
            }
            interestSelected = interest
            interestOpen = !interestOpen
            tv_age.text = getString(R.string.shared_with) + " " + interest
            getHint()
            if (!interestOpen) {
                interest_arrow.visibility = View.VISIBLE
            } else {
                interest_arrow.visibility = View.GONE
            }
        }
        interestsAdapter.notifyAdapterDataSetChanged()

    }

    private fun initRecyclerView() {
        interests.apply {
            hasFixedSize()
            // Horizontal scrolling is turned off, so the row relies on showing a single chip when
            // collapsed.
            layoutManager = object : LinearLayoutManager(this@MessageActivity, LinearLayoutManager.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
            adapter = interestsAdapter
            isNestedScrollingEnabled = true
            // Without an item animator, chip visibility changes apply at once.
            itemAnimator = null
        }
        InterestChoiceItem.bindClickEvents(interestsAdapter)
    }

    private fun initListeners() {
        btn_close?.setOnClickListener {
            runOnUiThread { terminate() }
        }

        // The length check runs only after the press-in and press-out animation ends. A visible
        // progress bar means a send is in flight, so further taps do nothing.
        send_button?.setOnClickListener {
            it.animate().scaleXY(0.90f).setDuration(50L).withEndAction {
                it.animate().scaleXY(1f).setDuration(50L).withEndAction {
                    if (progress.visibility == View.GONE) {
                        // Trimmed length must be at least 3, so "  ab " is rejected with a toast
                        // that depends on the type.
                        if (message_input.text.trim().length >= 3) {
                            closeKeyboard(base_layout)
                            content?.visibility = View.INVISIBLE
                            progress?.visibility = View.VISIBLE
                            if (type == Composer.ASK) {
                                sendMessage(message_input.text.toString())
                            } else if (type == Composer.STORY) {
                                sendBucket(message_input.text.toString())
                            }
                        } else {
                            if (type == Composer.ASK) {
                                Toast.makeText(this, getString(R.string.too_short_question), Toast.LENGTH_SHORT).show()
                            } else if (type == Composer.STORY) {
                                Toast.makeText(this, getString(R.string.too_short_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }

        user_header?.setOnClickListener {
            anonymous_btn.isChecked = !anonymous_btn.isChecked
            anonymous_btn.startAnimation(AnimationUtils.loadAnimation(anonymous_btn.context, R.anim.bounce))
            applyAnonymous(anonymous_btn.isChecked)
        }

        // Alpha 0.5 marks the button as dimmed below 3 characters. This counts the raw text,
        // including spaces, while the send check trims. Reaching 3 pulses it back to full alpha
        // for questions or whenever an interest is set.
        message_input.textChanges().subscribe {
            if (it.count() >= 3) {
                if (send_button.alpha == 0.5f) {
                    if (type == Composer.ASK || interestSelected == "For you" || interestSelected == "Pour toi" || interestSelected != null) {
                        send_button.animate().scaleXY(1.1F).setDuration(50L).withEndAction {
                            send_button.alpha = 1f
                            send_button.animate().scaleXY(1F).setDuration(50L)
                        }
                    }
                }
            } else {
                send_button.alpha = 0.5f
            }
        }
        // A tap on the collapsed row reopens it by re-clicking the current selection.
        interests.setOnClickListener {
            if (!interestOpen) {
                clickInterest(interestSelected, false)
            }
        }
    }

    private fun applyAnonymous(isChecked: Boolean) {
        anonymous = !isChecked
        if (isChecked) {
            Session.user?.let {
                it.thumbnail?.let { thumbnail ->
                    picture.loadImgCircle(thumbnail, R.drawable.ic_anonymous)
                }
            }
            Session.user?.fullname?.let {
                tv_name.text = it
            }
        } else {
            // A missing drawable throws here instead of leaving the avatar empty.
            picture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_anonymous)
                    ?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
            tv_name.text = getString(R.string.ANONYMOUS)
        }
    }

    internal fun sendBucket(message: String) {
        val body = BucketBody(text = message, interest = interestSelected)
        // The header map from ServiceGenerator goes with the request. Only a result of 0 shows the
        // success toast and publishes the body on RxBus for subscribers. Any other result closes
        // the sheet silently.
        ServiceGenerator.postBucket(ServiceGenerator.header, body, object : ServiceGenerator.Companion.RetrofitCallBack<Int?> {
            override fun succeed(result: Int?) {
                runOnUiThread {
                    if (result == 0) {
                        Toast.makeText(this@MessageActivity, getString(R.string.story_sent), Toast.LENGTH_SHORT).show()
                        RxBus.publish(body)
                        terminate()
                    } else {
                        terminate()
                    }
                }
            }

            override fun failed() {
                // A network failure goes to errorOccured with an empty message and does not hide
                // the progress bar here.
                errorOccured("")
            }
        })
    }

    internal fun sendMessage(message: String) {
        // mId is the recipient id from the intent extra, or an empty string when it was absent.
        ServiceGenerator.sendMessage(map = ServiceGenerator.header, messageBody = MessageBody(uid = mId, is_anonymous = anonymous, text = message), callback = object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
            override fun succeed(result: Any?) {
                runOnUiThread {
                    Toast.makeText(this@MessageActivity, getString(R.string.MSG_SENT), Toast.LENGTH_SHORT).show()
                    terminate()
                }
            }

            override fun failed() {
                errorOccured("")
            }
        })
    }

    private fun getHeight() = draggable.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            // Removing the listener first means the height is read and the drag listener is
            // attached only once, even though global layout fires repeatedly.
            draggable.viewTreeObserver.removeOnGlobalLayoutListener(this)
            linHeight = draggable.height
            listenForDrag()
        }

    })

    private fun listenForDrag() {
        draggable.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                Timber.d(event.action.toString())
                // ACTION_DOWN returns true so the view receives the following move and up events.
                when (event.action) {
                    (MotionEvent.ACTION_DOWN) -> {
                        Timber.d("ACTION_DOWN")
                        startY = event.y.toInt()
                        handleEditTools = true
                    }
                    (MotionEvent.ACTION_UP) -> {
                        Timber.d("ACTION_UP")
                        checkWhatShouldHappen()
                        handleEditTools = false
                    }
                    (MotionEvent.ACTION_MOVE) -> {
                        Timber.d("ACTION_MOVE")
                        performCalculations(event)

                        // A downward drag (negative deltaY) keeps consuming moves. An upward move
                        // of 5 pixels or more returns false.
                        handleEditTools = deltaY < 5
                    }
                    else -> {
                        handleEditTools = true
                    }
                }

                return handleEditTools

            }
        })
    }

    // Follows a downward drag with the sheet and fades the overlay accordingly
    private fun performCalculations(event: MotionEvent) {
        // Example: linHeight 1000, start y 200, current y 500 gives deltaY -300. The overlay alpha
        // becomes (1000 - 300) / 1000 = 0.7 and the sheet moves down 240 pixels, which is 80
        // percent of the drag. Upward drags are computed but move nothing.
        deltaY = (startY - event.y).toInt()
        val bluriness = (linHeight - if (deltaY < 0) deltaY * -1 else deltaY) / linHeight.toFloat()
        if (deltaY < 0) {
            draggable.translationY = -(deltaY * 0.80f)
            darkOverlay.alpha = bluriness

        }
    }

    // Dismisses when dragged down past a fifteenth of the height, otherwise snaps back
    private fun checkWhatShouldHappen() {
        // With linHeight 1000 the threshold is -(1000 / 15) = -66 in integer division, so a
        // release at deltaY -100 closes the sheet.
        if (deltaY < -(linHeight / 15)) {
            terminate()
        } else {
            draggable.animate().translationY(0f).setDuration(animationDuration).withLayer()
            darkOverlay.animate().alpha(1.0f).setDuration(animationDuration).withLayer()

        }
    }

    internal fun terminate() {
        // Posted to the UI thread so it can be called from any thread. finish and the fade-out
        // transition run only after the overlay fade ends, so the slide-down is seen first.
        runOnUiThread {
            closeKeyboard(base_layout)
            draggable.animate().translationY(linHeight.toFloat()).setDuration(animationDuration).withLayer()
            darkOverlay.animate().alpha(0.0f).setDuration(animationDuration).withEndAction {
                finish()
                overridePendingTransition(R.anim.stay, R.anim.fade_out)
            }
        }
    }
}

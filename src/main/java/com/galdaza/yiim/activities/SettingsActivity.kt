/*
 * Lets a signed-in user edit their profile and account settings on one screen. onCreate fills the
 * form from Session.user, and edits go through patchUser, which always attaches the current photo
 * list and, once slot 0 has a new photo, the new thumbnail URL; on a 200 reply it replaces
 * Session.user. A photo goes through a crop activity, and onActivityResult records the file.
 * compressPhoto then names the remote path, asks the server for a signed URL, shrinks the image to
 * at most 1000 px and 500000 bytes, and PUTs the JPEG on a background thread. Purchases observed
 * from onStart are consumed and then credited through patchUser. photoIndex, newPhotos and
 * saveClickable are shared by these paths, so photoIndex must be set before the cropper opens.
 */
package com.galdaza.yiim.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.gen.rxbilling.client.RxBilling
import com.gen.rxbilling.lifecycle.Connectable
import com.gen.rxbilling.lifecycle.arch.BillingConnectionManager
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.galdaza.yiim.R
import com.galdaza.yiim.model.Token
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.loadBitmapCircle
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import io.reactivex.disposables.CompositeDisposable

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.activity_settings.*

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import retrofit2.Response

class SettingsActivity : BaseActivity() {

    /**
     * True only between onStart and onStop. patchUser's success handler checks it before showing
     * toasts or leaving the screen, so a reply that arrives after the screen stops is stored but
     * not shown.
     */
    private var active = false

    /**
     * Cropped image file from the last successful crop; compressPhoto decodes it for both the full
     * photo and the thumbnail.
     */
    private var mPhoto: File? = null
    /**
     * Slot 0 to 2 the user last tapped. It is set before the cropper opens and read when the
     * result returns, so it decides which image view, newPhotos entry and remote file name the
     * upload uses.
     */
    internal var photoIndex = 0
    /**
     * Remote path prefix built in onCreate from the user id and a millisecond timestamp;
     * compressPhoto appends the slot index and ".jpeg".
     */
    private var photoUrl: String? = null
    private var thumbUrl: String? = null
    /**
     * Full thumbnail URL, set only when slot 0 gets a new photo; patchUser sends it as the
     * thumbnail while it is non-null.
     */
    private var thumb: String? = null

    private lateinit var rxBilling: RxBilling
    private lateinit var rxBillingFlow: com.gen.rxbilling.flow.RxBillingFlow

    /**
     * Request codes for the region and bio pickers, matched in onActivityResult.
     */
    private var REGION_CODE = 42
    private var BIO_CODE = 43

    /**
     * Cleared while a save, logout or delete request is in flight, so the save button ignores
     * repeated taps. resetSaveButton and the failure handlers set it back.
     */
    internal var saveClickable = true
    /**
     * Three-slot working copy of the photo URLs, where an empty string marks an empty slot. Edits
     * here reach the server only on the next patchUser call.
     */
    private var newPhotos = ArrayList<String>()
    /**
     * Picker labels. The picker value is an index into this array, and onCreate maps a stored age
     * back to the same index.
     */
    private val ageValues = arrayOf("-15", "15-18", "18-25", "+25")

    /**
     * Holds the billing subscriptions started in onStart; onStop disposes all of them.
     */
    internal val disposable = CompositeDisposable()

    /// ***** LIFECYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate to set the entrance slide; onBackPressed sets the matching
        // exit slide.
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setUpStatusBar(base_layout, R.color.transparent, true)

        tv_title?.visibility = View.GONE
        button_left.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down)
                ?: throw KauException("Drawable with id ${R.drawable.ic_arrow_down} not found"))
        button_left?.visibility = View.VISIBLE
        button_left?.setOnClickListener { runOnUiThread { onBackPressed() } }
        save_button?.visibility = View.VISIBLE

        val typeFace = Typeface.createFromAsset(assets, "fonts/Gotham Rounded Book.otf")
        et_username.typeface = typeFace
        et_fullname.typeface = typeFace

        setUpAgePicker()
        setUpClickListeners()

        // Nothing below runs without a session user, so in that case photoUrl and thumbUrl stay
        // null.
        Session.user?.let { user ->
            user.photos?.let { photos ->
                if (photos.isNotEmpty()) {
                    iv_photo.loadImgCircle(photos[0], 0)
                }
                if (photos.size > 1 && photos[1].isNotEmpty()) {
                    iv_photo_2.loadImgCircle(photos[1], 0)
                    btn_action_2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_remove)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_pic_remove} not found"))
                }
                if (photos.size > 2 && photos[2].isNotEmpty()) {
                    iv_photo_3.loadImgCircle(photos[2], 0)
                    btn_action_3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_remove)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_pic_remove} not found"))
                }

                // Keep a copy
                for (str in photos) {
                    newPhotos.add(str)
                }
                // Padding to three entries keeps indexes 1 and 2 writable by compressPhoto and
                // clickPhotoButton when the user has fewer photos; for example, ["a"] becomes
                // ["a", "", ""].
                while (newPhotos.size < 3) {
                    newPhotos.add("")
                }
            }

            et_fullname.setText(user.fullname)
            et_username.setText(user.username)
            sw_bisounours.isChecked = user.is_bisounours
            sw_private.isChecked = user.is_private
            tv_bio.text = user.bio ?: ""
            tv_region.text = user.region ?: ""
            et_godfather.text = "${user.filleuls}"

            user.age?.let {
                // A value outside the four labels leaves the picker at its default.
                when (it) {
                    "-15" -> number_picker.value = 0
                    "15-18" -> number_picker.value = 1
                    "18-25" -> number_picker.value = 2
                    "+25" -> number_picker.value = 3
                }
            }

            // Both paths share one timestamp, so a user with id 42 at 5000 ms gets the photo
            // prefix users/42_5000_ and the thumbnail path users/thumbs/42_5000.jpeg.
            val currentSeconds = System.currentTimeMillis()
            photoUrl = "users/${user._id}_${currentSeconds}_"
            thumbUrl = "users/thumbs/${user._id}_$currentSeconds.jpeg"
        }

        // OverScroll decoration
        OverScrollDecoratorHelper.setUpOverScroll(scrollView)

        // Billings
        rxBilling = com.gen.rxbilling.client.RxBillingImpl(com.gen.rxbilling.connection.BillingClientFactory(applicationContext))
        rxBillingFlow = com.gen.rxbilling.flow.RxBillingFlow(applicationContext, com.gen.rxbilling.connection.BillingServiceFactory(this))
        // Registering both billing clients as lifecycle observers lets BillingConnectionManager
        // connect and disconnect them along with the activity.
        lifecycle.addObserver(BillingConnectionManager(rxBilling as Connectable<*>))
        lifecycle.addObserver(BillingConnectionManager(rxBillingFlow as Connectable<*>))
    }

    override fun onStart() {
        super.onStart()
        active = true

        // Each purchase in an update is consumed first, and the pack is credited only after the
        // consume succeeds. Errors from either step are ignored.
        val d = rxBilling.observeUpdates().subscribe({ updates ->
            for (purchase in updates.purchases) {
                val id = purchase.sku
                // The pack size comes from the SKU text, checked in order: "coins_15" gives 15,
                // "coins_10" gives 10, and an SKU with neither gives 5.
                val pack = when {
                    id.contains("10") -> 10
                    id.contains("15") -> 15
                    else -> 5
                }

                disposable.add(rxBilling.consumeProduct(purchase.purchaseToken).subscribe({
                    Answers.getInstance().logCustom(CustomEvent("[REVEAL] Buy Coins").putCustomAttribute("Type", "SettingsVC").putCustomAttribute("Pack", pack))
                    // A non-null reveal_count makes patchUser show the coins toast instead of the
                    // save toast, and finishActivity false keeps the screen open.
                    patchUser(UserInfo(reveal_count = pack, purchase = purchase.orderId), false)
                }, { }))
            }
        }, { })

        disposable.add(d)
    }

    override fun onStop() {
        // Disposing here ends billing observation whenever the screen is not visible.
        disposable.dispose()
        super.onStop()
        active = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                if (resultUri != null) {
                    Answers.getInstance().logCustom(CustomEvent("Update profile photo"))
                    // The file is kept in mPhoto because compressPhoto reads it again to build the
                    // upload.
                    mPhoto = File(resultUri.path)
                    when (photoIndex) {
                        0 -> iv_photo.loadBitmapCircle(BitmapFactory.decodeFile(resultUri.path))
                        1 -> {
                            iv_photo_2.loadBitmapCircle(BitmapFactory.decodeFile(resultUri.path))
                            btn_action_2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_remove)
                                    ?: throw KauException("Drawable with id ${R.drawable.ic_pic_remove} not found"))
                        }
                        2 -> {
                            iv_photo_3.loadBitmapCircle(BitmapFactory.decodeFile(resultUri.path))
                            btn_action_3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_remove)
                                    ?: throw KauException("Drawable with id ${R.drawable.ic_pic_remove} not found"))
                        }
                    }
                    // Slot 0 starts two uploads from mPhoto, the full photo and then a 100x100
                    // thumbnail; other slots upload only the full photo. The new URL is written
                    // into newPhotos at once, but the server keeps the old list until patchUser
                    // next runs.
                    Session.user?._id?.let {
                        compressPhoto(false)
                        if (photoIndex == 0) {
                            compressPhoto(true)
                        }
                    }
                }
            }
        }
        else if (requestCode == REGION_CODE) {
            // Region and bio are saved immediately with finishActivity false, so the screen stays
            // open. A picker that returns no extra changes nothing.
            data?.getStringExtra("REGION")?.let {
                tv_region.text = it
                tv_region.visibility = View.VISIBLE
                patchUser(UserInfo(region = it), false)
            }
        }
        else if (requestCode == BIO_CODE) {
            data?.getStringExtra("BIO")?.let {
                tv_bio.text = it
                tv_bio.visibility = View.VISIBLE
                patchUser(UserInfo(bio = it), false)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit slide mirrors the entrance set in onCreate.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom)
    }

    override fun onResume() {
        super.onResume()
        // Hides any keyboard left open on return from a picker or the cropper.
        closeKeyboard(base_layout)
    }

    /// ***** SET UP
    private fun setUpAgePicker() {
        number_picker.minValue = 0
        // The range 0..3 matches the four labels.
        number_picker.maxValue = ageValues.size - 1
        number_picker.displayedValues = ageValues
    }

    private fun setUpClickListeners() {
        // photoIndex is set before clickPhoto so that the cropper result lands in the tapped slot.
        // Slot 0 has no remove button, so its photo can only be replaced.
        iv_photo?.setOnClickListener { view -> photoIndex = 0 ; clickPhoto(view) }
        iv_photo_2?.setOnClickListener { view -> photoIndex = 1 ; clickPhoto(view) }
        iv_photo_3?.setOnClickListener { view -> photoIndex = 2 ; clickPhoto(view) }
        btn_action_2.setOnClickListener { view -> clickPhotoButton(view, 1) }
        btn_action_3.setOnClickListener { view -> clickPhotoButton(view, 2) }

        save_button?.setOnClickListener {
            save_button.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce_small))
            // The fullname must be non-empty and the username at least four characters. A failed
            // check shows a toast and sends nothing, yet the analytics event below is logged on
            // every accepted tap.
            if (saveClickable) {
                if (et_fullname.text.toString().length > 0) {
                    if (et_username.text.toString().length > 3) {
                        // finishActivity true shows the spinner, blocks further saves and closes
                        // the screen on success.
                        patchUser(UserInfo(username = et_username.text.toString(), fullname = et_fullname.text.toString(), age = ageValues[number_picker.value], is_bisounours = sw_bisounours.isChecked, is_private = sw_private.isChecked), true)
                    } else Toast.makeText(this, getString(R.string.too_short_username), Toast.LENGTH_SHORT).show()
                } else Toast.makeText(this, getString(R.string.too_short_fullname), Toast.LENGTH_SHORT).show()
                Answers.getInstance().logCustom(CustomEvent("Save profile edition"))
            }
        }

        insta?.setOnClickListener {
            val uri = Uri.parse("instagram://user?username=${getString(R.string.INSTA_APP)}")
            var likeIng = Intent(Intent.ACTION_VIEW, uri)

            // Opens the account in its app when one can handle the link, and otherwise in the
            // browser.
            if (likeIng.resolveActivity(packageManager) != null) startActivity(likeIng)
            else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/${getString(R.string.INSTA_APP)}/")))
            Answers.getInstance().logCustom(CustomEvent("[Settings] Open Instagram"))
        }

        snap?.setOnClickListener {
            val uri = Uri.parse("snapchat://add/sample_account")
            var likeIng = Intent(Intent.ACTION_VIEW, uri)

            if (likeIng.resolveActivity(packageManager) != null) startActivity(likeIng)
            else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.snapchat.com/add/sample_account")))
            Answers.getInstance().logCustom(CustomEvent("[Settings] Open Snapchat"))
        }

        contact_us?.setOnClickListener {
            // SENDTO with mailto: data limits the chooser to mail apps; the body carries the
            // current username.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.putExtra(Intent.EXTRA_SUBJECT, "[ANDROID] From App")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@support.example"))
            intent.putExtra(Intent.EXTRA_TEXT, "Hi ! @${Session.user?.username}")

            intent.data = Uri.parse("mailto:")
            val share = Intent.createChooser(intent, null)
            startActivity(share)
            Answers.getInstance().logCustom(CustomEvent("[Settings] Open contact"))
        }

        terms?.setOnClickListener {
            // A failure to open the browser is printed rather than thrown.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/read/terms")))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        bio.setOnClickListener {
            val intent = Intent(this@SettingsActivity, PersonalBioActivity::class.java)
            startActivityForResult(intent, BIO_CODE)
        }

        rate_us?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galdaza.yiim"))
            // NEW_TASK is needed because the intent starts from the application context, not from
            // this activity. The rated flag is set as soon as the store opens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            applicationContext.startActivity(intent)
            Session.isAppRated = true
        }

        et_fullname.setOnTouchListener { view, motionEvent ->
            et_fullname.isCursorVisible = true
            et_fullname.requestFocus()
            // Returning false lets the field handle the touch as usual after it shows the cursor.
            false
         }

        blocked_users.setOnClickListener {
            ActivityUtils.openUserListActivity(this, "", "Blocked")
        }

        notifications.setOnClickListener {
            ActivityUtils.openNotifsActivity(this)
        }

        delete.setOnClickListener {
            // In this dialog the left button confirms the deletion.
            CustomDialog().show(this, getString(R.string.DELETE_ACCOUNT), null, R.string.LOGOUT_YES, R.string.LOGOUT_NO, R.color.yiim_red, R.color.yiim_blue, object: CustomDialog.ButtonListener {
                override fun onClickLeftBtn() {
                    progress?.visibility = View.VISIBLE
                    content?.visibility = View.GONE
                    saveClickable = false

                    // On success the session is cleared and a null Token is published on RxBus. On
                    // failure the form comes back and saves are allowed again.
                    ServiceGenerator.deleteAccount(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
                        override fun succeed(any: Any?) {
                            // Broadcast a sign out token
                            Session.signOut()
                            RxBus.publish(Token(null))
                        }

                        override fun failed() {
                            errorOccured("")
                            runOnUiThread {
                                progress?.visibility = View.GONE
                                content?.visibility = View.VISIBLE
                                saveClickable = true
                            }
                        }
                    })
                }

                override fun onClickRightBtn() {}
            })
         }

        logout.setOnClickListener {
            // Here the buttons are swapped, and the right button confirms the logout.
            CustomDialog().show(this, getString(R.string.LOGOUT_DESC), null, R.string.LOGOUT_NO, R.string.LOGOUT_YES, R.color.md_grey_600, R.color.md_green_600, object: CustomDialog.ButtonListener {
                override fun onClickLeftBtn() {}

                override fun onClickRightBtn() {
                    progress?.visibility = View.VISIBLE
                    content?.visibility = View.GONE
                    saveClickable = false

                    ServiceGenerator.logout(ServiceGenerator.header, object: ServiceGenerator.Companion.RetrofitCallBack<Any?> {
                        override fun succeed(any: Any?) {
                            // Broadcast a sign out token
                            Session.signOut()
                            RxBus.publish(Token(null))
                        }

                        override fun failed() {
                            errorOccured("")
                            runOnUiThread {
                                progress?.visibility = View.GONE
                                content?.visibility = View.VISIBLE
                                saveClickable = true
                            }
                        }
                    })
                }
            })
        }

        region.setOnClickListener {
            val intent = Intent(this@SettingsActivity, LocaleActivity::class.java)
            startActivityForResult(intent, REGION_CODE)
        }

        sw_soumsoum.isChecked = Session.isDarkMode
        // The choice is stored in Session and applied app-wide through AppCompatDelegate, which
        // can recreate the visible activities.
        sw_soumsoum.setOnCheckedChangeListener { _, isChecked ->
            Session.isDarkMode = isChecked
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    ///// ***** ON CLICK / ANIMATE
    private fun clickPhoto(v: View) {
        // Scales the view down and back up in two 50 ms steps, and opens the cropper only when the
        // bounce ends.
        v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            v.animate().scaleXY(1f).setDuration(50).withEndAction {
                openPhotoChooser()
            }
        }
    }

    private fun clickPhotoButton(v: View, index: Int) {
        v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
            v.animate().scaleXY(1f).setDuration(50).withEndAction {
                photoIndex = index

                // A filled slot is cleared locally and its view reset to the placeholder, while an
                // empty slot opens the cropper instead. The removal reaches the server on the next
                // patchUser.
                if (newPhotos.size > index && newPhotos[index] != "") {
                    newPhotos[photoIndex] = ""

                    if (index == 1) {
                        iv_photo_2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_placeholder)
                                ?: throw KauException("Drawable with id ${R.drawable.ic_pic_placeholder} not found"))
                        btn_action_2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_add)
                                ?: throw KauException("Drawable with id ${R.drawable.ic_pic_add} not found"))
                    } else if (index == 2) {
                        iv_photo_3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_placeholder)
                                ?: throw KauException("Drawable with id ${R.drawable.ic_pic_placeholder} not found"))
                        btn_action_3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pic_add)
                                ?: throw KauException("Drawable with id ${R.drawable.ic_pic_add} not found"))
                    }

                } else {
                    openPhotoChooser()
                }
            }
        }
    }

    /// ***** PATCH USER INFO
    internal fun patchUser(user: UserInfo, finishActivity: Boolean) {
        // Only a full save hides the form and blocks the save button; region, bio and coin patches
        // run without it.
        if (finishActivity) {
            progress?.visibility = View.VISIBLE
            content?.visibility = View.GONE
            saveClickable = false
        }

        // Also save photos
        val nonEmptyPhotos = ArrayList<String>()
        for (url in newPhotos) nonEmptyPhotos.add(url)
        val iterator = nonEmptyPhotos.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() == "") iterator.remove()
        }

        user.photos = nonEmptyPhotos
        thumb?.let { user.thumbnail = it }

        ServiceGenerator.patchMe(ServiceGenerator.header, user, object : ServiceGenerator.Companion.RetrofitCallBack<Response<User>?> {
            override fun succeed(userResp: Response<User>?) {
                // A 200 reply replaces the session user, and a 409 reports a username already in
                // use. Any other code, or a network failure, shows a generic error, and every
                // non-200 path calls resetSaveButton.
                when (userResp?.code()) {
                    200 -> userResp?.body()?.let {
                        Session.user = it
                        runOnUiThread {
                            if (active) {
                                // A coin purchase is recognised by reveal_count being set; its
                                // toast shows the new balance taken from the reply.
                                if (user.reveal_count == null) {
                                    Toast.makeText(this@SettingsActivity, getString(R.string.MODIF_OK), Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@SettingsActivity, String.format(getString(R.string.coins_reloaded), it.reveal_count), Toast.LENGTH_LONG).show()
                                }
                                // Only a full save closes the screen, and only while the screen is
                                // still active.
                                if (finishActivity) onBackPressed()
                            }
                        }
                    }
                    409 -> {
                        runOnUiThread { Toast.makeText(this@SettingsActivity, getString(R.string.ALREADYUSED_TITLE), Toast.LENGTH_SHORT).show() }
                        resetSaveButton()
                    }
                    else -> {
                        errorOccured("")
                        resetSaveButton()
                    }
                }
            }

            override fun failed() {
                errorOccured("")
                resetSaveButton()
            }
        })
    }

    internal fun openPhotoChooser() {
        // Square crop with guides. The result returns to onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .start(this)
    }

    /**
     * Can be called from a network callback. The flag changes at once, and the views change on the
     * UI thread.
     */
    internal fun resetSaveButton() {
        saveClickable = true

        runOnUiThread {
            progress?.visibility = View.GONE
            content?.visibility = View.VISIBLE
        }
    }

    /** ***** WEB SERVICE FILE UPLOAD */
    private fun compressPhoto(sendThumb: Boolean) {
        // The URL recorded in newPhotos is the base URL plus the same path later passed to
        // getSignedUrl. With prefix users/42_5000_ and slot 1, that path is users/42_5000_1.jpeg.
        this.newPhotos[photoIndex] = getString(R.string.images_base_url) + "${photoUrl!!}$photoIndex.jpeg"
        if (photoIndex == 0) thumb = getString(R.string.images_base_url) + thumbUrl

        mPhoto?.let {
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = BitmapFactory.decodeFile(it.absolutePath, options)
            // The thumbnail is scaled to exactly 100x100 without filtering. The crop is square, so
            // the aspect ratio holds.
            if (sendThumb) getSignedUrl(this.thumbUrl!!, Bitmap.createScaledBitmap(bitmap, 100, 100, false))
            else getSignedUrl("${photoUrl!!}$photoIndex.jpeg", bitmap)
        }
    }

    /**
     * Asks the server for an upload URL for path. On success the bitmap is compressed and
     * recycled, and its bytes are sent with a PUT; on failure an error is shown and nothing is
     * uploaded.
     */
    private fun getSignedUrl(path: String, photo: Bitmap) {
        ServiceGenerator.getSignedUrl(ServiceGenerator.header, path, object: ServiceGenerator.Companion.RetrofitCallBack<String?> {
            override fun succeed(string: String?) {
                string?.let {
                    // Limits are 500000 bytes and 1000 px on the longest side.
                    val photoData = getCompressedBitmapData(photo, 500000, 1000)
                    photo.recycle()
                    // The PUT is network I/O, which Android refuses on the main thread
                    AsyncTask.execute { sendFileToServer(it, photoData) }
                }
            }

            override fun failed() {
                errorOccured("")
            }
        })
    }

    private fun sendFileToServer(url: String, photo: ByteArray) {
        try {
            // Reading responseCode makes the connection send the body and wait for the reply. The
            // code itself is ignored, and any exception is only printed.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.requestMethod = "PUT"
            connection.setRequestProperty("Content-type", "image/jpeg")
            val outStream = DataOutputStream(connection.outputStream)
            outStream.write(photo)
            outStream.close()
            connection.responseCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A 4000x3000 bitmap with a 1000 px limit is first scaled to 1000x750. If its JPEG is still
     * over maxFileSize, the longest side drops by a tenth on each pass (1000, then 900 at 900x675,
     * then 810) until the bytes fit.
     */
    fun getCompressedBitmapData(bitmap: Bitmap, maxFileSize: Int, maxDimensions: Int): ByteArray {
        var mBitmap = bitmap

        if (mBitmap.width > maxDimensions || mBitmap.height > maxDimensions)
            mBitmap = mBitmap.getResizedBitmap(maxDimensions)

        var byteArray = mBitmap.getByteArray()

        while (byteArray.size > maxFileSize) {
            // This uses integer maths, so 1000 * 9 / 10 is 900.
            mBitmap = mBitmap.getResizedBitmap(maxOf(mBitmap.width, mBitmap.height) * 9 / 10)
            byteArray = mBitmap.getByteArray()
        }

        return byteArray
    }

    private fun Bitmap.getResizedBitmap(maxSize: Int): Bitmap {
        val ratio = width.toFloat() / height.toFloat()
        // A landscape bitmap gets its width fixed at maxSize, and a portrait or square one gets
        // its height fixed. A 3000x4000 bitmap with maxSize 1000 has ratio 0.75 and becomes
        // 750x1000.
        val dimensions = if(ratio > 1) Pair(maxSize, (maxSize / ratio).toInt()) else Pair((maxSize * ratio).toInt(), maxSize)
        return Bitmap.createScaledBitmap(this, dimensions.first, dimensions.second, true)
    }

    private fun Bitmap.getByteArray(): ByteArray {
        val stream = ByteArrayOutputStream()
        // Encodes as JPEG at quality 80; each loop pass in getCompressedBitmapData re-encodes at
        // this quality.
        compress(Bitmap.CompressFormat.JPEG, 80, stream)
        return stream.toByteArray()
    }
}

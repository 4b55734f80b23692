/*
 * Drives a step-by-step sign-up flow. The Next button and callbacks from the page fragments move
 * currentPage forward, and showPage stacks the fragment for each step on the previous one. Each
 * data step fills the shared userInfo and sends it through login, whose successful PATCH stores
 * the returned user in Session and usually advances the page. A cropped profile photo is uploaded
 * twice to signed URLs, once full size and once as a 100x100 thumbnail, and the uploaded counter
 * tells when both are done so their URLs can go into userInfo. launchApp ends the flow by opening
 * MainActivity.
 */
package com.galdaza.yiim.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.amplitude.api.Amplitude
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.galdaza.yiim.R
import com.galdaza.yiim.fragments.OnBoardingAgeFragment
import com.galdaza.yiim.fragments.OnBoardingGodFatherFragment
import com.galdaza.yiim.fragments.OnBoardingLetsGoFragment
import com.galdaza.yiim.fragments.OnBoardingShowFriendsFragment
import com.galdaza.yiim.fragments.OnBoardingUsernameFragment
import com.galdaza.yiim.fragments.ShowFriendsFragment
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.loadBitmapCircle
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener
import com.galdaza.yiim.utils.prefs.Session

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

import org.json.JSONObject

import retrofit2.Response

class OnBoardingActivity : BaseActivity(), OnBoardingListener {

    private var mPhoto: Bitmap? = null
    /**
     * Index of the page on screen; only nextPage changes it, by one each time, so pages appear in
     * the order of the constants below.
     */
    private var currentPage = 0
    private val PAGE_USERNAME = 0
    private val PAGE_AGE = 1
    private val PAGE_SHOW_FRIENDS = 2
    private val PAGE_LIST_FRIENDS = 3
    private val PAGE_GOD_FATHER = 4
    private val PAGE_LETS_GO = 5

    /**
     * Storage paths for the photo and its thumbnail, set in onCreate; compressPhoto force-unwraps
     * them, so they must be set before any crop result arrives.
     */
    private var thumbUrl: String? = null
    private var photoUrl: String? = null
    /**
     * Number of uploads of the current photo that got HTTP 200: each crop resets it to 0, and 2
     * means both photo and thumbnail are stored.
     */
    private var uploaded = 0
    /**
     * Profile fields gathered over the steps and sent whole by every login call, so later steps
     * resend earlier answers too.
     */
    private var userInfo = UserInfo(null, null, null, null, null, "-15", false, null, false, null, null,
            null, null, false, null, null, null, null, null, null, null)
    /**
     * These fragments live for the whole flow because the Next handler reads their input; the
     * friends pages are built fresh in showPage.
     */
    private val usernameFragment = OnBoardingUsernameFragment.newInstance(this)
    private val ageFragment = OnBoardingAgeFragment.newInstance(this)
    private val godFatherFragment = OnBoardingGodFatherFragment.newInstance(this)
    private val letsGoFragment = OnBoardingLetsGoFragment.newInstance(this)
    /**
     * Once an age is accepted, a finished photo upload saves itself with its own login call.
     */
    private var ageSet = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        setUpStatusBar(findViewById(R.id.main_container), R.color.transparent, true)
        showPage(PAGE_USERNAME)

        findViewById<ImageView>(R.id.photo).animate().alpha(1f).scaleXY(1f).setDuration(500).withEndAction {
            findViewById<ImageView>(R.id.photo).apply { alpha = 1f; scaleX = 1f; scaleY = 1f }
        }

        // Next handles only the username, age and god-father pages; other pages move on through
        // listener calls from their fragments. A null from a fragment getter leaves the page
        // unchanged.
        findViewById<FrameLayout>(R.id.next)?.setOnClickListener {
            findViewById<CustomTextView>(R.id.next_text).startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.bounce_small))
            when (currentPage) {
                PAGE_USERNAME -> usernameFragment.getUsername()?.let {
                    validateUsername(it)
                }
                PAGE_AGE -> {
                    ageFragment.getAge()?.let {
                        userInfo.age = it
                        ageSet = true
                        // done = true hides Next once the PATCH succeeds, and the default next =
                        // true moves on to the show-friends page.
                        login(true)

                        Amplitude.getInstance().setUserProperties(JSONObject().put("age", it))
                    }
                }
                PAGE_GOD_FATHER -> {
                    godFatherFragment.getGodFatherUsername()?.let {
                        userInfo.parrain = it
                        login(true)
                    }
                }
            }
        }

        findViewById<ImageView>(R.id.photo)?.setOnClickListener {
            it.animate().scaleXY(0.9f).setDuration(75).withEndAction {
                it.animate().scaleXY(1f).setDuration(75).withEndAction {
                    openPhotoChooser()
                }
            }


        }


        // One timestamp for both paths keeps photo and thumbnail names paired; with no session
        // user the id part becomes the text null.
        val time = System.currentTimeMillis()
        this.photoUrl = "users/" + Session.user?._id + "_" + time + ".jpeg"
        this.thumbUrl = "users/thumbs/" + Session.user?._id + "_" + time + ".jpeg"
        // The cast needs the container background to be an AnimationDrawable, otherwise it throws.
        val background = findViewById<FrameLayout>(R.id.main_container)
                .background as AnimationDrawable
        background.setEnterFadeDuration(2000)
        background.setExitFadeDuration(4000)
        background.start()

        Amplitude.getInstance().setUserProperties(JSONObject("{ \"is_returning\" : \"false\", \"did_share\" : \"false\", \"accept_contact\" : \"false\", \"has_school\" : \"false\", \"age\" : \"-1\", \"has_picture\" : \"false\", \"nb_friends_at_onboarding\" : \"-1\", \"accept_contact\" : \"false\"}"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the cropper's request code is handled; a cancelled crop leaves the previous photo
        // and counter untouched.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                result.getUri()?.let {
                    Answers.getInstance().logCustom(CustomEvent("Update profile photo"))
                    mPhoto = BitmapFactory.decodeFile(it.path);
                    findViewById<ImageView>(R.id.photo).loadBitmapCircle(mPhoto)
                    // Resetting before starting both uploads lets sendFileToServer recognise the
                    // second success for this photo.
                    uploaded = 0
                    compressPhoto(false)
                    compressPhoto(true)
                }

            }
        }
    }

    /**
     * Maps a page index to its fragment, with an empty Fragment past PAGE_LETS_GO. Entering the
     * age page hides the photo view, so the photo can only be picked on the first page.
     */
    private fun showPage(page: Int) {
        val fragment = when (page) {
            PAGE_USERNAME -> usernameFragment
            PAGE_AGE -> {
                destroyFragment(usernameFragment)
                findViewById<ImageView>(R.id.photo).animate().alpha(0f).scaleXY(0.2f).setDuration(500).withEndAction {
                    findViewById<ImageView>(R.id.photo).visibility = View.GONE
                }
                ageFragment
            }
            PAGE_SHOW_FRIENDS -> {
                destroyFragment(ageFragment)
                OnBoardingShowFriendsFragment.newInstance(this)
            }
            PAGE_LIST_FRIENDS -> {
                ShowFriendsFragment.newInstance(this)
            }
            PAGE_GOD_FATHER -> {
                godFatherFragment
            }
            PAGE_LETS_GO -> {
                letsGoFragment
            }
            else -> {
                Fragment()
            }
        }
        addFragment(fragment)
    }

    /**
     * Uses add rather than replace, so earlier pages stay in the container beneath the new one;
     * runOnUiThread lets nextPage be reached from a request callback.
     */
    private fun addFragment(fragment: Fragment?) {
        fragment?.let {

            this.runOnUiThread {
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.onboarding_in, R.anim.onboarding_out)
                        .add(R.id.onboarding_container, fragment)
                        .commit()
            }
        }
    }

    /**
     * PATCHes userInfo as the current user. On success done = true hides Next, while done = false
     * asks the server to push to contacts; next decides whether to advance. A reply with no body
     * shows the already-used message and stays on the page, and a failed request goes to
     * errorOccured.
     */
    private fun login(done: Boolean, next: Boolean = true) {
        // Placeholder avatar when no photo has been chosen
        if ((mPhoto == null || (mPhoto != null && uploaded == 2)) && uploaded == 0) {
            val photo = Random().nextInt(11) + 1
            userInfo.photo = "https://static.example/ph/$photo.png"
            userInfo.photos = arrayListOf()
            userInfo.photos?.add("https://static.example/ph/$photo.png")
            userInfo.thumbnail = "https://static.example/ph/$photo.png"
        }

        // Every login call sets the profile public again.
        userInfo.is_private = false

        ServiceGenerator.patchMe(ServiceGenerator.header, userInfo, object : ServiceGenerator.Companion.RetrofitCallBack<Response<User>?> {
            override fun succeed(user: Response<User>?) {
                if (user?.body() != null) {


                    Session.setOnboardingPass(true)
                    Session.signIn(user.body())
                    if (done)
                        this@OnBoardingActivity.runOnUiThread {
                            findViewById<FrameLayout>(R.id.next).visibility = View.GONE
                        }
                    else
                        ServiceGenerator.sendPushToContacts(ServiceGenerator.header, null)
                    if (next) nextPage()
                } else {
                    this@OnBoardingActivity.runOnUiThread { Toast.makeText(this@OnBoardingActivity, getString(R.string.ALREADYUSED_TITLE), Toast.LENGTH_SHORT).show() }
                }

            }

            override fun failed() {
                errorOccured("")
            }

        })

    }

    /**
     * Pre-increment: from PAGE_AGE (1) this shows page 2, PAGE_SHOW_FRIENDS.
     */
    override fun nextPage() {
        this.showPage(++this.currentPage)
    }

    /**
     * finish removes onboarding from the back stack, so Back from the main screen does not return
     * here.
     */
    override fun launchApp() {
        this@OnBoardingActivity.runOnUiThread {

            Amplitude.getInstance().logEvent("[OB] Finished OB")
            Intent(this@OnBoardingActivity, MainActivity::class.java).apply {
                flags = 0
                startActivity(this)
            }
            finish()
        }
    }

    // Occasionally follows the followers of the given users
    fun randomListUser(listUser: ArrayList<String>) {

        try {
            // nextInt(10) equals 5 for one draw in ten; otherwise no request is made.
            if (Random().nextInt(10) != 5) {
                return
            }

            // One followers request per given id, each followed by a group follow of that user's
            // follower ids; results and failures are ignored.
            listUser.map {
                ServiceGenerator.getFollowers(ServiceGenerator.header, it, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
                    override fun succeed(user: ArrayList<User>?) {

                        var list = arrayListOf<String>()
                        user?.let { users ->
                            users.map {
                                it._id?.let {
                                    list.add(it)
                                }
                            }

                            ServiceGenerator.followGroup(ServiceGenerator.header, list, object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
                                override fun succeed(user: Any?) {

                                }

                                override fun failed() {

                                }

                            })
                        }

                    }

                    override fun failed() {

                    }

                })

            }
        } catch (e: Exception) {
        }

    }

    /**
     * A null list does nothing and does not advance. Otherwise a fixed id is appended to the
     * caller's own list, and the page advances whether the follow succeeds or fails.
     */
    override fun followUsers(users: ArrayList<String>?) {
        users?.let { ids ->

            ids.add("5d128c72b1abaf46a61a4f28")

            ServiceGenerator.followGroup(ServiceGenerator.header, ids, object : ServiceGenerator.Companion.RetrofitCallBack<Any?> {
                override fun succeed(user: Any?) {
                    this@OnBoardingActivity.nextPage()
                }

                override fun failed() {
                    this@OnBoardingActivity.nextPage()
                }
            })
        }
    }

    /**
     * Length is checked on the trimmed text but the untrimmed name is stored as username and full
     * name: "  ab " is refused, " abc" is kept with its space.
     */
    override fun validateUsername(username: String) {
        if (username.trim().length >= 3) {
            userInfo.username = username
            userInfo.fullname = username
            dismissKeyboard()
            login(false)
            Amplitude.getInstance().logEvent("[OB] Add Username")
        } else
            runOnUiThread {
                Toast.makeText(this@OnBoardingActivity, getString(R.string.too_short_username), Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Same three-character rule as the username; login(false) pushes to contacts and advances to
     * the lets-go page.
     */
    override fun validateGodFather(username: String) {
        if (username.trim().length >= 3) {
            userInfo.parrain = username
            dismissKeyboard()
            login(false)
            Amplitude.getInstance().logEvent("[OB] Add God Father")
        } else
            runOnUiThread {
                Toast.makeText(this@OnBoardingActivity, getString(R.string.too_short_username), Toast.LENGTH_LONG).show()
            }
    }


    /**
     * Without a focused view there is no window token, so the keyboard is left alone.
     */
    private fun dismissKeyboard() {
        currentFocus?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Only invokes the fragment's onDestroy callback; the fragment stays added in the manager.
     */
    private fun destroyFragment(fragment: Fragment?) {
        fragment?.apply {
            onDestroy()
        }
    }

    /**
     * The 1:1 aspect ratio means getResizedBitmap later takes its square branch; the crop comes
     * back through onActivityResult.
     */
    fun openPhotoChooser() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .start(this@OnBoardingActivity);
    }

    /**
     * The full bitmap is sent as it is and the thumbnail as an unfiltered 100x100 scale, each with
     * its own signed URL; a null photo does nothing.
     */
    private fun compressPhoto(thumb: Boolean) {
        mPhoto?.let {
            BitmapFactory.Options().inPreferredConfig = Bitmap.Config.ARGB_8888
            if (thumb) {
                getSignedUrl(thumbUrl!!, Bitmap.createScaledBitmap(it, 100, 100, false))
            } else {
                getSignedUrl(photoUrl!!, it)
            }
        }
    }

    /**
     * Compresses to at most 500000 bytes and 1000 px per side only after the server signs path,
     * then recycles the bitmap, which for the full-size upload is mPhoto itself. A null signed URL
     * drops this upload, so uploaded cannot reach 2.
     */
    private fun getSignedUrl(path: String, photo: Bitmap) {
        ServiceGenerator.getSignedUrl(ServiceGenerator.header, path, object : ServiceGenerator.Companion.RetrofitCallBack<String?> {
            override fun succeed(s: String?) {
                s?.let {
                    val imgData = getCompressedBitmapData(photo, 500000, 1000)
                    photo.recycle()
                    // The PUT is network I/O, which Android refuses on the main thread; AsyncTask runs the two uploads in turn
                    AsyncTask.execute { sendFileToServer(it, imgData) }
                }
            }

            override fun failed() {
                errorOccured("")
            }
        })
    }

    private fun sendFileToServer(signedURL: String, photo: ByteArray) {
        // Only nullness is checked here; the bytes were produced earlier, so mPhoto's pixels are
        // not read.
        if (mPhoto != null) {
            try {
                val connection = URL(signedURL).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.requestMethod = "PUT"
                connection.setRequestProperty("Content-type", "image/jpeg")
                DataOutputStream(connection.outputStream).let {
                    it.write(photo)
                    it.close()
                }

                // The && skips the increment on any non-200 reply, so the URLs are set only when
                // both uploads of this photo succeed.
                if (connection.responseCode == 200 && ++uploaded == 2) {
                    // Public URLs are the base-url resource plus the same paths that were signed.
                    userInfo.thumbnail = getString(R.string.images_base_url) + thumbUrl
                    userInfo.photo = getString(R.string.images_base_url) + photoUrl
                    // The age step has already moved the pages on: this only saves the photo
                    if (ageSet) {
                        login(true, false)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Caps the longer side at maxDimensions, then trims it by a tenth until the JPEG fits
     * maxFileSize. E.g. a 2400x2400 crop becomes 1000x1000; if that encodes above 500000 bytes it
     * becomes 900x900, then 810x810, and so on.
     */
    fun getCompressedBitmapData(bitmap: Bitmap, maxFileSize: Int, maxDimensions: Int): ByteArray {
        var img = bitmap
        if (img.width > maxDimensions || img.height > maxDimensions) {
            img = getResizedBitmap(img, maxDimensions)
        }

        var byteArray = getByteArray(img)

        while (byteArray.size > maxFileSize) {
            img = getResizedBitmap(img, maxOf(img.width, img.height) * 9 / 10)
            byteArray = getByteArray(img)
        }

        return byteArray
    }

    private fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        // Keeps the aspect ratio: the longer side becomes maxSize and the other is truncated; a
        // ratio of exactly 1 takes the else branch, giving maxSize by maxSize.
        val ratio: Float = image.width / image.height.toFloat()
        val width: Int
        val height: Int
        if (ratio > 1) {
            width = maxSize
            height = (width / ratio).toInt()
        } else {
            height = maxSize
            width = (height * ratio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    private fun getByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality stays at 80, so only the shrinking pixel size brings the loop above under the
        // byte limit.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        return stream.toByteArray()
    }

}

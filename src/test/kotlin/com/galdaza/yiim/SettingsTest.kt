/*
 * Drives SettingsActivity and the screens it launches under Robolectric, against the in-process
 * LocalApi store, and checks both what the app shows (toasts, finishing, started intents) and what
 * the store ends up holding. Before each test, setUp resets the store and signs in two users,
 * leaving the second in Session. Child screens are built by hand from the intent Settings started.
 * Their result is then handed back with receiveResult, so Settings runs its own result handling.
 * Server round trips are awaited with waitUntil or by advancing the main looper with idle.
 */
package com.galdaza.yiim

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.galdaza.yiim.activities.HomeNotifsActivity
import com.galdaza.yiim.activities.LocaleActivity
import com.galdaza.yiim.activities.LoginActivity
import com.galdaza.yiim.activities.PersonalBioActivity
import com.galdaza.yiim.activities.SettingsActivity
import com.galdaza.yiim.activities.UsersActivity
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Settings (issue 18): SettingsActivity and the screens it opens, against the local API server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: the photo upload's JPEG sizes
class SettingsTest {

    /**
     * The session user from setUp; its _id is what the deletion test compares against after
     * signing in again.
     */
    private lateinit var me: User

    @Before
    fun setUp() {
        // Clears users, tokens and uploaded files, so filePaths() and username clashes only
        // reflect the current test.
        LocalApi.store.reset()
        // A second account owning "takenname", which gives the username test something to collide
        // with.
        signIn("u18-taken", "takenname")
        // Signed in last, so Session holds this user and every serverMe() call reads it.
        me = signIn("u18-me", "meuser")
    }

    /** Lets ActivityUtils' one-second launch guard run out before the next test. */
    @After
    fun settle() = idle(2)

    /**
     * Photo, name, username, age and privacy are all edited before one save, then checked on the
     * server in a single comparison.
     */
    @Test
    fun editingTheProfileUploadsThePhotoAndSavesWithPatchMe() {
        val settings = open()
        // Tapping the second photo slot starts the cropper for a result; idle(1) lets that launch
        // be recorded.
        settings.findViewById<View>(R.id.iv_photo_2).performClick()
        idle(1)
        // cropPhoto returns only once a file is in the store, so the upload has finished before
        // save is tapped.
        cropPhoto(settings)
        settings.findViewById<EditText>(R.id.et_fullname).setText("New Name")
        settings.findViewById<EditText>(R.id.et_username).setText("newname")
        // Picker value 2 is expected to come back from the server as the age range "18-25".
        settings.findViewById<NumberPicker>(R.id.number_picker).value = 2
        settings.findViewById<SwitchCompat>(R.id.sw_private).isChecked = true
        settings.findViewById<View>(R.id.save_button).performClick()
        // Settings finishes only after a successful save, so finishing signals that the PATCH went
        // through.
        waitUntil { settings.isFinishing }
        assertEquals(settings.getString(R.string.MODIF_OK), ShadowToast.getTextOfLatestToast())
        val saved = serverMe()
        assertEquals(listOf("New Name", "newname", "18-25", "true"), listOf(saved.fullname, saved.username, saved.age, "${saved.is_private}"))
        assertEquals(1, saved.photos!!.size)
        // The saved photo is a URL made of images_base_url plus the store path; removing the
        // prefix gives the key the store knows.
        assertNotNull(LocalApi.store.file(saved.photos!![0].removePrefix(settings.getString(R.string.images_base_url))))
    }

    @Test
    fun aPhotoOverTheUploadLimitIsUploadedSmaller() {
        val settings = open()
        settings.findViewById<View>(R.id.iv_photo_2).performClick()
        idle(1)
        // The picture from noise() replaces the small red default.
        cropPhoto(settings, noise())
        // Only one upload happens here, so the first stored path is this photo; the check is that
        // it is at most 500,000 bytes.
        assertTrue(LocalApi.store.file(LocalApi.store.filePaths().first()).size <= 500_000)
    }

    @Test
    fun aShortOrTakenUsernameIsRefused() {
        val settings = open()
        // A three-letter username is turned down on the device with a toast, and no server call is
        // awaited.
        settings.findViewById<EditText>(R.id.et_username).setText("abc")
        settings.findViewById<View>(R.id.save_button).performClick()
        idle(1)
        assertEquals(settings.getString(R.string.too_short_username), ShadowToast.getTextOfLatestToast())

        settings.findViewById<EditText>(R.id.et_username).setText("TakenName")
        settings.findViewById<View>(R.id.save_button).performClick()
        // The taken check needs the server, hence waitUntil. "TakenName" differs from the other
        // user's "takenname" only in case, and is still expected to be refused.
        waitUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.ALREADYUSED_TITLE) }
        assertFalse(settings.isFinishing)
        // A refused save leaves the server username as setUp created it.
        assertEquals("meuser", serverMe().username)
    }

    @Test
    fun theBioAndTheRegionComeBackAndAreSaved() {
        val settings = open()
        settings.findViewById<View>(R.id.bio).performClick()
        // The bio screen is started for a result; building it from the same intent keeps any
        // extras Settings passed.
        val bioIntent = shadowOf(settings).nextStartedActivityForResult
        val bio = Robolectric.buildActivity(PersonalBioActivity::class.java, bioIntent.intent).setup().get()
        bio.findViewById<EditText>(R.id.message_input).setText("x".repeat(150))
        // After 150 characters the counter reads "10", so it shows how many characters remain, not
        // how many were typed.
        assertEquals("10", bio.findViewById<TextView>(R.id.count).text.toString())
        bio.findViewById<EditText>(R.id.message_input).setText("hello there")
        bio.findViewById<View>(R.id.save_button).performClick()
        // Handing the bio screen's result back to Settings is what triggers the server save
        // awaited next.
        shadowOf(settings).receiveResult(bioIntent.intent, shadowOf(bio).resultCode, shadowOf(bio).resultIntent)
        waitUntil { serverMe().bio == "hello there" }

        settings.findViewById<View>(R.id.region).performClick()
        val regionIntent = shadowOf(settings).nextStartedActivityForResult
        val locale = Robolectric.buildActivity(LocaleActivity::class.java, regionIntent.intent).setup().get()
        val list = locale.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(list.adapter!!.itemCount > 1)
        // Row 1 is picked after checking the list has more than one row. The expected region is
        // read from the result's REGION extra rather than written in the test.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val region = shadowOf(locale).resultIntent.getStringExtra("REGION")
        shadowOf(settings).receiveResult(regionIntent.intent, shadowOf(locale).resultCode, shadowOf(locale).resultIntent)
        waitUntil { serverMe().region == region }
        // Besides the server, the Settings label shows the chosen region.
        assertEquals(region, settings.findViewById<TextView>(R.id.tv_region).text.toString())
    }

    @Test
    fun theNotificationTypesAreSavedOnCloseAndReadBack() {
        val settings = open()
        settings.findViewById<View>(R.id.notifications).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // The controller is kept because the save happens on pause and stop, not when a switch is
        // toggled.
        val controller = Robolectric.buildActivity(HomeNotifsActivity::class.java, intent).setup()
        controller.get().findViewById<SwitchCompat>(R.id.switch_follow).isChecked = true
        controller.get().findViewById<SwitchCompat>(R.id.switch_wizz).isChecked = true
        controller.pause().stop()
        // The server list keeps the order FOLLOW then WIZZ.
        waitUntil { serverMe().notifications_enabled == listOf("FOLLOW", "WIZZ") }
        // Session's cached user is updated too, which the reopened screen below relies on.
        waitUntil { Session.user?.notifications_enabled == listOf("FOLLOW", "WIZZ") }

        // A fresh screen from the same intent must show the saved types: WIZZ on, and comments
        // still off.
        val again = Robolectric.buildActivity(HomeNotifsActivity::class.java, intent).setup().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.switch_wizz).isChecked)
        assertFalse(again.findViewById<SwitchCompat>(R.id.switch_comments).isChecked)
    }

    @Test
    fun theBlockedUsersAreListed() {
        val store = LocalApi.store
        // The other user's id is found through the store's search as the session user, and the
        // block is made directly in the store, so Settings only has to list it.
        val taken = JsonParser.parseString(store.search(store.caller(Session.token), "takenname").body()).asJsonObject.get("_id").asString
        store.block(store.caller(Session.token), taken, true)
        val settings = open()
        settings.findViewById<View>(R.id.blocked_users).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // Blocked users are shown by UsersActivity, selected by the TYPE extra.
        assertEquals("Blocked", intent.getStringExtra("TYPE"))
        val users = Robolectric.buildActivity(UsersActivity::class.java, intent).setup().get()
        // The adapter fills asynchronously. Once it has one row, idle(1) lets the row bind before
        // its texts are searched.
        waitUntil { users.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 }
        idle(1)
        assertTrue(visibleTexts(users.window.decorView).any { it.contains("takenname") })
    }

    @Test
    fun theLinksOpenAndRatingTheAppIsRecorded() {
        val settings = open()
        settings.findViewById<View>(R.id.insta).performClick()
        // The insta row starts an ACTION_VIEW intent from the activity itself.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).nextStartedActivity.action)
        settings.findViewById<View>(R.id.rate_us).performClick()
        // The rate row's market intent is recorded on the application shadow, not the activity's,
        // so it is read from there.
        val market = shadowOf(settings.application).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=com.galdaza.yiim"), market.data)
        // Tapping rate marks the app as rated in Session, without waiting for a result.
        assertTrue(Session.isAppRated)
    }

    @Test
    fun logoutSignsOutAndReturnsToLogin() {
        val settings = open()
        val token = Session.token
        settings.findViewById<View>(R.id.logout).performClick()
        // On the logout dialog the right button confirms.
        confirm(R.id.button_right)
        waitUntil { shadowOf(settings).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // After logout the store no longer maps the old token to a user, so the server session is
        // gone as well as the local one.
        assertNull(LocalApi.store.userIdOfToken(token))
        assertNull(Session.user)
    }

    @Test
    fun aDeletedAccountNoLongerSignsInAsBefore() {
        val settings = open()
        settings.findViewById<View>(R.id.delete).performClick()
        // On the delete dialog it is the left button that confirms.
        confirm(R.id.button_left)
        waitUntil { shadowOf(settings).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertNull(Session.user)
        // Signing in again with the same external id yields a user with a different _id, so the
        // old account was removed on the server.
        assertNotEquals(me._id, signIn("u18-me")._id)
    }

    /**
     * idle(2) before building lets any earlier launch guard expire, so taps in the new screen are
     * not swallowed.
     */
    private fun open(): SettingsActivity {
        idle(2)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that time.
     */
    private fun idle(seconds: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong()))

    /**
     * Reads the user as the store holds it, independent of what the app cached in Session.
     */
    private fun serverMe(): User = Gson().fromJson(LocalApi.store.me(LocalApi.store.caller(Session.token)).body(), User::class.java)

    /**
     * Clicks a button in the dialog shown most recently, which is the confirmation just opened by
     * the tap before.
     */
    private fun confirm(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    /** Goes through the cropper stand-in: it asks for an image, which the test picks, and hands the cropped file back. */
    private fun cropPhoto(settings: Activity, picture: Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }) {
        // Settings started the cropper for a result when the photo slot was tapped.
        val crop = shadowOf(settings).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // The picture is written as a PNG into the cache, to be returned as the picked image.
        val picked = File(settings.cacheDir, "picked.png")
        FileOutputStream(picked).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cropper asks for an image itself; answering with the file's URI stands for the
        // user's choice.
        val pick = shadowOf(cropper).nextStartedActivityForResult
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The cropper's own result goes back to Settings, which then fetches an upload URL and
        // sends the file.
        shadowOf(settings).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        waitUntil { LocalApi.store.filePaths().isNotEmpty() } // the signed URL arrives, then the photo is uploaded
    }
}

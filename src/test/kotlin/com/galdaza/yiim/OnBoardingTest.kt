/*
 * Drives the onboarding activity of a newly signed-in user through its pages against
 * LocalApi.store: username and photo, age bracket, contact-based friend suggestions, referrer, and
 * the last page that opens MainActivity. The @Before step resets the store, signs in a user who
 * has no username yet, puts its token in Session and builds the activity, so each test starts on
 * the first page. The helpers build on each other: passUsername, then toFriendsList, then
 * toReferrerPage. Each one clicks, then waits for the expected fragment in onboarding_container
 * before the next step. Time moves only through idle, which advances the main looper. Photo tests
 * send the cropper request through a real CropImageActivity and hand its result back to the
 * onboarding activity.
 */
package com.galdaza.yiim

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.OnBoardingActivity
import com.galdaza.yiim.adapters.FriendsSuggestionAdapter
import com.galdaza.yiim.fragments.OnBoardingAgeFragment
import com.galdaza.yiim.fragments.OnBoardingGodFatherFragment
import com.galdaza.yiim.fragments.OnBoardingLetsGoFragment
import com.galdaza.yiim.fragments.OnBoardingShowFriendsFragment
import com.galdaza.yiim.fragments.ShowFriendsFragment
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/** Issue 10: the onboarding pages, from a new user signed in as LoginActivity leaves one (a token, no user yet). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnBoardingTest {
    /**
     * The new user's sign-in token. me(), follow lookups and parrainOf all find the user through
     * it.
     */
    private lateinit var token: String
    private lateinit var onboarding: OnBoardingActivity
    /**
     * The controller is kept so tests can pause, stop and destroy the activity in the middle of a
     * flow.
     */
    private lateinit var screen: ActivityController<OnBoardingActivity>

    @Before
    fun newUserStartsOnboarding() {
        // Resetting first keeps users, files and follows from one test out of the next; it also
        // leaves the admin who owns the username "yiim".
        LocalApi.store.reset()
        // Signing in with a null first-slot value and "FR"/"fr" gives a user with no username;
        // only the token is read from the JSON body.
        token = JsonParser.parseString(LocalApi.store.signIn("newbie-snap", null, "FR", "fr").body()).asJsonObject.get("token").asString
        // The token is set before the build, so anything the activity reads from Session during
        // setup already sees this user.
        Session.token = token
        // setup() takes the activity through create, start and resume, so its first page is
        // attached when idle(600) runs the pending main-looper work.
        screen = Robolectric.buildActivity(OnBoardingActivity::class.java, Intent()).setup()
        onboarding = screen.get()
        idle(600)
    }

    @Test
    fun usernameWithPhotoUploadsThePhotoAndThumbAndSavesTheProfile() {
        // Two stored files are expected: the loop further down checks both the photo URL and the
        // thumbnail URL.
        answerPhoto(askPhoto(), picture())
        waitUntil { LocalApi.store.filePaths().size == 2 }

        enterUsername("newbie")
        waitUntil { page() is OnBoardingAgeFragment }
        val me = me()
        assertEquals("newbie", me.get("username").asString)
        for (url in listOf(me.get("photo").asString, me.get("thumbnail").asString)) {
            // Removing images_base_url turns a served URL into a store path; the next assert fails
            // if the URL did not start with that base.
            val path = url.removePrefix(onboarding.getString(R.string.images_base_url))
            assertTrue(path in LocalApi.store.filePaths())
            assertArrayEquals(LocalApi.store.file(path), URL(url).readBytes()) // served where the app shows it from
            assertEquals("image/jpeg", LocalApi.store.fileType(path))
            assertEquals(0xFF.toByte(), LocalApi.store.file(path)[0]) // a JPEG starts with FF D8
            assertEquals(0xD8.toByte(), LocalApi.store.file(path)[1])
        }
        // The saved username must also reach Session.user, not only the server.
        assertEquals("newbie", Session.user?.username)
    }

    @Test
    fun photoOverTheUploadLimitIsUploadedSmaller() {
        answerPhoto(askPhoto(), noisyPicture())
        waitUntil { LocalApi.store.filePaths().size == 2 }
        // The full photo is the path without "thumbs/"; the other of the two files is the
        // thumbnail.
        val photo = LocalApi.store.filePaths().first { !it.contains("thumbs/") }
        // noisyPicture guarantees more than 500 000 bytes at quality 80, so passing means the app
        // shrank the image before upload.
        assertTrue(LocalApi.store.file(photo).size <= 500_000)
    }

    @Test
    fun photoUploadsEndingAfterTheAgeStepSaveThePhotoAndKeepThePage() {
        // The crop request is taken now but answered only after the user has reached the friends
        // page.
        val crop = askPhoto()
        passUsername()
        page().requireView().findViewById<View>(R.id.y_o_18_25).performClick()
        onboarding.findViewById<View>(R.id.next).performClick()
        waitUntil { page() is OnBoardingShowFriendsFragment }
        answerPhoto(crop, picture()) // the uploads start, and end, only now
        // Waits until the uploaded photo URL reaches the session; the idle that follows gives time
        // for any page change that the late result might cause.
        waitUntil { Session.user?.photo?.startsWith(onboarding.getString(R.string.images_base_url)) == true }
        idle(600)
        assertTrue(page() is OnBoardingShowFriendsFragment)
    }

    @Test
    fun shortUsernameIsRefusedTakenOneIsAlreadyUsedAndNoPhotoGetsThePlaceholder() {
        // Two characters are too few; the toast is read after a 100 ms idle, with no wait on the
        // server.
        enterUsername("ab")
        idle(100)
        assertEquals(onboarding.getString(R.string.too_short_username), ShadowToast.getTextOfLatestToast())

        enterUsername("yiim") // the seeded admin's
        waitUntil { ShadowToast.getTextOfLatestToast() == onboarding.getString(R.string.ALREADYUSED_TITLE) }
        // After the refusal, the server still holds a JSON null username.
        assertTrue(me().get("username").isJsonNull)

        enterUsername("newbie")
        waitUntil { page() is OnBoardingAgeFragment }
        // No photo was picked, so the server's placeholder URL is used and no file is uploaded.
        assertTrue(me().get("photo").asString.startsWith("https://static.example/ph/"))
        assertTrue(LocalApi.store.filePaths().isEmpty())
    }

    @Test
    fun ageBracketIsSavedAndNextHides() {
        passUsername()
        page().requireView().findViewById<View>(R.id.y_o_18_25).performClick()
        onboarding.findViewById<View>(R.id.next).performClick()
        waitUntil { page() is OnBoardingShowFriendsFragment }
        // Clicking the y_o_18_25 option stores the bracket as the string "18-25".
        assertEquals("18-25", me().get("age").asString)
        // The activity's next button is hidden once the friends page is shown.
        assertEquals(View.GONE, onboarding.findViewById<View>(R.id.next).visibility)
    }

    @Test
    fun contactsOnTheServerArePreselectedAndTheButtonFollowsTheCheckedOnes() {
        // Alice's id is kept for the follow check. Bob is on the server but not in the contacts,
        // so he must not be suggested.
        val alice = userWithPhone("+33611111111", "alice")
        userWithPhone("+33622222222", "bob")
        // Alice's contact number "06 11 11 11 11" has to be matched to her "+33611111111". Zed's
        // "+33 7 99 99 99 99" matches no user. So the expected count is 1.
        Contacts.rows = listOf("Alice" to "06 11 11 11 11", "Zed" to "+33 7 99 99 99 99")
        // The provider registered under ContactsContract.AUTHORITY, plus the granted READ_CONTACTS
        // permission, lets the app's contact query reach Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        toFriendsList()

        val list = page().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount > 0 }
        // Exactly one row: Alice, preselected as the test name says.
        assertEquals(1, list.adapter!!.itemCount)
        page().requireView().findViewById<View>(R.id.button).performClick()
        // The idle and wait let the follow requests finish and the referrer page appear before the
        // store is read.
        idle(800)
        waitUntil { page() is OnBoardingGodFatherFragment }
        // The follow list of "me" for the new user, read straight from the store.
        val following = JsonParser.parseString(LocalApi.store.followList(LocalApi.store.caller(token), "me", true).body()).asJsonArray
        // Order matters: Alice first, then the other id.
        assertEquals(listOf(alice, "5d128c72b1abaf46a61a4f28"), following.map { it.asJsonObject.get("_id").asString })
    }

    @Test
    fun anUntickedSuggestionStaysUntickedWhenItsRowIsBoundAgain() {
        val list = aliceSuggested()
        // Tapping the preselected row unticks it. reboundHolder then binds row 0 again, and the
        // checkbox must stay off.
        rows(list)[0].performClick()
        assertFalse((reboundHolder(list, 0, 0) as FriendsSuggestionAdapter.UserViewHolder).follow.isChecked)
    }

    @Test
    fun leavingRightAfterTappingFollowDoesNotCrash() {
        aliceSuggested()
        page().requireView().findViewById<View>(R.id.button).performClick()
        // The activity is destroyed before the follow request's callbacks have run; idle(800) then
        // runs them, and they must not crash.
        screen.pause().stop().destroy()
        idle(800)
        assertTrue(onboarding.isDestroyed)
    }

    @Test
    fun leavingTheFriendsListBeforeItLoadsDoesNotCrash() {
        // With loading = 0 there is no idle after the page appears, so the destroy comes before
        // the contacts load.
        toFriendsList(loading = 0)
        screen.pause().stop().destroy()
        idle(700)
        assertTrue(onboarding.isDestroyed)
    }

    /** The friends list showing one suggestion, Alice, who is in the phone's contacts and on the server. */
    private fun aliceSuggested(): RecyclerView {
        userWithPhone("+33611111111", "alice")
        Contacts.rows = listOf("Alice" to "06 11 11 11 11")
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        toFriendsList()
        val list = page().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 1 }
        return list
    }

    @Test
    fun deniedContactsSkipTheFriendsList() {
        toFriendsList()
        // The permission request that the friends page made.
        val asked = shadowOf(onboarding).lastRequestedPermission
        // Exactly one permission is asked for: READ_CONTACTS.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        // The denial is fed back by hand, since Robolectric answers no permission dialog.
        onboarding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(100)
        assertTrue(page() is OnBoardingGodFatherFragment)
    }

    @Test
    fun referrerTypedOnTheShownPageIsSavedByNext() {
        toReferrerPage()
        page().requireView().findViewById<EditText>(R.id.et_username).setText("yiim")
        onboarding.findViewById<View>(R.id.next).performClick()
        waitUntil { page() is OnBoardingLetsGoFragment }
        // parrainOf, looked up by the user id behind the token, holds the referrer name exactly as
        // typed.
        assertEquals("yiim", LocalApi.store.parrainOf(LocalApi.store.userIdOfToken(token)))
    }

    @Test
    fun shortReferrerIsRefusedAndSkipSavesTheDefault() {
        toReferrerPage()
        val field = page().requireView().findViewById<EditText>(R.id.et_username)
        field.setText("ab")
        // The keyboard's done action is a second way to submit. A short name shows a toast and
        // keeps the referrer page.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle(100)
        assertEquals(onboarding.getString(R.string.too_short_username), ShadowToast.getTextOfLatestToast())
        assertTrue(page() is OnBoardingGodFatherFragment)

        // next_button skips without a name; the stored value is then "Yiim", with a capital Y.
        page().requireView().findViewById<View>(R.id.next_button).performClick()
        waitUntil { page() is OnBoardingLetsGoFragment }
        assertEquals("Yiim", LocalApi.store.parrainOf(LocalApi.store.userIdOfToken(token)))
    }

    @Test
    fun lastPageOpensMainAndTheNextStartGoesStraightToMain() {
        toReferrerPage()
        page().requireView().findViewById<View>(R.id.next_button).performClick()
        waitUntil { page() is OnBoardingLetsGoFragment }
        // 2600 ms lets the last page's delay run out before the started activity is checked.
        idle(2600)
        assertEquals(MainActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)
        assertTrue(onboarding.isFinishing)
        assertTrue(Session.isOnBoardingPass)

        // With Session.isOnBoardingPass now set, the next app start must land on MainActivity.
        assertEquals(MainActivity::class.java, startApp().javaClass)
    }

    @Test
    fun leavingTheLastPageBeforeItEndsOpensNothing() {
        toReferrerPage()
        page().requireView().findViewById<View>(R.id.next_button).performClick()
        waitUntil { page() is OnBoardingLetsGoFragment }
        screen.pause().stop().destroy()
        idle(2600)
        // generateSequence stops at the first null, so this drains every activity started so far.
        val started = generateSequence { shadowOf(onboarding).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(MainActivity::class.java.name in started)
    }

    // ------------------------------------------------------------------------------------------

    /** The device's contacts, for the contacts provider (ContactsContract): contacts, then their phones. */
    class Contacts : ContentProvider() {
        /**
         * rows lives in the companion so a test can set it before Robolectric creates the
         * provider. Each pair is a name and a number, and its list index serves as the contact id.
         */
        companion object { var rows: List<Pair<String, String>> = emptyList() }

        /**
         * Answers both queries the app makes. A path starting with /data/phones returns one NUMBER
         * row: rows[args[0]], with args[0] taken as the contact id. Any other URI returns one row
         * per contact: _ID as its index, the name, and HAS_PHONE_NUMBER 1. Example: with two rows
         * the contacts query gives ids "0" and "1", and a phone query with args ["1"] gives "+33 7
         * 99 99 99 99". The selection text is ignored.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                if (uri.path!!.startsWith("/data/phones")) MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                    addRow(arrayOf(rows[args!![0].toInt()].second))
                } else MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER)).apply {
                    rows.forEachIndexed { i, (name, _) -> addRow(arrayOf("$i", name, 1)) }
                }

        /**
         * Read-only: inserts give null, and deletes and updates change nothing and return 0.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * The current onboarding page. The !! throws if the container holds no fragment.
     */
    private fun page(): Fragment = onboarding.supportFragmentManager.findFragmentById(R.id.onboarding_container)!!

    /**
     * The new user's record, as the server returns it to that user.
     */
    private fun me(): JsonObject = JsonParser.parseString(LocalApi.store.me(LocalApi.store.caller(token)).body()).asJsonObject

    /**
     * Types the name, then uses the activity's next button, which submits the username page.
     */
    private fun enterUsername(name: String) {
        page().requireView().findViewById<EditText>(R.id.et_username).setText(name)
        onboarding.findViewById<View>(R.id.next).performClick()
    }

    private fun passUsername() {
        enterUsername("newbie")
        waitUntil { page() is OnBoardingAgeFragment }
        // The extra idle lets the age page finish appearing before the next click.
        idle(600)
    }

    /**
     * loading is the idle after ShowFriendsFragment appears, which lets the contact lookup run; 0
     * skips it.
     */
    private fun toFriendsList(loading: Long = 700) {
        passUsername()
        onboarding.findViewById<View>(R.id.next).performClick()
        waitUntil { page() is OnBoardingShowFriendsFragment }
        // show_friend_button swaps in ShowFriendsFragment, which requests READ_CONTACTS.
        page().requireView().findViewById<View>(R.id.show_friend_button).performClick()
        idle(300)
        waitUntil { page() is ShowFriendsFragment }
        idle(loading)
    }

    private fun toReferrerPage() {
        toFriendsList()
        // No permission was granted here, so a request is pending and is denied, which leads to
        // the referrer page.
        val asked = shadowOf(onboarding).lastRequestedPermission
        onboarding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { page() is OnBoardingGodFatherFragment }
    }

    /** A registered user who signed in with a phone number: its id. */
    private fun userWithPhone(phone: String, username: String): String {
        // A "phone:" prefixed value signs the user in by phone number. patchMe then gives that
        // user a username so the user can be suggested.
        val answer = JsonParser.parseString(LocalApi.store.signIn(null, "phone:$phone", "FR", "fr").body()).asJsonObject
        LocalApi.store.patchMe(LocalApi.store.caller(answer.get("token").asString), JsonParser.parseString("{\"username\":\"$username\"}").asJsonObject)
        return answer.getAsJsonObject("user").get("_id").asString
    }

    /** A picture in the gallery, as the system's picker returns it. */
    private fun picture(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "gallery.jpg")
        // A plain 300×200 magenta image saved as a JPEG at quality 90; it is small enough for no
        // resize.
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /** Taps the photo: the cropper request that it starts. */
    private fun askPhoto(): ShadowActivity.IntentForResult {
        onboarding.findViewById<View>(R.id.photo).performClick()
        idle(300)
        // The cropper intent that the tap started, together with its request code.
        return shadowOf(onboarding).nextStartedActivityForResult
    }

    /** The cropper stand-in answers [crop] with [picture], picked in the gallery. */
    private fun answerPhoto(crop: ShadowActivity.IntentForResult, picture: Uri) {
        // The cropper is built from the intent the onboarding activity sent.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // The cropper's own gallery request is answered RESULT_OK with the picture URI.
        shadowOf(cropper).receiveResult(shadowOf(cropper).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
        // Whatever result the cropper set is returned to onboarding under the original request, as
        // the system would deliver it.
        shadowOf(onboarding).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    /** A square photo of coloured noise, whose JPEG at the upload's quality (80) is over its 500 000 bytes. */
    private fun noisyPicture(): Uri {
        val bitmap = noise()
        // Precondition: this noise must really exceed the limit at the upload quality, otherwise
        // the size test proves nothing.
        assertTrue(java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.size() > 500_000)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "noise.jpg")
        // Saved at quality 100, so the file itself is also large.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

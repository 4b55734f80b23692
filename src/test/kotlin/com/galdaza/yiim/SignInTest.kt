/*
 * Exercises sign-in with Snap login and with phone login through Account Kit, linking a Snap
 * account to a signed-in user, and forced sign-out once the server rejects the token. Every
 * activity is built through open(), which records its controller in opened so closeScreens can
 * tear it down after the test. Server-side setup goes straight to LocalApi.store (signInOnServer,
 * adminToken, deleteUser), while app-side state is read from Session and SharedPreferences.
 * Account Kit results are fed back to the phone screen with receiveResult. idle advances the main
 * looper by milliseconds to let delayed clicks and launches run.
 */
package com.galdaza.yiim

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.facebook.accountkit.AccessToken
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.ui.AccountKitActivity
import com.galdaza.yiim.activities.AddExternalIdActivity
import com.galdaza.yiim.activities.LoginActivity
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.OnBoardingActivity
import com.galdaza.yiim.activities.SettingsActivity
import com.galdaza.yiim.facebookAccountKit.AccountKitMain
import com.galdaza.yiim.facebookAccountKit.ErrorActivity
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import com.snapchat.kit.sdk.SnapLogin
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Issue 9: Snapchat login, phone login, linking a Snapchat account later, forced sign-out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Controllers in the order they were created; closeScreens walks them, and runCatching keeps
     * one failing teardown from skipping the rest.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun reset() {
        LocalApi.store.reset()
        AccountKit.logOut() // the stand-in keeps its token in memory, as the app would until a restart
    }

    /** The stand-in Snap login keeps its listeners per process: the screens of a test go away with it. */
    @After
    fun closeScreens() = opened.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * A user without a username counts as new and goes to onboarding; once a username is set, the
     * same Snap login goes to Main.
     */
    @Test
    fun snapchatLoginSendsNewUserToOnboardingAndKnownUserToMain() {
        val login = open(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.terms_text).performClick()
        assertEquals("http://app.example/read/terms", shadowOf(login).nextStartedActivity.dataString)
        // The Snap button acts only once the terms switch is on.
        login.findViewById<SwitchCompat>(R.id.terms_switch).performClick()

        snapButton(login).performClick()
        // A new user gets a token in Session but no Session.user until onboarding is done.
        assertEquals(OnBoardingActivity::class.java.name, startedBy(login).component!!.className)
        val id = LocalApi.store.userIdOfToken(Session.token)
        assertNotNull(id)
        assertNull(Session.user)

        // Setting a username on the server is what makes the next Snap login count as a known
        // user.
        LocalApi.store.patchMe(LocalApi.store.caller(Session.token), JsonParser.parseString("{\"username\":\"snappy\"}").asJsonObject)
        val again = open(LoginActivity::class.java)
        snapButton(again).performClick()
        assertEquals(MainActivity::class.java.name, startedBy(again).component!!.className)
        // The known user's login fills Session.user with the same id the first login created.
        assertEquals(id, Session.user?._id)
        assertEquals("snappy", Session.user?.username)
    }

    @Test
    fun bannedSnapchatAccountGetsBanDialogWhoseSecondButtonWritesUnbanMail() {
        // The Snap login reports the external_id stored in its preferences, so this pins which
        // account the tap signs in as.
        snapIdOfThisInstall("banned-snap")
        val (_, banned) = signInOnServer("banned-snap", null, "badguy")
        // An account deleted by the admin is what the app answers with the ban dialog.
        LocalApi.store.deleteUser(LocalApi.store.caller(adminToken()), banned._id)
        val login = open(LoginActivity::class.java)

        snapButton(login).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(login.getString(R.string.BAN_TITLE), dialog.findViewById<TextView>(R.id.primary_text).text.toString())
        dialog.findViewById<TextView>(R.id.button_right).performClick()

        // The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
        val mail = shadowOf(login).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        // The subject carries the banned account's username after "@".
        assertEquals("[APP ANDROID] Unban @badguy", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // A banned login keeps no token, and the login screen stays open.
        assertNull(Session.token)
        assertFalse(login.isFinishing)
    }

    @Test
    fun snapchatButtonsIgnoreTapsOnceTheTermsSwitchIsTurnedOffAgain() {
        // Both screens place the Snap button in the same lowerLayout, so one loop covers them.
        for (type in listOf(LoginActivity::class.java, AddExternalIdActivity::class.java)) {
            val screen = open(type)
            // Two clicks turn the terms switch on and then off again.
            screen.findViewById<SwitchCompat>(R.id.terms_switch).run { performClick(); performClick() }
            // A real touch is used because performClick would call the listener even when the
            // button is not clickable.
            tap(snapButton(screen))
            assertFalse(SnapLogin.isUserLoggedIn(screen))
        }
    }

    @Test
    fun phoneLoginThroughAccountKitRoutesLikeSnapchat() {
        val main = phoneLoginScreen()
        val accountKit = askAccountKit(main)
        val kit = Robolectric.buildActivity(AccountKitActivity::class.java, accountKit.intent).setup().get()
        // The Account Kit screen's content is a layout whose first child is the phone field and
        // second the submit button.
        val layout = kit.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (layout.getChildAt(0) as EditText).setText("+33 6 12 34 56 78")
        (layout.getChildAt(1) as Button).performClick()
        shadowOf(main).receiveResult(accountKit.intent, shadowOf(kit).resultCode, shadowOf(kit).resultIntent)

        assertEquals(OnBoardingActivity::class.java.name, startedBy(main).component!!.className)
        val id = LocalApi.store.userIdOfToken(Session.token)
        // The store keeps the phone as "phone:" plus the number with its spaces removed.
        assertEquals("phone:+33612345678", LocalApi.store.phoneOf(id))

        LocalApi.store.patchMe(LocalApi.store.caller(Session.token), JsonParser.parseString("{\"username\":\"phoney\"}").asJsonObject)
        // Clearing the Account Kit token makes the second run go through the Account Kit screen
        // again, reusing the first result intent.
        AccountKit.logOut()
        val again = phoneLoginScreen()
        shadowOf(again).receiveResult(askAccountKit(again).intent, Activity.RESULT_OK, shadowOf(kit).resultIntent)
        assertEquals(MainActivity::class.java.name, startedBy(again).component!!.className)
        assertEquals("phoney", Session.user?.username)
    }

    @Test
    fun phoneLoginIsRefusedWhileTermsSwitchIsOff() {
        val main = phoneLoginScreen()
        main.findViewById<TextView>(R.id.connexion).performClick()
        // 300 ms gives any delayed launch time to run; with the switch off, none is started.
        idle(300)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun phoneLoginErrorOpensErrorScreenWhoseButtonLogsOut() {
        // With a token already set, the phone screen opens onboarding as soon as it is created.
        AccountKit.setCurrentAccessToken(AccessToken("phone:+33600000000"))
        val main = phoneLoginScreen()
        shadowOf(main).nextStartedActivity // an existing Account Kit token opens onboarding at once
        // The result carries an AccountKitError under RESULT_ERROR instead of a login.
        shadowOf(main).receiveResult(askAccountKit(main).intent, Activity.RESULT_OK,
                Intent().putExtra(AccountKitActivity.RESULT_ERROR, AccountKitError("SMS not delivered")))

        val error = open(ErrorActivity::class.java, shadowOf(main).nextStartedActivity)
        // The error screen shows the error type, a colon and its message.
        assertEquals("AccountKitError: SMS not delivered", error.findViewById<TextView>(R.id.error).text.toString())
        // The LOGOUT_TITLE button clears the Account Kit token and closes the error screen.
        error.findViewById<Button>(R.id.LOGOUT_TITLE).performClick()
        assertNull(AccountKit.getCurrentAccessToken())
        assertTrue(error.isFinishing)
    }

    @Test
    fun certificationDialogLinksSnapchatThroughPatchMeAndThenNoLongerShows() {
        // A phone-only user with no external id, for whom Main shows the certification dialog.
        val (token, user) = signInOnServer(null, "phone:+33611223344", "nosnap")
        Session.token = token
        // The token must be in Session before Main opens, since Main's server calls use it.
        Session.signIn(user)
        val main = open(MainActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Validating the dialog starts AddExternalIdActivity, built next from that intent.
        dialog.findViewById<ViewGroup>(R.id.button_validate).performClick()

        val link = open(AddExternalIdActivity::class.java, shadowOf(main).nextStartedActivity)
        snapButton(link).performClick()
        waitUntil { link.isFinishing }
        // The linked id is the one the Snap login saved in its preferences; both the server and
        // Session.user must hold it.
        val snapId = snapPrefs().getString("external_id", null)
        assertEquals(snapId, JsonParser.parseString(LocalApi.store.me(LocalApi.store.caller(Session.token)).body()).asJsonObject.get("externalId").asString)
        assertEquals(snapId, Session.user?.externalId)

        open(MainActivity::class.java)
        // Opening Main again shows no new dialog: the latest one is still the same object as
        // before.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun snapchatAccountLinkedToAnotherUserLeavesTheSignedInUserInPlace() {
        // "taken-snap" already belongs to "owner", so linking it to another user has to fail.
        snapIdOfThisInstall("taken-snap")
        signInOnServer("taken-snap", null, "owner")
        val (token, user) = signInOnServer(null, "phone:+33611223355", "linker")
        Session.token = token
        Session.signIn(user)
        val link = open(AddExternalIdActivity::class.java)
        snapButton(link).performClick()
        waitUntil { link.isFinishing }
        // The linking screen still finishes, and the signed-in user stays "linker".
        assertEquals("linker", Session.user?.username)
    }

    @Test
    fun deletedUserIsSignedOutAndEveryScreenReturnsToLogin() {
        // Main and Settings are both opened so the test can check that each restarts into login.
        val user = signIn("goner", "goner")
        val main = open(MainActivity::class.java)
        ActivityUtils.openSettingsActivity(main) // as the profile's settings button does
        val settings = open(SettingsActivity::class.java, shadowOf(main).nextStartedActivity)
        LocalApi.store.deleteUser(LocalApi.store.caller(adminToken()), user._id)

        RxBus.publish(RefreshNotif(false)) // a push arrives: MainActivity asks the server, which answers 401
        waitUntil { Session.token == null }
        for (screen in listOf(main, settings)) {
            val restart = shadowOf(screen).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, restart?.component?.className)
            // Each restart clears the task, so no screen of the deleted user stays behind.
            assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
        assertNull(Session.user)
    }

    // ------------------------------------------------------------------------------------------

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).also { opened.add(it) }.setup().get()

    /**
     * The "never" link on the login screen opens the phone login screen.
     */
    private fun phoneLoginScreen(): AccountKitMain {
        val login = open(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.never).performClick()
        return open(AccountKitMain::class.java, shadowOf(login).nextStartedActivity)
    }

    /** Turns the terms switch on and taps connect: the Account Kit screen the phone login asks a result of. */
    private fun askAccountKit(main: AccountKitMain): ShadowActivity.IntentForResult {
        main.findViewById<SwitchCompat>(R.id.terms_switch).performClick()
        main.findViewById<TextView>(R.id.connexion).performClick()
        idle(300)
        shadowOf(main).nextStartedActivity // Robolectric lists it with the plain started ones too
        return shadowOf(main).nextStartedActivityForResult
    }

    /** The stand-in Snapchat button that SnapLogin.getButton put into the layout. */
    private fun snapButton(screen: Activity): Button {
        // The Snap button is added as the last child of lowerLayout, so it is taken from the end.
        val lower = screen.findViewById<ViewGroup>(R.id.lowerLayout)
        return lower.getChildAt(lower.childCount - 1) as Button
    }

    /** A finger's tap: unlike performClick, it reaches the view's click listener only while the view is clickable. */
    private fun tap(view: View) {
        // Down and up 50 ms apart at (1,1) form a tap the view's touch handling turns into a
        // click; idle then runs the posted click.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle(300)
    }

    private fun startedBy(screen: Activity): Intent {
        // Launches can happen after async work, so it waits with peek, which leaves the intent in
        // place, then takes it with next.
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * The preferences the Snap login reads its external_id from.
     */
    private fun snapPrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("snap_kit_login", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the id is stored before the next step reads it.
     */
    private fun snapIdOfThisInstall(id: String) = snapPrefs().edit().putString("external_id", id).commit()

    /**
     * Signs in again on every call with the admin external id; the token is what deleteUser needs
     * as caller.
     */
    private fun adminToken(): String =
            JsonParser.parseString(LocalApi.store.signIn("admin-external-id", null, "FR", "fr").body()).asJsonObject.get("token").asString

    /** Signs a user in on the server only (by Snapchat id or phone code) with a username: its token and user. */
    private fun signInOnServer(externalId: String?, code: String?, username: String): Pair<String, User> {
        // Signs in with either an external id or a phone code, always with country "FR" and
        // language "fr".
        val token = JsonParser.parseString(LocalApi.store.signIn(externalId, code, "FR", "fr").body()).asJsonObject.get("token").asString
        // Setting a username right away makes the account a known user for later logins.
        LocalApi.store.patchMe(LocalApi.store.caller(token), JsonParser.parseString("{\"username\":\"$username\"}").asJsonObject)
        // The user is read back from the store, so it carries the _id and username the server
        // holds.
        return token to Gson().fromJson(LocalApi.store.me(LocalApi.store.caller(token)).body(), User::class.java)
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs every task that falls
     * due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/*
 * Drives the app's Firebase push handling under Robolectric. The messaging service is found
 * through the manifest's MESSAGING_EVENT declaration and fed tokens and messages directly through
 * onNewToken and onMessageReceived. Each push is a plain data bundle, and the notification it
 * posts is read back from the shadow NotificationManager, whose content intent is the intent a tap
 * would send. That intent is then given to Robolectric.buildActivity to check where the app lands.
 * Followers and stored push tokens are set up and read back through LocalApi.store.
 */
package com.galdaza.yiim

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.SplashActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.utils.prefs.Session
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push notifications (issue 19): the token, showing a push, opening it; the push service's part is played by Robolectric. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Read on every access rather than kept, so each test uses the application Robolectric made
     * for it.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    @Test
    fun newTokenIsKeptUntilSignInThenSentWhileSignedIn() {
        // Resolved from the manifest, so this fails at once if no service is declared for the
        // messaging event.
        val service = messagingService()
        service.onNewToken("token-before-sign-in")
        // Before sign-in there is no user to send the token for, so it is expected to wait in
        // Session.fcmToken.
        assertEquals("token-before-sign-in", Session.fcmToken)

        val user = signIn("push-token-user", "pushtoken")
        // Signing in should hand the waiting token to the server and then clear it, which the next
        // line checks.
        waitUntil { LocalApi.store.pushTokenOf(user._id) == "token-before-sign-in" }
        assertNull(Session.fcmToken)

        // Once signed in, a new token is expected to go straight to the server.
        service.onNewToken("token-signed-in")
        waitUntil { LocalApi.store.pushTokenOf(user._id) == "token-signed-in" }
    }

    @Test
    fun pushIsShownOnTheAppChannelAndTheBadgeAsksTheServer() {
        val me = signIn("push-show-user", "pushshow")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settles(1_000) { false } // the main screen's own start-up requests
        // The follow is made only after start-up has settled, so the badge checked next still
        // shows no notifications and only the push can make the screen ask again.
        val fanId = followedBy("push-show-fan", me._id!!)
        assertEquals(View.GONE, main.notif_count.visibility)

        receive(push("FOLLOW", fanId))

        // single() fails the test unless exactly one notification was posted.
        val notification = shadowOf(notificationManager).allNotifications.single()
        // A non-null sound on the notification's channel shows the push went to a channel that
        // plays a sound.
        assertNotNull(notificationManager.getNotificationChannel(notification.channelId)?.sound)
        // The FOLLOW type picks this subtext, while the body text comes from the push's own "text"
        // key.
        assertEquals(app.getString(R.string.SOMEONE_FOLLOWS_YOU), notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        assertEquals("pushfan follows you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The count of 1 comes from the server's notification for the follow above, not from the
        // push bundle.
        waitUntil { main.notif_count.visibility == View.VISIBLE }
        assertEquals("1", main.notif_count.text.toString())
    }

    @Test
    fun openingAMessagePushSwitchesToTheNotificationsTab() {
        signIn("push-open-user", "pushopen")
        val tap = tapOf(push("MESSAGE", "a-message-id"))
        // With the app running, a tap goes straight to MainActivity.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()

        assertEquals(2, main.main_viewpager.currentItem)
    }

    @Test
    fun openingAFollowPushWhenTheAppIsNotRunningGoesThroughSplashToTheUser() {
        val me = signIn("push-cold-user", "pushcold")
        val fanId = followedBy("push-cold-fan", me._id!!)
        // An empty process list makes the app treat itself as not running when it builds the tap
        // intent.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        // An earlier push is posted first, so two notifications exist and tapOf reads the later
        // one.
        receive(push("MESSAGE", "an-earlier-message-id"))
        val tap = tapOf(push("FOLLOW", fanId))
        // In this state the tap is expected to start SplashActivity instead of MainActivity.
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)

        val main = startApp(tap)

        assertEquals(MainActivity::class.java, main.javaClass)
        // MainActivity then starts UserActivity for the follower, whose id came in the push's
        // content.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(UserActivity::class.java.name, opened.component!!.className)
        assertEquals(fanId, opened.getStringExtra("ID"))
    }

    /** A data message with the keys the app reads (no icon, so no picture is fetched). */
    private fun push(type: String, content: String) = RemoteMessage(Bundle().apply {
        // Title and text are the same for every push; only type and content differ between tests.
        putString("type", type); putString("content", content); putString("title", "Yiim")
        putString("text", "pushfan follows you"); putString("icon", "")
    })

    /**
     * Builds a new service for each message received.
     */
    private fun receive(message: RemoteMessage) = messagingService().onMessageReceived(message)

    /** The one service that the manifest declares for Firebase's messaging events (new tokens and messages). */
    @Suppress("UNCHECKED_CAST")
    private fun messagingService(): FirebaseMessagingService {
        // Limiting the intent to this package means only the app's own declaration can resolve;
        // the !! fails fast if there is none.
        val declared = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!
        return Robolectric.buildService(Class.forName(declared.serviceInfo.name) as Class<FirebaseMessagingService>).create().get()
    }

    /** Receives [message] and returns the intent that tapping its notification sends. */
    private fun tapOf(message: RemoteMessage): Intent {
        receive(message)
        // The last posted notification is the one for message, and its PendingIntent's saved
        // intent is what a tap would fire.
        return shadowOf(shadowOf(notificationManager).allNotifications.last().contentIntent).savedIntent
    }

    /** Another user, signed in on the server only, follows [userId]; returns the follower's id. */
    private fun followedBy(externalId: String, userId: String): String {
        // The follower signs in on the server with only an external id, country FR and language
        // fr; the answer holds its token and user.
        val answer = JsonParser.parseString(LocalApi.store.signIn(externalId, null, "FR", "fr").body()).asJsonObject
        // caller turns the follower's token into the identity the follow is made by.
        LocalApi.store.follow(LocalApi.store.caller(answer.get("token").asString), userId, true)
        return answer.getAsJsonObject("user").get("_id").asString
    }
}

/*
 * Tests the Notifications tab of MainActivity against LocalApi.store. Notifications are made on
 * the store as alice or as the signed-in user, the tab is opened through btn_notif, and rows are
 * clicked, long-pressed or read through NotificationAdapter. setUp resets the store, gives
 * ShadowMediaPlayer fixed media info, signs in as me and creates alice, whose token is kept in
 * tokens. closeScreens tears down every MainActivity built by mainScreen and resets the
 * BillingClientFactory fields that the purchase tests set. Helpers lay the list out by hand so
 * rows have view holders, and idle past the app's one-second launch guard before the next launch
 * is checked.
 */
package com.galdaza.yiim

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.activities.AnswerActivity
import com.galdaza.yiim.activities.AskActivity
import com.galdaza.yiim.activities.HomeActivity
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.adapters.NotificationAdapter
import com.galdaza.yiim.fragments.NotificationsFragment
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import com.gen.rxbilling.connection.BillingClientFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 14: the Notifications tab, revealing an anonymous sender, buying reveals and managing a notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Server ids: me is the signed-in user, alice the sender of most notifications.
     */
    private lateinit var alice: String
    private lateinit var me: String

    @Before
    fun setUp() {
        LocalApi.store.reset()
        // Every media source the shadow player is asked about reports a 500 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        me = signIn("me-ext", "myself")._id!!
        alice = account("alice-ext", "alice")
    }

    @After
    fun closeScreens() {
        // runCatching keeps one failing teardown from stopping the others or hiding the test's
        // result.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        // The billing fields are shared by all tests, so they are reset here.
        BillingClientFactory.paid = false
        BillingClientFactory.bought.clear()
    }

    @Test
    fun notificationsListTheKnownKindsOpenTheirTargetsAndRefreshClearsTheBadge() {
        // Builds one notification of each kind for me: alice follows me, wizzes me, asks me
        // openly, comments on my post, and answers my question.
        LocalApi.store.follow(LocalApi.store.caller(aliceToken), me, true)
        LocalApi.store.wizz(LocalApi.store.caller(aliceToken), me)
        ask(anonymous = false)
        LocalApi.store.post(LocalApi.store.caller(Session.token), json("text" to "my story"))
        val post = JsonParser.parseString(LocalApi.store.userPosts(LocalApi.store.caller(Session.token), "me").body()).asJsonArray[0].asJsonObject.get("_id").asString
        LocalApi.store.commentPost(LocalApi.store.caller(aliceToken), post, json("text" to "nice"))
        LocalApi.store.sendMessage(LocalApi.store.caller(Session.token), json("uid" to alice, "text" to "how are you?"), false)
        val question = JsonParser.parseString(LocalApi.store.notifications(LocalApi.store.caller(aliceToken)).body()).asJsonArray[0].asJsonObject.getAsJsonObject("message").get("_id").asString
        LocalApi.store.answer(LocalApi.store.caller(aliceToken), json("messageId" to question, "text" to "fine"))
        val main = mainScreen()
        val tab = notifTab(main)

        // Kind of each notification, mapped to the activity a tap on its row must start.
        val targets = mapOf("FOLLOW" to UserActivity::class.java, "WIZZ" to UserActivity::class.java, "MESSAGE" to AnswerActivity::class.java,
                "COMMENT_POST" to HomeActivity::class.java, "ANSWER" to AskActivity::class.java)
        // Waits until exactly these five kinds are listed.
        waitUntil { kinds(tab).toSet() == targets.keys }
        for ((kind, screen) in targets) {
            rowOf(tab, kind).performClick()
            // opened also waits out the launch guard, so the next row's tap launches too.
            opened(screen)
        }

        newWizzBadge(main)
        // This refresh reloads the list and clears the badge.
        tab.onRefresh()
        waitUntil { main.notif_count.visibility == View.GONE }
        assertEquals(targets.size, kinds(tab).size) // the cached list, each notification once
        newWizzBadge(main)
        tab.onRefresh() // within 20 s of the last one: nothing is reloaded and the badge stays
        // One second of looper time, well inside 20 s, so the second refresh is still within the
        // window.
        idle(1000)
        assertEquals(View.VISIBLE, main.notif_count.visibility)
    }

    @Test
    fun noNotificationShowsTheSharePrompt() {
        val tab = notifTab(mainScreen())
        // With no notification the share view is shown.
        waitUntil { tab.requireView().findViewById<View>(R.id.share).visibility == View.VISIBLE }
    }

    @Test
    fun revealAnAnonymousSenderSpendsOneRevealAndWithoutAnyOpensThePremiumDialog() {
        ask(anonymous = true)
        val tab = notifTab(mainScreen())
        waitUntil { kinds(tab) == listOf("MESSAGE_ANONYMOUS") }

        // With no reveal left, tapping the picture opens the premium dialog, recognised by its
        // pack_10 view.
        rowOf(tab, "MESSAGE_ANONYMOUS").findViewById<View>(R.id.iv_picture).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.pack_10) != null)
        ShadowDialog.getLatestDialog().dismiss()

        // Gives me one reveal on the store, then reloads Session.user so the app sees reveal_count
        // 1.
        LocalApi.store.patchMe(LocalApi.store.caller(Session.token), json("reveal_count" to 1))
        Session.userUpdate()
        waitUntil { Session.user?.reveal_count == 1 }
        rowOf(tab, "MESSAGE_ANONYMOUS").findViewById<View>(R.id.iv_picture).performClick()
        // button_right in the reveal dialog spends the reveal.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_right).performClick()
        // The store's reveal_count drops from 1 to 0.
        waitUntil { meOnServer().get("reveal_count").asInt == 0 }
        tab.onRefresh()
        // After a refresh the first notification names alice as its sender.
        waitUntil { (list(tab).adapter as NotificationAdapter).items[0].created_by?.username == "alice" }
    }

    @Test
    fun buyingRevealsStartsThePurchaseWhichTheUnpaidStoreRefuses() {
        ask(anonymous = true)
        val tab = notifTab(mainScreen())
        waitUntil { kinds(tab).isNotEmpty() }
        rowOf(tab, "MESSAGE_ANONYMOUS").findViewById<View>(R.id.iv_picture).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // confirm starts buying the pack.
        dialog.findViewById<View>(R.id.confirm).performClick()
        idle(500)
        assertFalse(dialog.isShowing)
        // reveal_count must still be 0 after a one-second check.
        assertFalse(settles(1000) { meOnServer().get("reveal_count").asInt != 0 })
    }

    @Test
    fun aPaidPackOfTenIsGrantedOnTheServer() {
        // With paid set, the purchase goes through and the server grants ten reveals.
        BillingClientFactory.paid = true
        ask(anonymous = true)
        val main = mainScreen()
        val tab = notifTab(main)
        waitUntil { kinds(tab).isNotEmpty() }
        rowOf(tab, "MESSAGE_ANONYMOUS").findViewById<View>(R.id.iv_picture).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The price of the pack of ten as the dialog shows it.
        assertEquals("2,99 €", dialog.findViewById<TextView>(R.id.tv_10_price).text.toString())
        dialog.findViewById<View>(R.id.confirm).performClick()
        idle(500)
        waitUntil { meOnServer().get("reveal_count").asInt == 10 }
        // The toast formats coins_reloaded with the count 10.
        waitUntil { ShadowToast.getTextOfLatestToast() == String.format(main.getString(R.string.coins_reloaded), 10) }
        // Exactly one purchase, of the pack_coins_10 product.
        assertEquals(listOf("pack_coins_10"), BillingClientFactory.bought)
    }

    @Test
    fun manageANotificationFromItsSheet() {
        // Three notifications for me: an anonymous question, alice's comment on my post, and an
        // open question.
        ask(anonymous = true)
        LocalApi.store.post(LocalApi.store.caller(Session.token), json("text" to "my story"))
        val post = JsonParser.parseString(LocalApi.store.userPosts(LocalApi.store.caller(Session.token), "me").body()).asJsonArray[0].asJsonObject.get("_id").asString
        LocalApi.store.commentPost(LocalApi.store.caller(aliceToken), post, json("text" to "nice"))
        ask(anonymous = false)
        val tab = notifTab(mainScreen())
        waitUntil { kinds(tab).size == 3 }

        // STOP_NOTIF on the comment turns notif_enabled off on the commented post.
        sheet(tab, "COMMENT_POST", R.string.STOP_NOTIF)
        waitUntil { !JsonParser.parseString(LocalApi.store.userPosts(LocalApi.store.caller(Session.token), "me").body()).asJsonArray[0].asJsonObject.get("notif_enabled").asBoolean }

        sheet(tab, "MESSAGE_ANONYMOUS", R.string.REPORT)
        // Report opens a list of reasons, and insults is picked by its text.
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, tab.getString(R.string.REPORT_INSULTS))
        waitUntil { LocalApi.store.reportCount() == 1 }

        // Blocking alice makes her next question answer 403, and unblocking brings back 200; each
        // check inside the wait sends a new question, so my notifications grow as it polls.
        sheet(tab, "MESSAGE", R.string.BLOCK)
        waitUntil { ask(anonymous = false) == 403 }
        sheet(tab, "MESSAGE", R.string.UNBLOCK)
        waitUntil { ask(anonymous = false) == 200 }

        // The sender of an unrevealed anonymous question comes without a profile, so the sheet offers Block only.
        sheet(tab, "MESSAGE_ANONYMOUS", R.string.BLOCK)
        // Blocking from the anonymous notification also blocks alice's anonymous questions.
        waitUntil { ask(anonymous = true) == 403 }
    }

    @Test
    fun aLongPressOpensTheSheetWithoutAlsoOpeningTheNotification() {
        LocalApi.store.post(LocalApi.store.caller(Session.token), json("text" to "my story"))
        val post = JsonParser.parseString(LocalApi.store.userPosts(LocalApi.store.caller(Session.token), "me").body()).asJsonArray[0].asJsonObject.get("_id").asString
        LocalApi.store.commentPost(LocalApi.store.caller(aliceToken), post, json("text" to "nice"))
        val tab = notifTab(mainScreen())
        waitUntil { kinds(tab) == listOf("COMMENT_POST") }
        val row = rowOf(tab, "COMMENT_POST")
        // Keeps the dialog shown before the press, so a new sheet is recognised by identity.
        val before = ShadowDialog.getLatestDialog()
        // A down event, one second of looper time, then an up at the same point: a long press made
        // of touch events, so a click could also fire on the release.
        val down = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(1000)
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle(300)
        assertTrue(ShadowDialog.getLatestDialog() !== before)
        // The release started no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun tappingThePictureOfAnAnonymousNotificationWhoseMessageIsGone() {
        val tab = notifTab(mainScreen())
        // Waits for the empty state, so the list is loaded before an item is added by hand.
        waitUntil { tab.requireView().findViewById<View>(R.id.share).visibility == View.VISIBLE }
        // A COMMENT notification marked anonymous, with alice as created_by and no message.
        val notif = json("kind" to "COMMENT", "is_anonymous" to true).apply {
            add("created_by", JsonParser.parseString(LocalApi.store.showUser(LocalApi.store.caller(Session.token), alice).body()))
        }
        (list(tab).adapter as NotificationAdapter).apply { addItem(Gson().fromJson(notif, Notification::class.java)); notifyDataSetChanged() }
        rowOf(tab, "COMMENT").findViewById<View>(R.id.iv_picture).performClick()
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun onlyAnAdminDeletesANotification() {
        // Signs in as the admin-external-id account, which replaces me as the session user.
        val admin = signIn("admin-external-id", "yiim")
        LocalApi.store.sendMessage(LocalApi.store.caller(aliceToken), json("uid" to admin._id!!, "text" to "hi boss"), false)
        val tab = notifTab(mainScreen())
        waitUntil { kinds(tab) == listOf("MESSAGE") }
        sheet(tab, "MESSAGE", R.string.DELETE)
        // The store no longer holds any notification for the admin.
        waitUntil { JsonParser.parseString(LocalApi.store.notifications(LocalApi.store.caller(Session.token)).body()).asJsonArray.size() == 0 }
        waitUntil { ShadowToast.getTextOfLatestToast() == tab.getString(R.string.notif_deleted) }
        waitUntil { kinds(tab).isEmpty() } // the refresh after the change loads from the server
    }

    /** Alice wizzes me and a push tells the app, which shows the badge. */
    private fun newWizzBadge(main: MainActivity) {
        LocalApi.store.wizz(LocalApi.store.caller(aliceToken), me)
        RxBus.publish(RefreshNotif(false)) // what the push receiver publishes
        waitUntil { main.notif_count.visibility == View.VISIBLE }
    }

    /** Alice asks me a question; the server's answer status. */
    private fun ask(anonymous: Boolean): Int =
        LocalApi.store.sendMessage(LocalApi.store.caller(aliceToken), json("uid" to me, "text" to "who am I?", "is_anonymous" to anonymous), false).status()

    /**
     * alice's token from tokens; getValue throws if account hasn't been run for her.
     */
    private val aliceToken: String get() = tokens.getValue(alice)


    /**
     * Tokens of the accounts made by account, keyed by user id.
     */
    private val tokens = HashMap<String, String>()

    /** Another account on the server; its id. */
    private fun account(externalId: String, username: String): String {
        // Signs in with an external id and no phone, then sets username and fullname on the new
        // account.
        val token = JsonParser.parseString(LocalApi.store.signIn(externalId, null, "FR", "fr").body()).asJsonObject.get("token").asString
        LocalApi.store.patchMe(LocalApi.store.caller(token), json("username" to username, "fullname" to username))
        return LocalApi.store.userIdOfToken(token).also { tokens[it] = token }
    }

    /**
     * Builds a JsonObject from pairs: Booleans and Numbers keep their JSON types, and anything
     * else is written as its toString, so "uid" to alice gives a string field.
     */
    private fun json(vararg fields: Pair<String, Any>): JsonObject = JsonObject().apply {
        fields.forEach { (k, v) -> when (v) { is Boolean -> addProperty(k, v); is Number -> addProperty(k, v); else -> addProperty(k, v.toString()) } }
    }

    /**
     * The signed-in user as the store sees it, read for reveal_count.
     */
    private fun meOnServer(): JsonObject = JsonParser.parseString(LocalApi.store.me(LocalApi.store.caller(Session.token)).body()).asJsonObject

    /**
     * Every MainActivity controller made by mainScreen, torn down after each test.
     */
    private val screens = ArrayList<ActivityController<*>>()

    private fun mainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { screens.add(it) }.setup().get()

    /**
     * Taps the tab, waits for a NotificationsFragment that has a view, and returns the first one.
     */
    private fun notifTab(main: MainActivity): NotificationsFragment {
        main.btn_notif.performClick()
        waitUntil { main.supportFragmentManager.fragments.any { it is NotificationsFragment && it.view != null } }
        return main.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().first()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun list(tab: NotificationsFragment): RecyclerView = tab.requireView().findViewById(R.id.recycler_view)

    /**
     * Kinds of the adapter's items in adapter order, so an index here is an adapter position for
     * rowOf.
     */
    private fun kinds(tab: NotificationsFragment): List<String?> = (list(tab).adapter as NotificationAdapter).items.map { it.kind }

    /** The row of the first notification of [kind], laid out. */
    private fun rowOf(tab: NotificationsFragment, kind: String): View {
        val list = list(tab)
        // A 1000 x 4000 layout gives the rows of these short lists holders; indexOf picks the
        // first row of that kind, and a missing kind gives -1, a null holder and a failing !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(kinds(tab).indexOf(kind))!!.itemView
    }

    /** Long-presses the row of [kind] and picks [action] in its sheet. */
    private fun sheet(tab: NotificationsFragment, kind: String, action: Int) {
        rowOf(tab, kind).performLongClick()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, tab.getString(action))
        // Lets 1 100 ms pass for the launch guard, then clears any activity the action started so
        // later checks see only new launches.
        idle(1100)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    private fun clickText(root: View, text: String) {
        // Depth-first search for the first TextView whose text equals [text].
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var v = find(root)!!
        // Climbs to the nearest view that has a click listener, so a listener set on a parent row
        // is found too; throws if no view up to the root has one.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The next started activity, which must be of [type]; then lets the app's one-second guard against double launches pass. */
    private fun opened(type: Class<out Activity>): Intent {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // A null intent fails this assertion with a null class name instead of throwing.
        assertEquals(type.name, intent?.component?.className)
        idle(1100)
        return intent
    }
}

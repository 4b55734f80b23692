/*
 * Drives UserActivity, another user's profile, under Robolectric against the local API server.
 * setUp signs the profile owner and then the app's user in on the server, so Session.token ends as
 * the viewer's while otherToken keeps the owner's. Tests seed questions, posts and follows through
 * LocalApi.store, open the profile with open, tap its views, then wait with waitUntil or idle
 * until server and screen agree. Every MediaPlayer created is recorded, so the order of the sounds
 * played can be checked.
 */
package com.galdaza.yiim

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.galdaza.yiim.activities.AskActivity
import com.galdaza.yiim.activities.MessageActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.activities.UsersActivity
import com.galdaza.yiim.adapters.BucketItem
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.objects.RxBus
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Another user's profile (issue 17): UserActivity, opened as ActivityUtils opens it, against the local API server. */
@RunWith(RobolectricTestRunner::class)
class UserProfileTest {

    private lateinit var other: User
    /**
     * Captured right after the owner's signIn, because the viewer's signIn then replaces
     * Session.token.
     */
    private lateinit var otherToken: String
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Source resource ids in creation order; after a gem and then a wizz this is [gem, bapbapbap].
     */
    private val sounds get() = players.map { it.sourceResId }

    @Before
    fun setUp() {
        // The store outlives each test, so users, messages and reports are wiped before anyone
        // signs in.
        LocalApi.store.reset()
        other = signIn("u17-other", "otheruser")
        otherToken = Session.token!!
        signIn("u17-me", "meuser")
        // Nulling bestFriends lets the wait below tell when Session.userUpdate has filled it again
        // from the server.
        Session.bestFriends = null
        Session.userUpdate()
        waitUntil { Session.bestFriends != null }
        val context = RuntimeEnvironment.getApplication()
        // MediaInfo(100, 0) gives each of these sources a 100 ms duration and no preparation delay
        // in the shadow MediaPlayer.
        for (raw in listOf(R.raw.gem, R.raw.bapbapbap))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${context.packageName}/$raw"), ShadowMediaPlayer.MediaInfo(100, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /** Lets ActivityUtils' one-second launch guard run out before the next test. */
    @After
    fun settle() = idle(2.0)

    @Test
    fun viewingCountsOneViewAndPagesTheQuestionsAsTheListScrolls() {
        // 25 answered questions plus the header row make 26 adapter items; the first load is
        // awaited at 21 or more, and only the scroll below may bring it to exactly 26.
        repeat(25) { askAndAnswer("question $it") }
        val profile = open("USER", Gson().toJson(other))
        assertEquals("@otheruser", profile.findViewById<TextView>(R.id.username).text.toString())
        waitUntil { profile.fastAdapter.adapterItemCount >= 21 }
        val list = profile.findViewById<RecyclerView>(R.id.recycler_view)
        // Jumping to the last row and scrolling past it reaches the end of the list, which makes
        // the profile ask for the next page.
        list.scrollToPosition(profile.fastAdapter.adapterItemCount - 1)
        list.scrollBy(0, 5000)
        waitUntil { profile.fastAdapter.adapterItemCount == 26 }
        assertEquals(25, profile.fastAdapter.adapterItems.filterIsInstance<QuestionItem>().map { it.config.feedMessage?._id }.distinct().size)

        // A second opening, by id after the first by user JSON, must still leave the server's
        // view_count at 1.
        open("ID", other._id!!)
        assertEquals(1, serverUser(other._id!!).view_count)
    }

    @Test
    fun aQuestionOpensItsThreadAndTheHeaderCountsOpenTheLists() {
        askAndAnswer("what is up?")
        val profile = open("ID", other._id!!)
        waitUntil { profile.fastAdapter.adapterItemCount == 2 }
        val list = profile.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 0 is the profile header and row 1 the one answered question.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.base_layout).performClick()
        val thread = shadowOf(profile.application).nextStartedActivity
        assertEquals(AskActivity::class.java.name, thread.component!!.className)
        assertTrue(thread.getStringExtra("FEED_MESSAGE")!!.contains("what is up?"))

        // Moves the clock two seconds so ActivityUtils' guard from the thread launch has run out;
        // otherwise the followers launch would be dropped.
        idle(2.0)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.FOLLOWERS).performClick()
        idle(1.0)
        val followers = shadowOf(profile).nextStartedActivity
        assertEquals(UsersActivity::class.java.name, followers.component!!.className)
        assertEquals("Followers", followers.getStringExtra("TYPE"))
        assertEquals(other._id, followers.getStringExtra("USER_ID"))
    }

    @Test
    fun thePostsButtonListsTheirPosts() {
        LocalApi.store.post(LocalApi.store.caller(otherToken), JsonParser.parseString("{\"text\":\"my post\"}").asJsonObject)
        askAndAnswer("a question")
        val profile = open("ID", other._id!!)
        // the first page's rows make the endless scroll ask for page 1; a tap while that is loading is dropped
        waitUntil { profile.fastAdapter.adapterItemCount == 2 && profile.page == 2 && !profile.isLoading }
        profile.findViewById<View>(R.id.show_posts).performClick()
        waitUntil { profile.fastAdapter.adapterItems.any { it is BucketItem } }
        assertEquals(listOf("my post"), profile.fastAdapter.adapterItems.filterIsInstance<BucketItem>().map { it.config.bucketMessage?.text })
        assertFalse(profile.fastAdapter.adapterItems.any { it is QuestionItem })
    }

    @Test
    fun aPrivateProfileShowsTheEmptyState() {
        // The owner turns the profile private with their own token; even with an answered question
        // the viewer then gets the empty state.
        LocalApi.store.patchMe(LocalApi.store.caller(otherToken), JsonParser.parseString("{\"is_private\":true}").asJsonObject)
        askAndAnswer("hidden")
        val profile = open("ID", other._id!!)
        waitUntil { profile.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertEquals(profile.getString(R.string.PRIVATE_PROFILE_DESC), profile.findViewById<TextView>(R.id.empty_title).text.toString())
    }

    @Test
    fun followAndUnfollowGoThroughTheServer() {
        val profile = open("ID", other._id!!)
        profile.findViewById<View>(R.id.follow).performClick()
        // The server is checked first, then mUser, the screen's copy of the user, so both the
        // request and the screen's update are covered.
        waitUntil { serverUser(other._id!!).is_following }
        waitUntil { profile.mUser!!.is_following }
        assertEquals(1, serverUser(other._id!!).total_followers)
        profile.findViewById<View>(R.id.follow).performClick()
        waitUntil { !serverUser(other._id!!).is_following }
    }

    @Test
    fun theButtonGivesAGemThenSendsWizzes() {
        val profile = open("ID", other._id!!)
        val button = profile.findViewById<TextView>(R.id.wizz)
        // First tap: no gem given yet, so the server records one gift, the gem sound plays once
        // and the button text becomes the wizz icon string.
        button.performClick()
        idle(1.0)
        waitUntil { serverUser(other._id!!).gave_gift }
        assertEquals(1, serverUser(other._id!!).gifts_count)
        assertEquals(listOf(R.raw.gem), sounds)
        assertEquals(profile.getString(R.string.ic_wizz), button.text.toString())

        // Each later tap sends a wizz: one more WIZZ notification for the owner, bapbapbap after
        // the gem sound, and a 1000 ms vibration.
        button.performClick()
        idle(3.0)
        waitUntil { wizzesReceived() == 1 }
        assertEquals(listOf(R.raw.gem, R.raw.bapbapbap), sounds)
        val vibrator = profile.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
        assertEquals(1000L, shadowOf(vibrator).milliseconds)

        button.performClick()
        idle(3.0)
        waitUntil { wizzesReceived() == 2 }
    }

    @Test
    fun theUserMenuBlocksReportsTurnsOnNotificationsAndAddsABestFriend() {
        LocalApi.store.follow(LocalApi.store.caller(otherToken), Session.userId, true)
        val profile = open("ID", other._id!!)
        // tapMenu reopens the menu sheet for every entry and matches it by its string, so a
        // missing entry fails listing the entries shown.
        tapMenu(profile, R.string.TURN_ON_NOTIF)
        waitUntil { serverUser(other._id!!).notif_enabled }
        tapMenu(profile, R.string.ADD_BESTFRIEND)
        waitUntil { me().bestfriends!!.any { it._id == other._id } }
        tapMenu(profile, R.string.REPORT)
        tapSheet(R.string.REPORT_FAKE)
        assertEquals(profile.getString(R.string.USER_REPORTED), ShadowToast.getTextOfLatestToast())
        waitUntil { LocalApi.store.reportCount() == 1 }
        tapMenu(profile, R.string.BLOCK)
        waitUntil { serverUser(other._id!!).is_blocked }
        waitUntil { profile.mUser!!.is_blocked }
        tapMenu(profile, R.string.UNBLOCK)
        waitUntil { !serverUser(other._id!!).is_blocked }
    }

    @Test
    fun anAdminDeletesTheUserFromTheMenu() {
        // signIn without a username sets only the token; Session.signIn(me()) then stores that
        // account's server record as the session user.
        signIn("admin-external-id")
        Session.signIn(me())
        val profile = open("ID", other._id!!)
        tapMenu(profile, R.string.DELETE)
        // Deletion shows as the server refusing a new sign-in for the owner's external id with
        // status 400.
        waitUntil { LocalApi.store.signIn("u17-other", null, "FR", "fr").status() == 400 }
    }

    @Test
    fun theSendButtonAsksThisUser() {
        val profile = open("ID", other._id!!)
        profile.findViewById<View>(R.id.send_button).performClick()
        idle(1.0)
        val ask = shadowOf(profile).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, ask.component!!.className)
        assertEquals(other._id, ask.getStringExtra("ID"))
        assertEquals("otheruser", ask.getStringExtra("USER_NAME"))
        assertEquals("ASK", ask.getStringExtra("TYPE"))
    }

    @Test
    fun aDoubleTapOnFollowFollowsOnce() {
        val profile = open("ID", other._id!!)
        val follow = profile.findViewById<View>(R.id.follow)
        follow.performClick()
        follow.performClick() // before the first answer: both taps ask to follow
        waitUntil { serverUser(other._id!!).is_following && profile.mUser!!.is_following }
        // settles answers false because mUser.is_following stays true for the whole second: the
        // second tap neither toggles it back nor counts a second follower.
        assertFalse(settles(1000) { !profile.mUser!!.is_following })
        assertEquals(1, profile.mUser!!.total_followers)
    }

    @Test
    fun aPullAfterAnEmptyRefreshLoadsAgainAndEnds() {
        val profile = open("ID", other._id!!)
        val layout = profile.findViewById<SmartRefreshLayout>(R.id.swipe_refresh)
        // This first pull finds no answers, and the refresh must still end.
        pull(profile, layout)
        waitUntil { !layout.isRefreshing } // the profile has no answers yet
        askAndAnswer("now there is one")
        pull(profile, layout)
        waitUntil { !layout.isRefreshing && profile.fastAdapter.adapterItems.any { it is QuestionItem } }
    }

    @Test
    fun thePostsListIsNotRepeatedAsItScrolls() {
        repeat(3) { LocalApi.store.post(LocalApi.store.caller(otherToken), JsonParser.parseString("{\"text\":\"post $it\"}").asJsonObject) }
        val profile = open("ID", other._id!!)
        waitUntil { !profile.isLoading }
        profile.findViewById<View>(R.id.show_posts).performClick()
        waitUntil { profile.fastAdapter.adapterItems.any { it is BucketItem } }
        val list = profile.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(profile.fastAdapter.adapterItemCount - 1)
        list.scrollBy(0, 5000)
        // settles answers false when the posts stay at three for a second after scrolling past the
        // end, so none are appended again.
        assertFalse(settles(1000) { profile.fastAdapter.adapterItems.filterIsInstance<BucketItem>().size > 3 })
    }

    @Test
    fun aMessageOfTheSecondPageIsDeletedFromTheList() {
        repeat(25) { askAndAnswer("question $it") }
        val profile = open("ID", other._id!!)
        waitUntil { profile.fastAdapter.adapterItemCount >= 21 }
        val list = profile.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(profile.fastAdapter.adapterItemCount - 1)
        list.scrollBy(0, 5000)
        waitUntil { profile.fastAdapter.adapterItemCount == 26 && !profile.isLoading }
        fun ids() = profile.fastAdapter.adapterItems.filterIsInstance<QuestionItem>().map { it.config.feedMessage?._id }
        // ids() holds questions only, so index 22 is the 23rd question, past the first twenty.
        val gone = ids()[22]
        RxBus.publish(DeleteMessage(gone!!)) // what the thread screen publishes once the message is deleted
        // The count is read with no looper idle after publish, so the row must be gone at once: 25
        // questions become 24.
        assertEquals(24, ids().size)
        assertFalse(ids().contains(gone))
    }

    /**
     * Waits out any load in progress, since one is running while the list loads, then marks the
     * layout refreshing and calls onRefresh without a drag gesture; isRefreshing turning false
     * shows the refresh ended.
     */
    private fun pull(profile: UserActivity, layout: SmartRefreshLayout) {
        waitUntil { !profile.isLoading }
        layout.isRefreshing = true
        profile.onRefresh(layout)
    }

    /**
     * Idles two seconds so the previous launch's guard has expired, builds the activity with one
     * extra (USER with user JSON, or ID with an id), waits until the user is loaded and a row
     * exists, then idles one more second.
     */
    private fun open(key: String, value: String): UserActivity {
        idle(2.0)
        val intent = Intent(RuntimeEnvironment.getApplication(), UserActivity::class.java).putExtra(key, value)
        val profile = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        waitUntil { profile.mUser?.username != null && profile.fastAdapter.adapterItemCount > 0 }
        idle(1.0)
        return profile
    }

    /**
     * Advances the main looper's clock, running each post due in that span; 0.5 becomes 500 ms.
     */
    private fun idle(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /** The signed-in user sends [text] to the other user, who answers it. */
    private fun askAndAnswer(text: String) {
        val store = LocalApi.store
        store.sendMessage(store.caller(Session.token), JsonParser.parseString("{\"uid\":\"${other._id}\",\"text\":\"$text\"}").asJsonObject, false)
        // The question is read back from the owner's first notification, taken as the one just
        // sent, and answered with the owner's token so it appears on the profile.
        val notif = JsonParser.parseString(store.notifications(store.caller(otherToken)).body()).asJsonArray[0].asJsonObject
        val answer = JsonObject().apply { addProperty("messageId", notif.getAsJsonObject("message").get("_id").asString); addProperty("text", "answer") }
        store.answer(store.caller(otherToken), answer)
    }

    /**
     * Inside this class this member is chosen over the top-level serverUser helper; it reads the
     * user with [id] through the viewer's token, so flags such as is_following and is_blocked are
     * seen from the viewer's side.
     */
    private fun serverUser(id: String): User = Gson().fromJson(LocalApi.store.showUser(LocalApi.store.caller(Session.token), id).body(), User::class.java)

    private fun me(): User = Gson().fromJson(LocalApi.store.me(LocalApi.store.caller(Session.token)).body(), User::class.java)

    private fun wizzesReceived() = JsonParser.parseString(LocalApi.store.notifications(LocalApi.store.caller(otherToken)).body()).asJsonArray
            .count { it.asJsonObject.get("kind").asString == "WIZZ" }

    private fun tapMenu(profile: UserActivity, item: Int) {
        profile.findViewById<View>(R.id.button_right).performClick()
        tapSheet(item)
    }

    private fun tapSheet(item: Int) {
        val sheet = ShadowDialog.getLatestDialog()
        val text = sheet.context.getString(item)
        // The sheet's entries are the children of the LinearLayout with id container found
        // anywhere under the dialog's decor view; each entry's TextView with id text holds its
        // title.
        val container = views(sheet.window!!.decorView).filterIsInstance<LinearLayout>().first { it.id == R.id.container }
        val items = (0 until container.childCount).map { container.getChildAt(it) }
        (items.firstOrNull { it.findViewById<TextView>(R.id.text).text.toString() == text }
                ?: throw AssertionError("no $text in " + items.map { it.findViewById<TextView>(R.id.text).text })).performClick()
        idle(0.5)
    }

    /**
     * Depth-first list of [v] and every view under it, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}

/*
 * Checks the signed-in user's own profile tab in MainActivity against LocalApi.store. It covers
 * header counts, the answered-questions list, revealing anonymous askers, popularity and profile
 * sharing, reaction polls, and the screens that the header and buttons start. Tests seed Members
 * (alice, bob) through the store. openProfile then signs one in, builds MainActivity and taps its
 * profile button to reach the ProfileFragment. Position 0 of the list is the header and questions
 * start at 1. Rows are found by scrolling and reading visible texts, and refreshes call the
 * SwipeRefreshLayout's registered listener directly. started checks the class of the next launched
 * activity and idles one second after it.
 */
package com.galdaza.yiim

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galdaza.yiim.activities.AskActivity
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.MessageActivity
import com.galdaza.yiim.activities.ReactionsActivity
import com.galdaza.yiim.activities.SettingsActivity
import com.galdaza.yiim.activities.ShareLinkActivity
import com.galdaza.yiim.activities.UsersActivity
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.fragments.ProfileFragment
import com.galdaza.yiim.utils.ReactionsSet
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.JsonParser
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.android.synthetic.main.activity_reactions.*
import kotlinx.android.synthetic.main.activity_share.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 16: the own profile tab and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each test, so every test starts from the same screen state.
        resetScreenState()
    }

    @Test
    fun theProfileShowsTheUserAndItsAnsweredQuestionsAndOpensItsScreens() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        // Gives bob one profile photo, so the header's photo pager has a page to tap.
        bob.patch("{\"photos\":[\"http://localhost:8089/uploads/files/bob.jpeg\"]}")
        // One follow and one gem from alice: the header should show 1 follower and a gem count of
        // 1.
        alice.follow(bob); alice.gem(bob)
        bob.answer(alice.ask(bob, "First question?"), "First answer")
        val profile = openProfile(bob)
        val screen = profile.requireView()

        waitForUi { profileTexts(screen).contains("First question?") }
        // The header shows the username with an "@" prefix, next to the counts.
        assertTrue(profileTexts(screen).containsAll(listOf("@bob", "First answer", "1", "1\uD83D\uDC8E")))

        bob.answer(alice.ask(bob, "Second question?"), "Second answer")
        // The second question is added after the profile loaded, so it shows only after the
        // refresh; profileRowWith keeps retrying until it does.
        profilePullToRefresh(screen)
        profileRowWith(screen, "Second question?")

        profileRowWith(screen, "Second question?").findViewById<View>(R.id.base_layout).performClick()
        // Tapping a question row hands AskActivity the question's JSON in FEED_MESSAGE.
        assertEquals("Second question?", started(AskActivity::class.java).getStringExtra("FEED_MESSAGE")!!.let {
            JsonParser.parseString(it).asJsonObject["text"].asString })
        tapAndSettle(profileHeader(screen).findViewById(R.id.FOLLOWERS))
        // The followers and following counters open the same UsersActivity, told apart by TYPE.
        assertEquals("Followers", started(UsersActivity::class.java).getStringExtra("TYPE"))
        tapAndSettle(profileHeader(screen).findViewById(R.id.following))
        assertEquals("Following", started(UsersActivity::class.java).getStringExtra("TYPE"))
        tapAndSettle(profileHeader(screen).findViewById(R.id.gems))
        // The gem counter opens a dialog instead of a screen; its decor view must contain the
        // GIFT_EXPLANATION_TITLE text.
        assertTrue(profileTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.GIFT_EXPLANATION_TITLE)))
        tapAndSettle(screen.findViewById(R.id.btn_settings))
        started(SettingsActivity::class.java)
        (screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewpager)).let { pager ->
            waitForUi { pager.childCount > 0 }
            // Clicks the first pager page's iv_photo if it has one, else the page itself; either
            // must start SettingsActivity.
            pager.getChildAt(0).let { page -> (page.findViewById<View>(R.id.iv_photo) ?: page).performClick() }
        }
        started(SettingsActivity::class.java)
        tapAndSettle(screen.findViewById(R.id.fab))
        // The fab starts MessageActivity with TYPE "STORY".
        assertEquals("STORY", started(MessageActivity::class.java).getStringExtra("TYPE"))
    }

    @Test
    fun revealingWhoAskedFromTheListWithARevealLeftAndWithout() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        bob.answer(alice.ask(bob, "Guess who?", anonymous = true), "No idea")
        bob.answer(alice.ask(bob, "Again?", anonymous = true), "Still no idea")
        // One reveal for two anonymous questions: the first reveal uses it, and the second finds
        // none left.
        bob.patch("{\"reveal_count\":1}")
        val screen = openProfile(bob).requireView()

        profileRowWith(screen, "Guess who?").findViewById<View>(R.id.question_picture).performClick()
        // The confirm button reuses the LOGOUT_YES text.
        clickDialogEntry(app.getString(R.string.LOGOUT_YES))
        waitForUi { profileRowWith(screen, "Guess who?").findViewById<TextView>(R.id.question_user).text.toString() == "alice" }
        // The server's reveal_count drops from 1 to 0.
        assertEquals(0, bob.me()["reveal_count"].asInt)

        // Waits for the session to hold 0 as well, so the second tap is judged on an empty count.
        waitForUi { Session.user?.reveal_count == 0 }
        val before = ShadowDialog.getLatestDialog()
        profileRowWith(screen, "Again?").findViewById<View>(R.id.question_picture).performClick()
        val premium = ShadowDialog.getLatestDialog()
        // With no reveal left, a new dialog opens. It must differ from the earlier one and be
        // showing, and the asker stays hidden.
        assertTrue(premium != null && premium !== before && premium.isShowing)
        assertEquals(app.getString(R.string.ANONYMOUS), profileRowWith(screen, "Again?").findViewById<TextView>(R.id.question_user).text.toString())
    }

    @Test
    fun sharingThePopularityExplainsAZeroAndOtherwiseSendsTheSticker() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        val screen = openProfile(bob).requireView()

        val before = ShadowDialog.getLatestDialog()
        tapAndSettle(screen.findViewById(R.id.popularity_button))
        // At zero popularity, a dialog explains and no share activity is started.
        assertTrue(ShadowDialog.getLatestDialog().let { it != null && it !== before })
        assertEquals(null, shadowOf(app).peekNextStartedActivity())

        alice.view(bob)
        profilePullToRefresh(screen)
        // One view from alice makes the popularity 1.0 once the refresh reaches the session.
        waitForUi { Session.user?.popularity == 1.0 }
        tapAndSettle(screen.findViewById(R.id.popularity_button))
        val snap = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, snap.action)
        // The shared text carries bob's profile link and has an image stream attached.
        assertTrue(snap.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://sampleapp.example/bob"))
        assertTrue(snap.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun theViewCountAppearsOnceTheFirstViewIsLoaded() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        val screen = openProfile(bob).requireView()
        waitForUi { profileTexts(screen).contains("@bob") }
        alice.view(bob)
        profilePullToRefresh(screen)
        waitForUi { Session.user?.view_count == 1 }
        // The view counter appears in the header only once the session's view_count is 1.
        waitForUi { profileTexts(profileHeader(screen)).contains("1\uD83D\uDC40") }
    }

    @Test
    fun aReusedQuestionRowDropsThePreviousLockLabelReactionsAndHiddenComments() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        // Answers a new question from alice with "Yes"; flags is a raw JSON fragment spliced into
        // the body.
        fun answer(question: String, flags: String) = LocalApi.store.answer(LocalApi.store.caller(bob.token),
                JsonParser.parseString("{\"messageId\":\"${alice.ask(bob, question)}\",\"text\":\"Yes\",$flags}").asJsonObject)
        // bob posts a reactions poll; reactions is a comma-separated string, and the new message's
        // _id is returned.
        fun poll(question: String, reactions: String) = JsonParser.parseString(LocalApi.store.sendMessage(LocalApi.store.caller(bob.token),
                JsonParser.parseString("{\"uid\":\"${bob.id}\",\"text\":\"$question\",\"reactions\":\"$reactions\"}").asJsonObject, true).body()).asJsonObject["_id"].asString
        answer("Plain?", "\"is_private\":false")
        answer("Private?", "\"is_private\":true")
        answer("Best friends?", "\"is_private\":true,\"is_only_bestfriends\":true")
        // bob reacts "b" on the three-choice poll, so that row is bound in a reacted state.
        LocalApi.store.react(LocalApi.store.caller(bob.token), poll("Three?", "a,b,c"), JsonParser.parseString("{\"reaction\":\"b\"}").asJsonObject)
        poll("Two?", "d,e")
        val list = openProfile(bob).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // 6 items: the header plus 3 answers and 2 polls.
        waitForUi { list.adapter!!.itemCount == 6 }
        // Finds the adapter position, from 1 to 5, whose question text matches.
        fun at(text: String) = (1 until 6).first { ((list.adapter as FastAdapter<*>).getItem(it) as QuestionItem).config.feedMessage!!.text == text }

        // The holder is bound to "Best friends?", then rebound to "Private?"; the best-friends
        // label must not stay behind.
        val lock = reboundHolder(list, at("Best friends?"), at("Private?")) as QuestionItem.ViewHolder
        assertFalse(lock.tv_self_private.text.toString() == app.getString(R.string.QLF))
        val fewer = reboundHolder(list, at("Three?"), at("Two?")) as QuestionItem.ViewHolder
        // After rebinding from the reacted three-choice poll to the two-choice one, the third
        // button is hidden, the second has no background and the first count is hidden.
        assertEquals(listOf(View.GONE, null, View.GONE), listOf(fewer.reaction_button3.visibility, fewer.reaction_button2.background, fewer.reaction_button_count1.visibility))
        val plain = reboundHolder(list, at("Three?"), at("Plain?")) as QuestionItem.ViewHolder
        // After rebinding a poll row to a plain answer, the comment icon and the answer total are
        // visible again.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(plain.ic_comment.visibility, plain.answer_total.visibility))
    }

    @Test
    fun aReactionsPollIsCreatedSharedAndAnsweredFromTheList() {
        val bob = Member("ext-bob", "bob")
        val profile = openProfile(bob)
        val screen = profile.requireView()

        tapAndSettle(screen.findViewById(R.id.share_reaction))
        val poll = Robolectric.buildActivity(ReactionsActivity::class.java, started(ReactionsActivity::class.java)).setup().get()
        poll.question.setText("Pizza tonight?")
        // Each tap on answer moves to the next entry of ReactionsSet.rs, and a full cycle returns
        // to index 0. One more tap selects index 1, which the poll is sent with.
        ReactionsSet.rs.indices.forEach { i ->
            assertEquals(ReactionsSet.rs[i], poll.answer.text.toString())
            poll.answer.performClick()
        }
        assertEquals(ReactionsSet.rs[0], poll.answer.text.toString())
        poll.answer.performClick()
        poll.share_button.performClick()

        waitForUi { ShadowToast.getTextOfLatestToast() == app.getString(R.string.MSG_SENT) }
        val message = bob.messages()[0].asJsonObject
        assertEquals("reactions", message["type"].asString)
        // The stored reaction names are rsm's entry for rs[1], split on commas.
        assertEquals(ReactionsSet.rsm[ReactionsSet.rs[1]]!!.split(","), message["reactions"].asJsonArray.map { it.asJsonObject["name"].asString })
        val snap = shadowOf(app).nextStartedActivity
        // The shared link is the reactions URL ending in the new message's id.
        assertTrue(snap.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://app.example/reactions/" + message["_id"].asString))
        assertTrue(snap.hasExtra(Intent.EXTRA_STREAM))
        // the image is the sticker made for the share, not the screen's own card
        val sticker = ReactionsActivity::class.java.getDeclaredField("sticker").apply { isAccessible = true }.get(poll) as View
        // The newest file by name in yiim_images is the shared image; its size must equal the
        // sticker's measured size.
        val image = BitmapFactory.decodeFile(java.io.File(poll.filesDir, "yiim_images").listFiles()!!.maxByOrNull { it.name }!!.path)
        assertEquals(sticker.measuredWidth to sticker.measuredHeight, image.width to image.height)

        profilePullToRefresh(screen)
        waitForUi { profileTexts(screen).contains("Pizza tonight?") }
        val first = "\uD83D\uDE02"
        // Row 1 is the new poll, the newest question; its button carrying the first reaction text
        // is tapped.
        val button = findTextView(profileRow(screen, 1), first)!!
        button.performClick()
        // The tap reaches the store as one reaction, and the row shows the count 1.
        waitForUi { bob.messages()[0].asJsonObject["reactions_count"].asInt == 1 }
        assertTrue(profileTexts(profileRow(screen, 1)).contains("1"))
        assertEquals(first, bob.messages()[0].asJsonObject["reaction_by_user"].asJsonObject["name"].asString)
    }

    @Test
    fun theShareSheetSendsToSnapchatOpensInstagramCopiesTheLinkAndRecordsTheFirstShare() {
        val bob = Member("ext-bob", "bob")
        val screen = openProfile(bob).requireView()
        // bob's profile link, expected in every share below.
        val link = "http://bob.profile.example"

        tapAndSettle(screen.findViewById(R.id.tv_share))
        clickDialogEntry(app.getString(R.string.SHARE_SNAP))
        val snap = shadowOf(app).nextStartedActivity
        assertTrue(snap.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link) && snap.hasExtra(Intent.EXTRA_STREAM))
        // The first share is recorded on the server for bob.
        waitForUi { LocalApi.store.didShare(bob.id) }

        // A one-second idle before the next tap opens the share sheet again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tapAndSettle(screen.findViewById(R.id.tv_share))
        clickDialogEntry(app.getString(R.string.SHARE_INSTA))
        val share = Robolectric.buildActivity(ShareLinkActivity::class.java, started(ShareLinkActivity::class.java)).setup().get()
        // The first copy tap puts the link on the clipboard; the second tap starts an ACTION_VIEW
        // intent.
        tapAndSettle(share.copy_btn)
        assertEquals(link, clipboard())
        tapAndSettle(share.copy_btn)
        assertEquals(Intent.ACTION_VIEW, shadowOf(share).nextStartedActivity.action)

        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
        tapAndSettle(screen.findViewById(R.id.tv_share))
        clickDialogEntry(app.getString(R.string.SHARE_LINK))
        assertEquals(link, clipboard())
        assertEquals(app.getString(R.string.LINK_COPIED), ShadowToast.getTextOfLatestToast())
    }

    // ------------------------------------------------------------------------------------ helpers

    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    /** Signs [me] in and opens the profile tab of MainActivity. */
    private fun openProfile(me: Member): ProfileFragment {
        // Sign-in comes before the build, so MainActivity starts with bob's session.
        me.signInApp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapAndSettle(main.findViewById(R.id.btn_profile))
        // The first ProfileFragment that the tap added to MainActivity.
        return main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().first()
    }

    /** The activity of [type] that the last tap started; lets ActivityUtils accept the next launch. */
    private fun started(type: Class<*>): Intent {
        // Throws an AssertionError when no activity was started, so a missing launch fails with a
        // clear message.
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(type.name, intent.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return intent
    }
}

/** The list row showing [text]. */
private fun profileRowWith(screen: View, text: String): View {
    // Scans positions 1 and up, skipping the header. Each row is scrolled to and idled 50 ms so
    // its holder binds, then its visible texts are checked. The scan repeats inside waitForUi
    // until a row holds the text.
    val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
    var found: View? = null
    waitForUi { found = (1 until list.adapter!!.itemCount).mapNotNull {
        list.scrollToPosition(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        list.findViewHolderForAdapterPosition(it)?.itemView }.firstOrNull { visibleTexts(it).contains(text) }; found != null }
    return found!!
}

private fun profileHeader(screen: View): View = profileRow(screen, 0)

/** The list row at [position] of the profile's list. */
private fun profileRow(screen: View, position: Int): View {
    val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
    // Scrolls first, because the holder exists only once its row is laid out.
    list.scrollToPosition(position)
    waitForUi { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** What a pull on the list does: the refresh listener that the screen registered. */
private fun profilePullToRefresh(screen: View) {
    val layout = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
    // mListener is private in SwipeRefreshLayout, so it is read by reflection. Calling it runs the
    // screen's refresh without a swipe gesture, and the cast fails if no listener was set.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
    (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/**
 * Any view's visible texts; used for the header, rows and dialog windows alike.
 */
private fun profileTexts(view: View): List<String> = visibleTexts(view)

/*
 * Tests the question features end to end: asking through MessageActivity, answering through
 * AnswerActivity, revealing an anonymous asker, and the AskActivity thread with its comments, tags
 * and menu. Each screen is opened the way the app opens it, through ActivityUtils; the intent it
 * starts is caught with nextStartedActivity and then built by Robolectric. Member values seed
 * questions, answers and comments on the server and sign the app in, and results are checked
 * through their notifications, messages and comments, not just on screen. Several tests assume the
 * server lists notifications newest first, as the index checks show.
 */
package com.galdaza.yiim

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.activities.AnswerActivity
import com.galdaza.yiim.activities.AskActivity
import com.galdaza.yiim.activities.MessageActivity
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_message_composer.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/** Issue 15: asking someone, answering a received question, the question thread. */
@RunWith(RobolectricTestRunner::class)
class QuestionsTest {

    /**
     * Read on each access so every test uses its own application.
     */
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetScreenState()
    }

    @Test
    fun askingRefusesAShortQuestionThenReachesTheRecipientAnonymouslyOrSigned() {
        val bob = Member("ext-bob", "bob")
        Member("ext-alice", "alice").signInApp()
        // alice is the one signed in, so the composer opened for bob sends as alice.
        val composer = openComposer(bob)

        composer.message_input.setText("Hi")
        tapAndSettle(composer.send_button)
        // "Hi" is refused locally with a toast; bob having no notification shows nothing reached
        // the server.
        assertEquals(app.getString(R.string.too_short_question), ShadowToast.getTextOfLatestToast())
        assertEquals(0, bob.notifications().size())

        composer.message_input.setText("What is your favourite film?")
        tapAndSettle(composer.send_button)
        // The first accepted question is sent without a name, so bob's notification kind is
        // MESSAGE_ANONYMOUS.
        waitForUi { bob.notifications().size() == 1 }
        val notif = bob.notifications()[0].asJsonObject
        assertEquals("MESSAGE_ANONYMOUS", notif["kind"].asString)
        assertEquals("What is your favourite film?", notif["message"].asJsonObject["text"].asString)
        // After a send the composer shows the sent toast and finishes itself.
        waitForUi { ShadowToast.getTextOfLatestToast() == app.getString(R.string.MSG_SENT) && composer.isFinishing }

        val signed = openComposer(bob)
        // Tapping the header switches the question to signed, and the header then shows the
        // sender's name.
        tapAndSettle(signed.user_header)
        assertEquals("alice", signed.tv_name.text.toString())
        signed.message_input.setText("And your favourite book?")
        tapAndSettle(signed.send_button)
        waitForUi { bob.notifications().size() == 2 }
        // Index 0 being the signed question shows the newest notification comes first.
        assertEquals("MESSAGE", bob.notifications()[0].asJsonObject["kind"].asString)
    }

    @Test
    fun answeringSendsTheChoicesNotifiesTheAskerAndSharesTheStickerToSnapchat() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        alice.ask(bob, "Are you coming tonight?", anonymous = true)
        bob.signInApp()
        // Both storage permissions are granted up front so no permission request stops the share
        // flow.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        var refreshed = false
        // The flag records whether a RefreshNotif is posted on RxBus after the answer; the
        // subscription is disposed at the end.
        val sub = RxBus.listen(RefreshNotif::class.java).subscribe { refreshed = true }
        val answer = openAnswer(bob)
        assertEquals("Are you coming tonight?", answer.findViewById<TextView>(R.id.tv_question).text.toString())

        answer.findViewById<TextView>(R.id.message_input).setText("Yes of course")
        // Both toggles are set before sending, so the one send carries the best-friend choice and
        // the Snapchat share.
        tapAndSettle(answer.findViewById<View>(R.id.bestfriend_toggle))
        tapAndSettle(answer.findViewById<View>(R.id.snap))
        tapAndSettle(answer.findViewById<View>(R.id.send_button))

        waitForUi { alice.notifications().size() == 1 }
        assertEquals("ANSWER", alice.notifications()[0].asJsonObject["kind"].asString)
        val answered = bob.messages()[0].asJsonObject
        assertEquals("Yes of course", answered["answer"].asString)
        // The answered message is expected to carry both flags after the best-friend toggle.
        assertTrue(answered["is_private"].asBoolean && answered["is_only_bestfriends"].asBoolean)
        waitForUi { refreshed && answer.isFinishing }
        // The Snapchat share is the next activity started on the application: an ACTION_SEND whose
        // text ends with bob's profile link and that carries an image stream.
        val snap = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, snap.action)
        assertTrue(snap.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("http://bob.profiles.example"))
        assertNotNull(snap.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        sub.dispose()
    }

    @Test
    fun theRevealViewRevealsTheAskerWithRevealsLeftAndAsksForPremiumWithout() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        alice.ask(bob, "Who am I?", anonymous = true)
        alice.ask(bob, "Guess again", anonymous = true)
        // A reveal_count of 1 lets bob reveal exactly one asker.
        bob.patch("{\"reveal_count\":1}")
        bob.signInApp()

        // Index 1 is the older question, "Who am I?", since the newest comes first.
        val first = openAnswer(bob, 1)
        tapAndSettle(first.findViewById<View>(R.id.reveal))
        // Confirming spends the one reveal: the asker's name appears and the server's reveal_count
        // drops to 0.
        clickDialogEntry(app.getString(R.string.LOGOUT_YES))
        waitForUi { first.findViewById<TextView>(R.id.tv_name).text.toString() == "alice" }
        assertEquals(0, bob.me()["reveal_count"].asInt)

        bob.signInApp()
        val second = openAnswer(bob, 0)
        // The dialog showing before the tap is kept so a newly opened one can be told apart from
        // it.
        val before = ShadowDialog.getLatestDialog()
        tapAndSettle(second.findViewById<View>(R.id.reveal))
        val premium = ShadowDialog.getLatestDialog()
        assertTrue(premium != null && premium !== before && premium.isShowing)
        // The new dialog has no reveal entry, which tells the premium prompt apart from the reveal
        // confirmation.
        assertEquals(null, findTextView(premium!!.window!!.decorView, app.getString(R.string.REVEAL_THIS_PERSON)))
    }

    @Test
    fun theThreadLoadsCommentsTagsAUserAndLetsTheAnonymousAskerStayAnonymous() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        val carol = Member("ext-carol", "carol")
        val id = alice.ask(bob, "Pizza or pasta?", anonymous = true)
        bob.answer(id, "Pizza")
        bob.comment(id, "Always pizza")
        alice.signInApp()
        // alice asked the question, so bob's comment gives her a COMMENT notification whose
        // message opens the thread.
        val notif = alice.notificationsJson().first { it["kind"].asString == "COMMENT" }
        val thread = openThread(notif["message"].asJsonObject)
        waitForUi { visibleTexts(thread.window.decorView).contains("Always pizza") }

        val input = thread.findViewById<android.widget.EditText>(R.id.message_input)
        input.setText("Ask")
        // With the cursor at the end, " @car" is typed after it, so the tag suggestion for carol
        // should appear.
        input.setSelection(3)
        input.text.append(" @car")
        waitForUi { thread.findViewById<View>(R.id.tag).visibility == View.VISIBLE }
        thread.findViewById<View>(R.id.tag).performClick()
        // Picking the suggestion completes the mention and adds a trailing space.
        assertEquals("Ask @carol ", input.text.toString())
        thread.findViewById<View>(R.id.send_button).performClick()

        waitForUi { carol.notificationsJson().any { it["kind"].asString == "TAGGED" } }
        // The new comment is the last one; because alice asked anonymously it is marked anonymous
        // with no created_by, while carol still appears in tagged_users.
        val comment = bob.comments(id).last().asJsonObject
        assertTrue(comment["is_anonymous"].asBoolean)
        assertTrue(comment["created_by"].isJsonNull)
        assertEquals(carol.id, comment["tagged_users"].asJsonArray[0].asJsonObject["_id"].asString)
    }

    @Test
    fun aReusedCommentRowOffersReplyAgainOnANamedComment() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        val id = alice.ask(bob, "Pizza or pasta?")
        bob.answer(id, "Pizza")
        // alice adds an anonymous comment straight on the server, so the thread holds one
        // anonymous comment and carol's named one.
        LocalApi.store.commentMessage(LocalApi.store.caller(alice.token), id,
                com.google.gson.JsonParser.parseString("{\"text\":\"Secretly pasta\",\"is_anonymous\":true}").asJsonObject)
        Member("ext-carol", "carol").comment(id, "Pasta for me")
        bob.signInApp()
        val list = openThread(bob.messages()[0].asJsonObject).findViewById<RecyclerView>(R.id.recycler_view)
        waitForUi { list.adapter?.itemCount == 2 }
        // reboundHolder takes the holder from position 0 and binds it to position 1, so the reply
        // button must come back on a row reused from another comment.
        assertEquals(View.VISIBLE, reboundHolder(list, 0, 1).itemView.findViewById<View>(R.id.reply_btn).visibility)
    }

    @Test
    fun theThreadMenuMutesReportsBlocksTheAnonymousAuthorAndDeletes() {
        val alice = Member("ext-alice", "alice")
        val bob = Member("ext-bob", "bob")
        val id = alice.ask(bob, "Pizza or pasta?", anonymous = true)
        bob.answer(id, "Pizza")
        bob.signInApp()
        val thread = openThread(bob.messages()[0].asJsonObject)
        val more = thread.findViewById<View>(R.id.btn_more)

        more.performClick()
        clickDialogEntry(app.getString(R.string.STOP_NOTIF))
        // STOP_NOTIF turns notif_enabled off on bob's message on the server.
        waitForUi { !bob.messages()[0].asJsonObject["notif_enabled"].asBoolean }

        more.performClick()
        // Reporting takes two dialogs, the second choosing the reason; the store then counts one
        // report.
        clickDialogEntry(app.getString(R.string.REPORT))
        clickDialogEntry(app.getString(R.string.REPORT_INSULTS))
        waitForUi { LocalApi.store.reportCount() == 1 }

        more.performClick()
        clickDialogEntry(app.getString(R.string.BLOCK))
        assertEquals(app.getString(R.string.USER_BLOCKED), ShadowToast.getTextOfLatestToast())
        // Once bob has blocked the anonymous asker, a new question from alice is refused with 403.
        waitForUi { alice.askStatus(bob, "Still there?") == 403 }

        more.performClick()
        clickDialogEntry(app.getString(R.string.DELETE))
        // Deleting closes the thread and removes the message from bob's list.
        waitForUi { thread.isFinishing }
        assertEquals(0, bob.messages().size())
    }

    // ------------------------------------------------------------------------------------ helpers

    private fun openComposer(to: Member): MessageActivity {
        // openMessageComposerActivity only starts an intent; catching it and building the activity
        // here gives the test the activity itself.
        ActivityUtils.openMessageComposerActivity(app, to.id, to.name, false)
        val intent = shadowOf(app).nextStartedActivity
        // Runs the main looper's pending tasks over one second of fake time before the activity is
        // built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
    }

    /** AskActivity as the notifications tab and the profile open it. */
    private fun openThread(message: JsonObject): AskActivity {
        // The message JSON is turned into the FeedMessage the app passes between screens.
        ActivityUtils.openDiscussionActivity(app, com.google.gson.Gson().fromJson(message, com.galdaza.yiim.model.FeedMessage::class.java))
        val intent = shadowOf(app).nextStartedActivity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Robolectric.buildActivity(AskActivity::class.java, intent).setup().get()
    }

    /** AnswerActivity as the notifications tab opens it, for the [index]-th received question. */
    private fun openAnswer(me: Member, index: Int = 0): AnswerActivity {
        // Only kinds starting with MESSAGE count, covering MESSAGE and MESSAGE_ANONYMOUS, so index
        // counts received questions only.
        val notif = com.google.gson.Gson().fromJson(me.notificationsJson().filter { it["kind"].asString.startsWith("MESSAGE") }[index],
                com.galdaza.yiim.model.Notification::class.java)
        ActivityUtils.openComposeAnswerActivity(app, notif)
        val intent = shadowOf(app).nextStartedActivity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val answer = Robolectric.buildActivity(AnswerActivity::class.java, intent).setup().get()
        // The first open shows the answer tutorial.
        ShadowDialog.getLatestDialog()?.dismiss()
        return answer
    }
}

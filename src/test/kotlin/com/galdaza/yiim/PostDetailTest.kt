/*
 * Exercises two comment screens against LocalApi.store: the post detail screen (HomeActivity
 * opened with a FEED_MESSAGE extra) and CommentArticlesActivity. It covers view counting, comment
 * loading and sending, mentions, GIF stickers, sharing, moderation menus and failure cases. Each
 * test resets the store, signs a user in and seeds posts and comments directly through the store.
 * It then opens a screen with the post's JSON exactly as the store returns it from the "Yiim"
 * bucket. Results are checked in the store (comments, share_count, reports, notif_enabled) and on
 * screen (rows, toasts, visibility), with pass advancing the main looper after taps.
 */
package com.galdaza.yiim

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdaza.yiim.activities.CommentArticlesActivity
import com.galdaza.yiim.activities.HomeActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.utils.prefs.Session
import com.giphy.sdk.ui.views.GPHMediaView
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_bucket.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PostDetailTest {

    /**
     * Runs before every test, so ids, comments and reports never carry over between tests.
     */
    @Before
    fun reset() = LocalApi.store.reset()

    /**
     * 300 ms is enough here for a tap's posted UI work, such as a dialog or sheet appearing.
     */
    private fun pass(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The post as the feed hands it to the detail screen (FEED_MESSAGE, the server's JSON). */
    private fun postJson(text: String): JsonObject = JsonParser.parseString(LocalApi.store.bucket(LocalApi.store.caller(Session.token), "Yiim", 1).body())
            .asJsonArray.map { it.asJsonObject }.first { it.get("text").asString == text }

    /**
     * The post's comments in the store's order; tests index them, with [2] being the third sent.
     */
    private fun comments(postId: String) = JsonParser.parseString(LocalApi.store.postComments(LocalApi.store.caller(Session.token), postId).body())
            .asJsonArray.map { it.asJsonObject }

    /**
     * Comments as any signed-in token, so seeded comments can come from users other than the
     * session user.
     */
    private fun comment(token: String, postId: String, text: String) =
            LocalApi.store.commentPost(LocalApi.store.caller(token), postId, JsonObject().apply { addProperty("text", text) })

    /**
     * The screen gets the post as a JSON string in FEED_MESSAGE, as the feed would pass it.
     */
    private fun open(post: JsonObject): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("FEED_MESSAGE", post.toString())).setup().get()

    private fun commentRows(home: HomeActivity) = rows(home.recycler_view)

    @Test
    fun readAndCommentWithMentionAndGif() {
        // The signed-in user's comment "Me too" is posted last, so it is that user's latest
        // comment when the repeat is tried below.
        signIn("admin-external-id", "yiim")
        val bob = serverUser("bob-external-id", "bob")
        postOn(bob, "Bob's post")
        val id = postJson("Bob's post").get("_id").asString
        comment(bob, id, "First!")
        comment(Session.token!!, id, "Me too")
        val home = open(postJson("Bob's post"))

        // opening counts the view once and loads the comments
        waitUntil { postJson("Bob's post").get("share_count").asInt == 1 && Session.postShared!!.contains(id) }
        // First!, seeded by bob, must appear among the rows.
        waitUntil { commentRows(home).any { "First!" in it.texts() } }

        // an empty comment is refused
        home.send_button.performClick()
        // Checked right after the tap with no wait: the empty-input refusal toast is already
        // shown.
        assertEquals(home.getString(R.string.too_short_answer), ShadowToast.getTextOfLatestToast())

        // the same comment as one's last is refused by the server: the "stop spam" toast
        home.message_input.setText("Me too")
        home.send_button.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == home.getString(R.string.stop_spam_com) }
        // The refused repeat must not have been stored: still two comments.
        assertEquals(2, comments(id).size)

        // "@bo" finds bob; the chip adds the tag
        home.message_input.setText("Hello @b")
        home.message_input.setSelection(home.message_input.length())
        home.message_input.append("o")
        waitUntil { home.tag.visibility == View.VISIBLE }
        assertEquals("bob", home.tag_name.text.toString())
        home.tag.performClick()
        // The chip replaces the partial "@bo" with the full name and a trailing space.
        assertEquals("Hello @bob ", home.message_input.text.toString())

        // the admin picks a GIF through the GIF picker
        assertEquals(View.VISIBLE, home.select_gif.visibility)
        home.select_gif.performClick(); pass()
        // The picker is found by the "giphy_dialog" tag and searched inside its own dialog window,
        // not the activity's views.
        val picker = home.supportFragmentManager.findFragmentByTag("giphy_dialog") as GiphyDialogFragment
        waitUntil { findAll(picker.dialog!!.window!!.decorView).isNotEmpty() }
        findAll(picker.dialog!!.window!!.decorView).first().performClick(); pass()
        assertEquals(View.VISIBLE, home.gifViewBloc.visibility)

        home.send_button.performClick()
        waitUntil { comments(id).size == 3 }
        // The third comment is the one just sent; it carries the text, a non-null sticker, and bob
        // among tagged_users.
        val sent = comments(id)[2]
        assertEquals("Hello @bob ", sent.get("text").asString)
        assertFalse(sent.get("sticker").isJsonNull)
        assertTrue(sent.get("tagged_users").toString().contains("bob"))
        // The new comment must also appear in the list, not only in the store.
        waitUntil { commentRows(home).any { it.texts().any { t -> t.startsWith("Hello @bob") } } }
    }

    @Test
    fun commentAnArticleWithoutGifForAPlainUser() {
        signIn("reader-external-id", "rob")
        // The store's first article.
        val article = JsonParser.parseString(LocalApi.store.articles(LocalApi.store.caller(Session.token)).body()).asJsonArray[0].asJsonObject
        val screen = Robolectric.buildActivity(CommentArticlesActivity::class.java,
                Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentArticlesActivity::class.java)
                        .putExtra("FEED_MESSAGE", article.toString())).setup().get()
        val input = screen.findViewById<TextView>(R.id.message_input)
        // The GIF button is hidden here, unlike for the admin in the test above.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.select_gif).visibility)
        input.text = "Good read"
        screen.findViewById<View>(R.id.send_button).performClick()
        waitUntil { comments(article.get("_id").asString).size == 1 }
        waitUntil { rows(screen.findViewById(R.id.recycler_view)).any { "Good read" in it.texts() } }
    }

    @Test
    fun shareToSnapchatSendsTheStickerAndTheProfileLink() {
        signIn("sharer-external-id", "sam")
        postOn(serverUser("ann-external-id", "ann"), "A post worth sharing")
        val home = open(postJson("A post worth sharing"))
        home.share_button.performClick()
        // The share intent is read from the application's queue of started activities.
        val sent = shadowOf(home.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The shared text contains the sharer's username, "sam", and an image stream is attached.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("sam"))
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM))
        // sticker is a private field, so it is read by reflection to check what was drawn for the
        // share.
        val sticker = HomeActivity::class.java.getDeclaredField("sticker").apply { isAccessible = true }.get(home) as View
        assertEquals("A post worth sharing", sticker.findViewById<TextView>(R.id.answer).text.toString())
        // The question line ends with the post author's name, "ann".
        assertTrue(sticker.findViewById<TextView>(R.id.question).text.toString().endsWith("ann"))
    }

    @Test
    fun moderateThePostAndItsComments() {
        signIn("mod-external-id", "maud")
        val carl = serverUser("carl-external-id", "carl")
        // Maud owns the post, and below also her own comment, which gives her the owner options.
        postOn(Session.token!!, "Maud's post")
        val id = postJson("Maud's post").get("_id").asString
        comment(carl, id, "Carl says hi")
        comment(Session.token!!, id, "Maud answers")
        val home = open(postJson("Maud's post"))
        waitUntil { commentRows(home).size == 2 }
        // Looks the row up again at each use, since the list can rebind or drop rows between
        // steps.
        fun row(text: String) = commentRows(home).first { text in it.texts() }

        // reply inserts a mention; the avatar opens the user
        row("Carl says hi").findViewById<View>(R.id.reply_btn).performClick(); pass()
        assertEquals("@carl", home.message_input.text.toString())
        row("Carl says hi").findViewById<View>(R.id.iv_message_user).performClick()
        assertEquals(UserActivity::class.java.name, shadowOf(home.application).nextStartedActivity.component!!.className)
        // A long idle after opening the user screen, before the next tap on the same list.
        pass(1_100)

        // long press: report with a reason
        row("Carl says hi").findViewById<View>(R.id.base_layout).performLongClick(); pass()
        clickSheetItem(home.getString(R.string.REPORT))
        clickSheetItem(home.getString(R.string.REPORT_FAKE))
        // Choosing REPORT, then REPORT_FAKE, sends exactly one report to the store.
        waitUntil { LocalApi.store.reportCount() == 1 }

        // own comment: delete
        row("Maud answers").findViewById<View>(R.id.reply_btn).performClick(); pass()
        // Both the store and the list must drop to the one remaining comment.
        waitUntil { comments(id).size == 1 && commentRows(home).size == 1 }

        // the post menu: notifications off, then delete, which closes the screen
        home.btn_more.performClick(); pass()
        clickSheetItem(home.getString(R.string.STOP_NOTIF))
        // STOP_NOTIF turns notif_enabled off on the stored post.
        waitUntil { !postJson("Maud's post").get("notif_enabled").asBoolean }
        home.btn_more.performClick(); pass()
        clickSheetItem(home.getString(R.string.DELETE))
        waitUntil { home.isFinishing }
        // The deleted post is gone from the bucket.
        assertTrue(JsonParser.parseString(LocalApi.store.bucket(LocalApi.store.caller(Session.token), "Yiim", 1).body()).asJsonArray.size() == 0)
    }

    @Test
    fun theCommentsStopLoadingWhenTheyAreGoneOrTheRefreshFails() {
        signIn("reader-external-id", "rob")
        val bob = serverUser("bob-external-id", "bob")
        postOn(bob, "Soon gone")
        val id = postJson("Soon gone").get("_id").asString
        comment(bob, id, "First!")
        // The JSON is captured before the deletion, so the screen opens with a stale count while
        // the store has no comments. The progress view must still hide.
        val post = postJson("Soon gone") // reports one comment, which bob then deletes
        LocalApi.store.deleteComment(LocalApi.store.caller(bob), "posts", JsonObject().apply {
            addProperty("post_id", id); addProperty("comment_id", comments(id)[0].get("_id").asString) })
        val home = open(post)
        waitUntil { home.progress.visibility == View.GONE }

        // The post is deleted before the manual refresh, so the comment reload fails. The
        // refreshing flag must still be cleared.
        LocalApi.store.deletePost(LocalApi.store.caller(bob), id)
        home.swipe_refresh.isRefreshing = true
        home.onRefresh(home.swipe_refresh)
        waitUntil { !home.swipe_refresh.isRefreshing }
    }

    @Test
    fun aCommentThatCannotBeSentStaysInTheInput() {
        signIn("reader-external-id", "rob")
        val bob = serverUser("bob-external-id", "bob")
        postOn(bob, "Soon gone")
        val post = postJson("Soon gone")
        val screen = Robolectric.buildActivity(CommentArticlesActivity::class.java,
                Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentArticlesActivity::class.java)
                        .putExtra("FEED_MESSAGE", post.toString())).setup().get()
        // The post is deleted after the screen opens, so sending fails. The typed text must stay
        // for another try.
        LocalApi.store.deletePost(LocalApi.store.caller(bob), post.get("_id").asString)
        val input = screen.findViewById<TextView>(R.id.message_input)
        input.text = "Still here"
        screen.findViewById<View>(R.id.send_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.cant_send_message) }
        assertEquals("Still here", input.text.toString())
    }

    /**
     * A depth-first walk of the view tree that collects every GPHMediaView, which is what the GIF
     * picker shows to tap.
     */
    private fun findAll(v: View): List<GPHMediaView> = when (v) {
        is GPHMediaView -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) }
        else -> emptyList()
    }
}

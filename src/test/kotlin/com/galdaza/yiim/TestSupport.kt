package com.galdaza.yiim

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import localapi.Server
import localapi.Store
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The local API server (stubs/server) of this test JVM, on the port that the app's api_base_url setting names. */
object LocalApi {
    private val server: Server by lazy { Server.start(Server.DEFAULT_PORT) }
    val store: Store get() = server.store()
}

/** Runs the main looper until [done] holds: Retrofit hands the server's answers to the main thread. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Like [waitUntil], but answers false when [done] does not hold within [timeoutMs]. */
fun settles(timeoutMs: Long, done: () -> Boolean): Boolean =
    try { waitUntil(timeoutMs, done); true } catch (e: AssertionError) { false }

/** Signs [externalId] in on the server, as the sign-in screens do, and keeps the token and user in the app's session. */
fun signIn(externalId: String, username: String? = null): User {
    val answer = JsonParser.parseString(LocalApi.store.signIn(externalId, null, "FR", "fr").body()).asJsonObject
    Session.token = answer.get("token").asString
    var user = Gson().fromJson(answer.get("user"), User::class.java)
    if (username != null) {
        LocalApi.store.patchMe(LocalApi.store.caller(Session.token), JsonParser.parseString("{\"username\":\"$username\",\"fullname\":\"$username\"}").asJsonObject)
        user = Gson().fromJson(LocalApi.store.me(LocalApi.store.caller(Session.token)).body(), User::class.java)
        Session.signIn(user)
    }
    return user
}

/** Clears what lives past one test in the app's static state, and gives MediaPlayer the reveal sound. */
fun resetScreenState() {
    LocalApi.store.reset()
    // ActivityUtils drops launches for a second after each one; its reset runs on the looper of a previous test.
    // FileProvider keeps the folders of the first test's app in a static cache.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ActivityUtils::class.java.getDeclaredField("isRunning").apply { isAccessible = true }.setBoolean(null, false)
    // Reveals play R.raw.swoosh through MediaPlayer.create.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.raw.swoosh}"),
        ShadowMediaPlayer.MediaInfo(100, 0))
}

/** Runs the main looper, moving its clock on (animations, delayed posts), until [done] holds. */
fun waitForUi(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Taps [view] and lets its press animation end. */
fun tapAndSettle(view: View) {
    view.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** Clicks the entry showing [text] in the latest dialog or sheet. */
fun clickDialogEntry(text: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val dialog: Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
    var view: View? = findTextView(dialog.window!!.decorView, text) ?: throw AssertionError("no '$text' in dialog: " + visibleTexts(dialog.window!!.decorView))
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** The TextView showing exactly [text] under [view]. */
fun findTextView(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findTextView(view.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Another user signed in on the server (not in the app); answers the user's token. */
fun serverUser(externalId: String, username: String? = null): String {
    val token = JsonParser.parseString(LocalApi.store.signIn(externalId, null, "FR", "fr").body()).asJsonObject.get("token").asString
    if (username != null)
        LocalApi.store.patchMe(LocalApi.store.caller(token), JsonParser.parseString("{\"username\":\"$username\",\"fullname\":\"$username\"}").asJsonObject)
    return token
}

fun postOn(token: String, text: String, interest: String = "Yiim") {
    LocalApi.store.post(LocalApi.store.caller(token), JsonObject().apply { addProperty("text", text); addProperty("interest", interest) })
}

/** The rows of [rv], laid out so that their views exist. */
fun rows(rv: RecyclerView): List<View> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 4000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

fun View.texts(): List<String> = visibleTexts(this)

/** The items of the latest bottom sheet (its own container, inside the dialog's design_bottom_sheet). */
fun sheetItems(): List<View> {
    val content = ShadowDialog.getLatestDialog().findViewById<View>(R.id.design_bottom_sheet).findViewById<ViewGroup>(R.id.container)
    return (0 until content.childCount).map { content.getChildAt(it) }
}

/** Clicks the bottom-sheet item titled [title] in the latest dialog. */
fun clickSheetItem(title: String) {
    sheetItems().first { it.findViewById<TextView>(R.id.text).text.toString() == title }.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}

/** A user of the local server, with a token of its own. */
class Member(val externalId: String, val name: String) {
    val id: String = signIn(externalId, name)._id!!
    val token: String = Session.token!!

    /** Signs this user in on the app, as the sign-in screens do. */
    fun signInApp() { signIn(externalId, name) }

    private val caller get() = LocalApi.store.caller(token)
    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    fun notifications(): JsonArray = JsonParser.parseString(LocalApi.store.notifications(caller).body()).asJsonArray
    fun notificationsJson(): List<JsonObject> = notifications().map { it.asJsonObject }
    fun messages(): JsonArray = messagesOf(this)
    fun messagesOf(owner: Member): JsonArray = JsonParser.parseString(LocalApi.store.userMessages(caller, owner.id, 0).body()).asJsonArray
    fun me(): JsonObject = json(LocalApi.store.me(caller).body())
    fun comments(messageId: String): JsonArray = JsonParser.parseString(LocalApi.store.messageComments(caller, messageId).body()).asJsonArray
    fun patch(s: String) { LocalApi.store.patchMe(caller, json(s)) }
    fun follow(other: Member) { LocalApi.store.follow(caller, other.id, true) }
    fun gem(other: Member) { LocalApi.store.gem(caller, other.id) }
    fun view(other: Member) { LocalApi.store.viewed(caller, other.id) }

    fun askStatus(to: Member, text: String): Int = LocalApi.store.sendMessage(caller,
            json("{\"uid\":\"${to.id}\",\"is_anonymous\":true,\"text\":\"$text\"}"), false).status()

    /** Asks [to] a question on the server; answers the new message's id. */
    fun ask(to: Member, text: String, anonymous: Boolean = false): String {
        LocalApi.store.sendMessage(caller, json("{\"uid\":\"${to.id}\",\"is_anonymous\":$anonymous,\"text\":\"$text\"}"), false)
        return to.notificationsJson()[0]["message"].asJsonObject["_id"].asString
    }

    fun answer(messageId: String, text: String) {
        LocalApi.store.answer(caller, json("{\"messageId\":\"$messageId\",\"text\":\"$text\"}"))
    }

    fun comment(messageId: String, text: String) {
        LocalApi.store.commentMessage(caller, messageId, json("{\"text\":\"$text\"}"))
    }
}

/** A new holder of [rv]'s adapter bound to row [first], recycled, then bound to row [then], as scrolling reuses holders. */
fun reboundHolder(rv: RecyclerView, first: Int, then: Int): RecyclerView.ViewHolder {
    @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(rv, adapter.getItemViewType(first)).also {
        adapter.bindViewHolder(it, first); adapter.onViewRecycled(it); adapter.bindViewHolder(it, then)
    }
}

/** A 1000 x 1000 photo of coloured noise: its JPEG at the uploads' quality (80) is over their 500 000 bytes. */
fun noise(): Bitmap {
    val random = java.util.Random(1)
    return Bitmap.createBitmap(IntArray(1000 * 1000) { random.nextInt() or Color.BLACK }, 1000, 1000, Bitmap.Config.ARGB_8888)
}

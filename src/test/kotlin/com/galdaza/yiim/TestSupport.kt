package com.galdaza.yiim

import android.os.Looper
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.Gson
import com.google.gson.JsonParser
import localapi.Server
import localapi.Store
import org.robolectric.Shadows.shadowOf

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

/*
 * Checks ServiceGenerator's callback rules against LocalApi.store: a 401 signs the session out and
 * publishes Token(null), a 504 keeps it, an empty successful body fails, and post and comment
 * calls answer 0 when accepted and non-zero when refused. answerOf wraps each call in a
 * RetrofitCallBack and waits until succeed or failed has run. failed is turned into the FAILED
 * marker, so both outcomes compare with assertEquals.
 */
package com.galdaza.yiim

import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.Token
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.net.ServiceGenerator.Companion.RetrofitCallBack
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of ServiceGenerator that the jobs rest on, against the local API server (issue 4). */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {

    @Test
    fun unknownTokenSignsTheSessionOutAndPublishesTokenNull() {
        signIn("rules-401-user", "rules401")
        // Logging the token out on the store makes it unknown, so the next authenticated call gets
        // a 401.
        LocalApi.store.logout(Session.token)
        val published = mutableListOf<Token>()
        // Collects every Token event published while the call runs.
        val listening = RxBus.listen(Token::class.java).subscribe { published.add(it) }

        // The call reaches failed instead of answering a count.
        assertEquals(FAILED, answerOf<Int> { ServiceGenerator.getNotifCount(ServiceGenerator.header, it) })

        listening.dispose()
        assertNull(Session.token)
        assertNull(Session.user)
        // every request that met the 401 (the sign-in's own fetches too) publishes Token(null)
        assertEquals(setOf(null), published.map { it.token }.toSet())
    }

    @Test
    fun gatewayTimeoutLeavesTheSessionSignedIn() {
        signIn("rules-504-user", "rules504")
        ServiceGenerator.isErrorTokenCode(504) // as every authenticated call does with its error status
        // A 504 doesn't count as a token error, so token and user stay.
        assertNotNull(Session.token)
        assertNotNull(Session.user)
    }

    @Test
    fun emptySuccessfulAnswerIsAFailureWhereTheCodeSaysSo() {
        signIn("rules-empty-user", "rulesempty")
        // One empty answer on users/me.
        LocalApi.store.answerEmptyOnce("users/me")

        assertEquals(FAILED, answerOf<User> { ServiceGenerator.getUserMe(ServiceGenerator.header, it) })
        // The failure leaves the session signed in.
        assertNotNull(Session.token)
    }

    @Test
    fun postAndCommentAnswerZeroWhenAcceptedAndNonZeroWhenRefused() {
        val me = signIn("rules-post-user", "rulespost")
        val story = BucketBody(text = "My first story", interest = "Music")
        // The same story is sent twice: the first send is accepted with 0, the repeat is refused
        // with a non-zero code.
        assertEquals(0, answerOf<Int> { ServiceGenerator.postBucket(ServiceGenerator.header, story, it) })
        assertNotEquals(0, answerOf<Int> { ServiceGenerator.postBucket(ServiceGenerator.header, story, it) })

        // The story's id is read from the store's list of the user's posts.
        val posts = LocalApi.store.userPosts(LocalApi.store.caller(Session.token), me._id).body()
        val postId = JsonParser.parseString(posts).asJsonArray[0].asJsonObject.get("_id").asString
        assertEquals(0, answerOf<Int> { ServiceGenerator.commentBucket(ServiceGenerator.header, postId, BucketBody(text = "Nice"), it) })
        // A blank comment text is refused.
        assertNotEquals(0, answerOf<Int> { ServiceGenerator.commentBucket(ServiceGenerator.header, postId, BucketBody(text = " "), it) })
    }

    /** Makes a call with a callback and runs the main looper until it answers: the result, or [FAILED]. */
    private fun <T> answerOf(call: (RetrofitCallBack<T>) -> Unit): Any? {
        // answer holds the result or FAILED, and done tells waitUntil that a callback has run; the
        // anonymous callback sets both.
        var answer: Any? = null
        var done = false
        call(object : RetrofitCallBack<T> {
            override fun succeed(result: T) { answer = result; done = true }
            override fun failed() { answer = FAILED; done = true }
        })
        waitUntil { done }
        return answer
    }

    /**
     * Marker for failed(); a call could only match it by answering this same string, which the Int
     * and User calls here can't do.
     */
    private companion object { const val FAILED = "failed()" }
}

/*
 * Declares the endpoints for questions, posts, comments and reactions; each function returns a
 * Retrofit Call that sends nothing until the caller runs execute or enqueue, on a path resolved
 * against the Retrofit's base URL. Every function takes the header map first, and each of its
 * entries goes out as a request header. The messages/{id}/… and posts/{id}/… paths mirror each
 * other for delete, report, comments and notif. Each @Path value is URL-encoded as a single
 * segment, so an id "a/b" becomes messages/a%2Fb.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.AnswerBody
import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.Comment
import com.galdaza.yiim.model.CommentBody
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.MessageBody
import com.galdaza.yiim.model.NewFeedMessage
import com.galdaza.yiim.model.ReactBody
import com.galdaza.yiim.model.ReactionBody
import com.galdaza.yiim.model.ReactionResponse
import com.galdaza.yiim.model.ReportBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.ArrayList
import java.util.HashMap

/**
 * Questions (messages), posts (bucket), comments, reactions, and a few profile actions.
 */
interface IMessagesRemoteService {

    @POST("messages")
    fun sendMessage(@HeaderMap map: HashMap<String, String>, @Body body: MessageBody): Call<Any>

    /**
     * Unlike sendMessage, whose answer stays Any, this answer is read into a ReactionResponse.
     */
    @POST("messages/reactions")
    fun createReactionMessage(@HeaderMap map: HashMap<String, String>, @Body body: ReactionBody): Call<ReactionResponse>

    @DELETE("messages/{id}")
    fun deleteMessage(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @POST("messages/{id}/report")
    fun reportMessage(@HeaderMap map: HashMap<String, String>, @Path("id") id: String, @Body body: ReportBody): Call<Any>

    /** type is "messages" or "posts". */
    @POST("{type}/comments/report")
    fun reportComment(@HeaderMap map: HashMap<String, String>, @Body body: ReportBody, @Path("type") type: String): Call<Any>

    @POST("{type}/comments/delete")
    fun deleteComment(@HeaderMap map: HashMap<String, String>, @Body body: ReportBody, @Path("type") type: String): Call<Any>

    /**
     * page is a non-null Int, so it is always sent: page 2 gives users/{id}/messages?page=2.
     */
    @GET("users/{id}/messages")
    fun getUsersMessagesList(@HeaderMap map: HashMap<String, String>, @Path("id") id: String, @Query("page") page: Int): Call<ArrayList<FeedMessage>>

    @GET("messages/{id}/comments")
    fun getUsersMessagesCommentList(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<ArrayList<Comment>>

    @POST("messages/{id}/comments")
    fun commentUsersMessages(@HeaderMap map: HashMap<String, String>, @Path("id") idMessage: String, @Body body: CommentBody): Call<Any>

    @POST("messages/{id}/react")
    fun reactUsersMessages(@HeaderMap map: HashMap<String, String>, @Path("id") idMessage: String, @Body body: ReactBody): Call<Any>

    @POST("messages/answer")
    fun answerMessage(@HeaderMap map: HashMap<String, String>, @Body body: AnswerBody): Call<Any>

    /**
     * The answer is read as a FeedMessage, while the other single-message actions return Any.
     */
    @POST("messages/{id}/reveal")
    fun revealMessage(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<FeedMessage>

    @POST("messages/{id}/notif")
    fun toggleNotifMessage(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    /**
     * blockNotif and unblockNotif use the same path; only the verb, POST or DELETE, tells them
     * apart.
     */
    @POST("messages/{id}/block")
    fun blockNotif(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @DELETE("messages/{id}/block")
    fun unblockNotif(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    /**
     * The three getBucket overloads build different query strings. Page alone gives posts?page=1,
     * interest and page give posts?interest=x&page=1, and interest alone leaves page out. Kotlin
     * chooses the overload from the arguments passed.
     */
    @GET("posts")
    fun getBucket(@HeaderMap map: HashMap<String, String>, @Query("page") page: Int): Call<ArrayList<BucketMessage>>

    @GET("posts")
    fun getBucket(@HeaderMap map: HashMap<String, String>, @Query("interest") interest: String, @Query("page") page: Int): Call<ArrayList<BucketMessage>>

    @GET("posts")
    fun getBucket(@HeaderMap map: HashMap<String, String>, @Query("interest") interest: String): Call<ArrayList<BucketMessage>>

    @GET("feed")
    fun getNewFeed(@HeaderMap map: HashMap<String, String>): Call<ArrayList<NewFeedMessage>>

    /**
     * posts/me, articles and users/{id}/posts all come back as BucketMessage lists, so a Callback
     * of that type, such as BucketPageCallback, can relay any of them.
     */
    @GET("posts/me")
    fun getMyBucket(@HeaderMap map: HashMap<String, String>): Call<ArrayList<BucketMessage>>

    @GET("articles")
    fun getArticles(@HeaderMap map: HashMap<String, String>): Call<ArrayList<BucketMessage>>

    @GET("users/{id}/posts")
    fun getUserPost(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<ArrayList<BucketMessage>>

    /** Answers 0 when the post is accepted, another number when it is refused. */
    @POST("posts")
    fun postBucket(@HeaderMap map: HashMap<String, String>, @Body body: BucketBody): Call<Int>

    @DELETE("posts/{id}")
    fun deleteBucketMessage(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @POST("posts/{id}/report")
    fun reportBucket(@HeaderMap map: HashMap<String, String>, @Path("id") id: String, @Body body: ReportBody): Call<Any>

    /** Answers 0 when the comment is accepted, another number when it is refused. */
    @POST("posts/{id}/comments")
    fun postCommentBucket(@HeaderMap map: HashMap<String, String>, @Path("id") idMessage: String, @Body body: BucketBody): Call<Int>

    @GET("posts/{id}/comments")
    fun getCommentsBucket(@HeaderMap map: HashMap<String, String>, @Path("id") idMessage: String): Call<ArrayList<Comment>>

    @POST("posts/{id}/notif")
    fun toggleNotifBucket(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @POST("posts/{id}/share")
    fun shareBucket(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    /**
     * The view, wizz and gem calls act on a user yet are declared here; each is a POST on the
     * user's id with no body.
     */
    @POST("users/{id}/view")
    fun userViewed(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @GET("interests")
    fun getInterests(@HeaderMap map: HashMap<String, String>): Call<ArrayList<String>>

    @POST("users/{id}/wizz")
    fun wizz(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @POST("users/{id}/gem")
    fun giveGem(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>
}

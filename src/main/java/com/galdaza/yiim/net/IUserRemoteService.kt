/*
 * Declares the user-side endpoints; each returns a Call that the caller must execute or enqueue.
 * Most take the header map first. checkVersion, checkMaintenance, getToken and getTokenCode take
 * none, so no entry of that map is sent with them. getToken and getTokenCode send all their data
 * as query parameters on a POST that Retrofit sends with an empty body, for example
 * auth/code?code=c&country=x&lang=y.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.ActiveUsers
import com.galdaza.yiim.model.ContactsList
import com.galdaza.yiim.model.FcmTokenBody
import com.galdaza.yiim.model.FollowBody
import com.galdaza.yiim.model.ReportBody
import com.galdaza.yiim.model.TokenBody
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.ArrayList
import java.util.HashMap

/**
 * Users, sign-in and the social graph. The map is ServiceGenerator.header (token, is_private, api_key).
 */
interface IUserRemoteService {

    @POST("users/contacts/registered")
    fun getContactRegistredFromContactList(@HeaderMap map: HashMap<String, String>, @Body contacts: ContactsList): Call<ArrayList<User>>

    /**
     * A PATCH with a UserInfo body; the answer is read back as a full User.
     */
    @PATCH("users/me")
    fun patchMe(@HeaderMap map: HashMap<String, String>, @Body userInfo: UserInfo): Call<User>

    @POST("users/me/contacts/push")
    fun sendPushToContacts(@HeaderMap map: HashMap<String, String>): Call<Any>

    @POST("users/me/push-token")
    fun registerPush(@HeaderMap map: HashMap<String, String>, @Body body: FcmTokenBody): Call<Any>

    @GET("users/me")
    fun getMe(@HeaderMap map: HashMap<String, String>): Call<User>

    @GET("users/suggested")
    fun getSuggestedUsers(@HeaderMap map: HashMap<String, String>): Call<ArrayList<User>>

    /**
     * query is one URL-encoded path segment, so "a b" becomes users/search/a%20b and a "/" becomes
     * %2F rather than a new segment. The answer is a single User, not a list.
     */
    @GET("users/search/{query}")
    fun searchUser(@HeaderMap map: HashMap<String, String>, @Path("query") query: String): Call<User>

    @GET("users/{id}")
    fun showUser(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<User>

    /**
     * POST and DELETE on users/{id}/follow form a pair, as bestfriend and block do below; only the
     * verb differs between the two.
     */
    @POST("users/{id}/follow")
    fun followUser(@HeaderMap map: HashMap<String, String>, @Path("id") userId: String): Call<JSONObject>

    @DELETE("users/{id}/follow")
    fun unfollowUser(@HeaderMap map: HashMap<String, String>, @Path("id") userId: String): Call<JSONObject>

    @POST("users/{id}/bestfriend")
    fun addBestFriend(@HeaderMap map: HashMap<String, String>, @Path("id") userId: String): Call<JSONObject>

    @DELETE("users/{id}/bestfriend")
    fun unBestFriend(@HeaderMap map: HashMap<String, String>, @Path("id") userId: String): Call<JSONObject>

    @POST("users/{id}/report")
    fun reportUser(@HeaderMap map: HashMap<String, String>, @Path("id") id: String, @Body body: ReportBody): Call<Any>

    @POST("users/{id}/block")
    fun blockUser(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @DELETE("users/{id}/block")
    fun unblockUser(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    /**
     * deleteUser targets users/{id}; deleteAccount below targets users/me and takes no id.
     */
    @DELETE("users/{id}")
    fun deleteUser(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<Any>

    @GET("users/{id}/following")
    fun getFollowing(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<ArrayList<User>>

    @GET("users/{id}/followers")
    fun getFollowers(@HeaderMap map: HashMap<String, String>, @Path("id") id: String): Call<ArrayList<User>>

    /**
     * Blocked users have only a me form; there is no id parameter.
     */
    @GET("users/me/blocked")
    fun getBlocked(@HeaderMap map: HashMap<String, String>): Call<ArrayList<User>>

    /**
     * No id goes in the path; the request carries only a FollowBody.
     */
    @POST("users/follow")
    fun followGroup(@HeaderMap map: HashMap<String, String>, @Body body: FollowBody): Call<Any>

    @POST("auth/logout")
    fun logout(@HeaderMap map: HashMap<String, String>): Call<Any>

    @DELETE("users/me")
    fun deleteAccount(@HeaderMap map: HashMap<String, String>): Call<Any>

    /** Answers the upload URL as plain text (scalars). */
    @GET("uploads/signed-url")
    fun getSignedUrl(@HeaderMap map: HashMap<String, String>, @Query("path") path: String): Call<String>

    @POST("users/{id}/superfollow")
    fun superFollow(@HeaderMap map: HashMap<String, String>, @Path("id") userId: String): Call<Any>

    @GET("users/active")
    fun getActiveUsers(@HeaderMap map: HashMap<String, String>): Call<ActiveUsers>

    /**
     * The version goes in the path, so 1.2.3 gives app/version/1.2.3. Dots inside a segment are
     * kept, and the answer is read as a Boolean.
     */
    @GET("app/version/{version}")
    fun checkVersion(@Path("version") version: String): Call<Boolean>

    @GET("app/maintenance")
    fun checkMaintenance(): Call<Boolean>

    /** Sign-in by external id (LoginActivity). */
    @POST("auth/snapchat")
    fun getToken(@Query("externalId") externalId: String, @Query("country") country: String, @Query("lang") lang: String): Call<TokenBody>

    /** Sign-in by authorization code (AccountKitMain). */
    @POST("auth/code")
    fun getTokenCode(@Query("code") authorizationCode: String, @Query("country") country: String, @Query("lang") lang: String): Call<TokenBody>
}

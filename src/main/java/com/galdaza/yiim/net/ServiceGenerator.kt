/*
 * Turns app actions into asynchronous REST calls and hands the outcome back through
 * RetrofitCallBack, LiveData, or both. Three service proxies are built from
 * RetrofitHelper.retrofit on first use and cached in companion fields; each endpoint method takes
 * one of them, enqueues the request and splits the response into succeed or failed. Callers build
 * the header map through the header property and pass it in; only checkVersion and
 * checkMaintenance send none. Most non-2xx statuses go through isErrorTokenCode, so a 401 from
 * almost any endpoint signs the user out. The other shared state is the pending search call, which
 * a new search cancels.
 */
package com.galdaza.yiim.net

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.galdaza.yiim.model.ActiveUsers
import com.galdaza.yiim.model.AnswerBody
import com.galdaza.yiim.model.BucketBody
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.Comment
import com.galdaza.yiim.model.CommentBody
import com.galdaza.yiim.model.ContactsList
import com.galdaza.yiim.model.FcmTokenBody
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.FollowBody
import com.galdaza.yiim.model.MessageBody
import com.galdaza.yiim.model.NewFeedMessage
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.ReactBody
import com.galdaza.yiim.model.ReactionBody
import com.galdaza.yiim.model.ReactionResponse
import com.galdaza.yiim.model.ReportBody
import com.galdaza.yiim.model.Token
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The class body is empty and every member lives in the companion object, so callers use
 * ServiceGenerator.method(...) without creating an instance.
 */
class ServiceGenerator {

    /**
     * The cached proxies and the pending search call live here, so all callers in the process
     * share them.
     */
    companion object {

        /**
         * Stays null until the first access that finds RetrofitHelper.retrofit non-null; after
         * that the same proxy is returned every time.
         */
        private var iUserRemoteService: IUserRemoteService? = null
        private var iNotificationsRemoteService: INotificationsRemoteService? = null
        private var iMessagesRemoteService: IMessagesRemoteService? = null
        /**
         * Holds only the most recent search request, so searchUser can cancel it when a newer
         * query comes in.
         */
        private var callSearchUser: Call<User>? = null

        /**
         * Created on first read and then cached. If RetrofitHelper.retrofit is still null, this
         * returns null and tries again on the next read. Every caller below uses it with !!, so
         * each of them requires retrofit to be set before it runs.
         */
        private val messagesService: IMessagesRemoteService?
            get() {
                if (iMessagesRemoteService == null) {
                    iMessagesRemoteService = RetrofitHelper.retrofit?.create(IMessagesRemoteService::class.java)
                }
                return iMessagesRemoteService
            }

        /**
         * Public version of the same lazy, cached pattern. Outside code can reach the user proxy
         * directly, while the other two proxies stay private.
         */
        fun getUserService(): IUserRemoteService? {
            if (iUserRemoteService == null) {
                iUserRemoteService = RetrofitHelper.retrofit?.create(IUserRemoteService::class.java)
            }
            return iUserRemoteService
        }

        /**
         * Same lazy pattern for notification endpoints. It is read with !! in each caller, so a
         * null retrofit throws there rather than being skipped.
         */
        private val notificationService: INotificationsRemoteService?
            get() {
                if (iNotificationsRemoteService == null) {
                    iNotificationsRemoteService = RetrofitHelper.retrofit?.create(INotificationsRemoteService::class.java)
                }
                return iNotificationsRemoteService
            }

        /**
         * Reports only through the returned LiveData, since there is no callback. A caller must
         * observe it to see the list, and on network failure the LiveData never receives a value.
         */
        fun getRegisteredFromContactList(map: HashMap<String,String>, contacts: ContactsList): LiveData<ArrayList<User>> {
            val liveData = MutableLiveData<ArrayList<User>>()
            getUserService()!!.getContactRegistredFromContactList(map, contacts).enqueue(object : Callback<ArrayList<User>> {
                override fun onResponse(call: Call<ArrayList<User>>, response: Response<ArrayList<User>>) {
                    if (response.isSuccessful) {
                        // On a 2xx with a null body this publishes null, so observers must handle
                        // a null list. The other LiveData methods skip null bodies.
                        liveData.value = response.body()
                    } else {
                        // Non-2xx ends here with no LiveData update, apart from the sign-out that
                        // isErrorTokenCode runs on a 401.
                        isErrorTokenCode(response.code())
                    }
                }

                override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                    // The observers keep their previous value
                }
            })

            return liveData
        }

        /**
         * Both the proxy and the call are reached with ?., so a null retrofit makes this a silent
         * no-op and the callback is never called. The response is handled by PatchMeCallback.
         */
        fun patchMe(map: HashMap<String,String>, userInfo: UserInfo, callback: RetrofitCallBack<Response<User>>?) {
            getUserService()?.patchMe(map, userInfo)?.enqueue(PatchMeCallback(callback))
        }

        /**
         * Uses safe calls like patchMe, so the callback gets nothing at all when the proxy is
         * missing, rather than a thrown exception.
         */
        fun sendPushToContacts(map: HashMap<String, String>, callback: RetrofitCallBack<Any>?) {
            getUserService()?.sendPushToContacts(map)?.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        // The callback is typed Any, so an empty 2xx body is reported as Unit
                        // instead of null. For example, a 204 with no content still reaches
                        // succeed(Unit).
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        // Auth headers for every authenticated request; empty when no session token is stored.
        val header: HashMap<String, String>
            get() {
                // Read anew on every access, and a new map is returned each time, so a token
                // stored after sign-in shows up on the next read.
                val token = Session.token
                val hashMap = HashMap<String, String>()
                // All three entries are added together or not at all. With no token the map is
                // empty, and requests go out unauthenticated, which typically yields a 401.
                if (token != null) {
                    hashMap["token"] = token
                    hashMap["is_private"] = "true"
                    hashMap["api_key"] = "YOUR_API_KEY"
                }
                return hashMap
            }

        /**
         * The server's body is ignored: any 2xx reports succeed(true), and any other outcome
         * reports failed(). Uses !!, so it throws when the proxy could not be built.
         */
        fun patchFcmToken(map: HashMap<String, String>, fcmTokenBody: FcmTokenBody, callback: RetrofitCallBack<Boolean>?) {
            getUserService()!!.registerPush(map, fcmTokenBody).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(true)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The common typed-body pattern: success requires both a 2xx status and a non-null body.
         */
        fun getUserMe(map: HashMap<String, String>, callback: RetrofitCallBack<User>?) {
            getUserService()!!.getMe(map)
                    .enqueue(object : Callback<User> {
                        override fun onResponse(call: Call<User>, response: Response<User>) {
                            val body = response.body()
                            // For example, a 204 with no body fails this test, so
                            // isErrorTokenCode(204) returns false, the session is kept, and
                            // failed() is called.
                            if (response.isSuccessful && body != null) {
                                callback?.succeed(body)
                            } else {
                                isErrorTokenCode(response.code())
                                callback?.failed()
                            }
                        }

                        override fun onFailure(call: Call<User>, t: Throwable) {
                            callback?.failed()
                        }
                    })

        }

        /**
         * Delivers the list twice, through the returned LiveData and through the optional
         * callback. Either one alone is enough for a caller.
         */
        fun getNotifications(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<Notification>>?): LiveData<ArrayList<Notification>> {
            val liveData = MutableLiveData<ArrayList<Notification>>()
            notificationService!!.getNotificationList(map)
                    .enqueue(object : Callback<ArrayList<Notification>> {
                        override fun onResponse(call: Call<ArrayList<Notification>>, response: Response<ArrayList<Notification>>) {
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                // The LiveData is set before the callback runs, so observers
                                // already hold the list when succeed fires. Retrofit on Android
                                // runs these callbacks on the main thread, which setting value
                                // directly requires.
                                liveData.value = body
                                callback?.succeed(body)
                            } else {
                                isErrorTokenCode(response.code())
                                callback?.failed()
                            }
                        }

                        override fun onFailure(call: Call<ArrayList<Notification>>, t: Throwable) {
                            callback?.failed()
                        }
                    })
            return liveData
        }

        /**
         * Returns the server's count as an Int. A 2xx whose body does not yield a number is
         * treated as failure.
         */
        fun getNotifCount(map: HashMap<String, String>, callback: RetrofitCallBack<Int>?) {
            notificationService!!.notificationCount(map)
                    .enqueue(object : Callback<Int> {
                        override fun onResponse(call: Call<Int>, response: Response<Int>) {
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                callback?.succeed(body)
                            } else {
                                isErrorTokenCode(response.code())
                                callback?.failed()
                            }
                        }

                        override fun onFailure(call: Call<Int>, t: Throwable) {
                            callback?.failed()
                        }
                    })
        }

        /**
         * Note the argument order: this proxy method takes the id before the header map, unlike
         * most user and message endpoints.
         */
        fun deleteNotification(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Any>?) {
            notificationService!!.deleteNotif(id, map)
                    .enqueue(object : Callback<Any> {
                        override fun onResponse(call: Call<Any>, response: Response<Any>) {
                            if (response.isSuccessful) {
                                callback?.succeed(response.body() ?: Unit)
                            } else {
                                isErrorTokenCode(response.code())
                                callback?.failed()
                            }
                        }

                        override fun onFailure(call: Call<Any>, t: Throwable) {
                            callback?.failed()
                        }
                    })
        }

        /**
         * Returns the list only through the callback, and an empty list still counts as success.
         */
        fun getSuggestedUsers(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<User>>?) {
            getUserService()!!.getSuggestedUsers(map)
                    .enqueue(object : Callback<ArrayList<User>> {
                        override fun onResponse(call: Call<ArrayList<User>>, response: Response<ArrayList<User>>) {
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                callback?.succeed(body)
                            } else {
                                isErrorTokenCode(response.code())
                                callback?.failed()
                            }
                        }

                        override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                            callback?.failed()
                        }
                    })
        }

        /**
         * The analytics event is logged before any request, so cancelled and failed searches are
         * counted too.
         */
        fun searchUser(map: HashMap<String, String>, query: String, callback: RetrofitCallBack<User>?) {
            Answers.getInstance().logCustom(CustomEvent("Search"))
            // Only the latest search stays in flight
            callSearchUser?.cancel()
            // Replaces the shared field before enqueueing, so the next searchUser call cancels
            // this request and no older one.
            callSearchUser = getUserService()!!.searchUser(map, query)
            // A superseded request that is still in flight ends in onFailure once cancelled, so
            // its own callback receives failed().
            callSearchUser?.enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<User>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Like getNotifications, this reports through both the returned LiveData and the callback.
         * query is compared with Session.userId, so it is expected to hold a user id.
         */
        fun showUser(map: HashMap<String, String>, query: String, callback: RetrofitCallBack<User>?): LiveData<User> {
            // Opening your own profile, where the id equals the session user id, logs no event.
            // Any other id logs one.
            if (Session.userId != query) {
                Answers.getInstance().logCustom(CustomEvent("Open user profile"))
            }
            val liveData = MutableLiveData<User>()
            getUserService()!!.showUser(map, query)
                    .enqueue(object : Callback<User> {
                        override fun onResponse(call: Call<User>, response: Response<User>) {
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                liveData.value = body
                                callback?.succeed(body)
                            } else {
                                isErrorTokenCode(response.code())
                                callback?.failed()
                            }
                        }

                        override fun onFailure(call: Call<User>, t: Throwable) {
                            callback?.failed()
                        }
                    })
            return liveData
        }

        /**
         * The follow flag picks both the analytics event name and the endpoint. true posts to
         * followUser and false to unfollowUser; both share one response handler.
         */
        fun followUser(map: HashMap<String, String>, userId: String, follow: Boolean, callback: RetrofitCallBack<JSONObject>?) {
            Answers.getInstance().logCustom(CustomEvent(if (follow) "Follow" else "Unfollow"))
            val call = if (follow) {
                getUserService()!!.followUser(map, userId)
            } else {
                getUserService()!!.unfollowUser(map, userId)
            }
            call.enqueue(object : Callback<JSONObject> {
                override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The add flag chooses the add or remove endpoint and the matching event name. The outcome
         * is handled by AddBestfriendCallback, which receives the caller's callback.
         */
        fun addBestfriend(map: HashMap<String, String>, userId: String, add: Boolean, callback: RetrofitCallBack<JSONObject>?) {
            Answers.getInstance().logCustom(CustomEvent(if (add) "BestFriend" else "UnBestFriend"))
            val call = if (add) {
                getUserService()!!.addBestFriend(map, userId)
            } else {
                getUserService()!!.unBestFriend(map, userId)
            }
            call.enqueue(AddBestfriendCallback(callback))
        }

        /**
         * Logs one of two events depending on messageBody.is_anonymous, then posts the message. An
         * empty body is reported as Unit.
         */
        fun sendMessage(map: HashMap<String, String>, messageBody: MessageBody, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent(if (messageBody.is_anonymous) "Ask private" else "Ask public"))
            messagesService!!.sendMessage(map, messageBody).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Success needs a non-null ReactionResponse, and the parsed body is passed on as is.
         */
        fun createReactionMessage(map: HashMap<String, String>, reactionBody: ReactionBody, callback: RetrofitCallBack<ReactionResponse>?) {
            Answers.getInstance().logCustom(CustomEvent("reaction message"))
            messagesService!!.createReactionMessage(map, reactionBody).enqueue(object : Callback<ReactionResponse> {
                override fun onResponse(call: Call<ReactionResponse>, response: Response<ReactionResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ReactionResponse>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Logs the event even if the delete later fails, because logging happens before the
         * request.
         */
        fun deleteMessage(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Delete message"))
            messagesService!!.deleteMessage(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * kind is wrapped in a one-argument ReportBody. The user id travels as a separate
         * argument.
         */
        fun reportUser(map: HashMap<String, String>, id: String, kind: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Report user"))
            getUserService()!!.reportUser(map, id, ReportBody(kind)).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * As with deleteNotification, this proxy takes the id first and the header map last.
         */
        fun reportNotif(map: HashMap<String, String>, id: String, kind: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Report notif"))
            notificationService!!.reportNotif(id, ReportBody(kind), map).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Same shape as reportUser, but routed to the messages proxy for posts.
         */
        fun reportBucket(map: HashMap<String, String>, id: String, kind: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Report bucket"))
            messagesService!!.reportBucket(map, id, ReportBody(kind)).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Same request shape as reportBucket against the message-report endpoint. The event string
         * is the one shown on the next line.
         */
        fun reportMessage(map: HashMap<String, String>, id: String, kind: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Report bucket"))
            messagesService!!.reportMessage(map, id, ReportBody(kind)).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Both ids go inside the body as ReportBody(kind, id, msgId), while type is passed to the
         * proxy separately.
         */
        fun reportComment(map: HashMap<String, String>, msgId: String, id: String, kind: String, type: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Report notif"))
            messagesService!!.reportComment(map, ReportBody(kind, id, msgId), type).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Mirrors reportComment: the same id pair, with type passed separately, sent to the delete
         * endpoint.
         */
        fun deleteComment(map: HashMap<String, String>, msgId: String, id: String, type: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Report notif"))
            // Deletion reuses ReportBody with an empty kind, leaving only the two ids.
            messagesService!!.deleteComment(map, ReportBody("", id, msgId), type).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * isBlocked describes the current state, so true sends an unblock and logs "Unblock user",
         * and false sends a block. The caller passes what is true now, not what it wants.
         */
        fun blockUser(map: HashMap<String, String>, isBlocked: Boolean, id: String, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent(if (isBlocked) "Unblock user" else "Block user"))
            val call = if (isBlocked) {
                getUserService()!!.unblockUser(map, id)
            } else {
                getUserService()!!.blockUser(map, id)
            }
            call.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Deletes by id with the caller's header map. This method does not touch Session, so a 2xx
         * here does not sign anyone out.
         */
        fun deleteUser(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Any>?) {
            getUserService()!!.deleteUser(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * page is passed through unchanged. This method keeps no paging state, so the caller
         * tracks which page comes next.
         */
        fun getUserMessageList(map: HashMap<String, String>, id: String, page: Int, callback: RetrofitCallBack<ArrayList<FeedMessage>>?) {
            messagesService!!.getUsersMessagesList(map, id, page).enqueue(object : Callback<ArrayList<FeedMessage>> {
                override fun onResponse(call: Call<ArrayList<FeedMessage>>, response: Response<ArrayList<FeedMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<FeedMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Fetches the comment thread of one message. A null body is treated as failure, while an
         * empty list is a success.
         */
        fun getUsersMessagesCommentList(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<ArrayList<Comment>>?) {
            messagesService!!.getUsersMessagesCommentList(map, id).enqueue(object : Callback<ArrayList<Comment>> {
                override fun onResponse(call: Call<ArrayList<Comment>>, response: Response<ArrayList<Comment>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<Comment>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Logs the same event name as commentBucket, so both kinds of comment share one analytics
         * count.
         */
        fun commentUsersMessages(map: HashMap<String, String>, idMessage: String, commentBody: CommentBody, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("[POST/MSG] Comment"))
            messagesService!!.commentUsersMessages(map, idMessage, commentBody).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The react endpoint's body is ignored, and an empty 2xx reports succeed(Unit).
         */
        fun reactUsersMessages(map: HashMap<String, String>, idMessage: String, reactBody: ReactBody, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("[POST/MSG] React to message"))
            messagesService!!.reactUsersMessages(map, idMessage, reactBody).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Every answer logs "Answer", and a private one logs "Private Answer" as well, so private
         * answers are counted under both events.
         */
        fun answerMessage(map: HashMap<String, String>, answerBody: AnswerBody, callback: RetrofitCallBack<Any>?) {
            Answers.getInstance().logCustom(CustomEvent("Answer"))
            if (answerBody.is_private) {
                Answers.getInstance().logCustom(CustomEvent("Private Answer"))
            }
            messagesService!!.answerMessage(map, answerBody).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * id names whose followed users are listed. It is passed through unchanged with the header
         * map.
         */
        fun getFollowing(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<ArrayList<User>>?) {
            getUserService()!!.getFollowing(map, id).enqueue(object : Callback<ArrayList<User>> {
                override fun onResponse(call: Call<ArrayList<User>>, response: Response<ArrayList<User>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Mirror of getFollowing for the opposite direction of the relation.
         */
        fun getFollowers(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<ArrayList<User>>?) {
            getUserService()!!.getFollowers(map, id).enqueue(object : Callback<ArrayList<User>> {
                override fun onResponse(call: Call<ArrayList<User>>, response: Response<ArrayList<User>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Takes no id and lists the blocked users known to the server for the session in the
         * header map.
         */
        fun getBlocked(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<User>>?) {
            getUserService()!!.getBlocked(map).enqueue(object : Callback<ArrayList<User>> {
                override fun onResponse(call: Call<ArrayList<User>>, response: Response<ArrayList<User>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The ids are wrapped in FollowBody and sent in one request. An empty list is still sent
         * as is.
         */
        fun followGroup(map: HashMap<String, String>, ids: ArrayList<String>, callback: RetrofitCallBack<Any>?) {
            getUserService()!!.followGroup(map, FollowBody(ids)).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * This method does not clear Session on success. Only isErrorTokenCode's 401 path does
         * that here, so any local sign-out after a logout must come from the caller.
         */
        fun logout(map: HashMap<String, String>, callback: RetrofitCallBack<Any>?) {
            getUserService()!!.logout(map).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Like logout, this touches no local session state. A 2xx only reaches succeed with the
         * body or Unit.
         */
        fun deleteAccount(map: HashMap<String, String>, callback: RetrofitCallBack<Any>?) {
            getUserService()!!.deleteAccount(map).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Exchanges path for a String returned by the server. A missing body is treated as
         * failure, so succeed always receives a non-null string.
         */
        fun getSignedUrl(map: HashMap<String, String>, path: String, callback: RetrofitCallBack<String>?) {
            getUserService()!!.getSignedUrl(map, path).enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The first of three getBucket overloads. This one pages with no interest filter, and each
         * one calls a matching proxy overload.
         */
        fun getBucket(map: HashMap<String, String>, page: Int, callback: RetrofitCallBack<ArrayList<BucketMessage>>?) {
            messagesService!!.getBucket(map, page).enqueue(object : Callback<ArrayList<BucketMessage>> {
                override fun onResponse(call: Call<ArrayList<BucketMessage>>, response: Response<ArrayList<BucketMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<BucketMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Combines an interest filter with a page number. The caller supplies both on each call.
         */
        fun getBucket(map: HashMap<String, String>, interest: String, page: Int, callback: RetrofitCallBack<ArrayList<BucketMessage>>?) {
            messagesService!!.getBucket(map, interest, page).enqueue(object : Callback<ArrayList<BucketMessage>> {
                override fun onResponse(call: Call<ArrayList<BucketMessage>>, response: Response<ArrayList<BucketMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<BucketMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Interest filter without a page argument.
         */
        fun getBucket(map: HashMap<String, String>, interest: String, callback: RetrofitCallBack<ArrayList<BucketMessage>>?) {
            messagesService!!.getBucket(map, interest).enqueue(object : Callback<ArrayList<BucketMessage>> {
                override fun onResponse(call: Call<ArrayList<BucketMessage>>, response: Response<ArrayList<BucketMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<BucketMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Reads the new-feed list. Same success rule as the other list calls: 2xx and a non-null
         * body.
         */
        fun getNewFeed(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<NewFeedMessage>>?) {
            messagesService!!.getNewFeed(map).enqueue(object : Callback<ArrayList<NewFeedMessage>> {
                override fun onResponse(call: Call<ArrayList<NewFeedMessage>>, response: Response<ArrayList<NewFeedMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<NewFeedMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Uses getMyBucket, which takes no id, so the set of posts comes from the session in the
         * header map.
         */
        fun getMyPost(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<BucketMessage>>?) {
            messagesService!!.getMyBucket(map).enqueue(object : Callback<ArrayList<BucketMessage>> {
                override fun onResponse(call: Call<ArrayList<BucketMessage>>, response: Response<ArrayList<BucketMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<BucketMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Returns BucketMessage items, the same element type as the bucket lists.
         */
        fun getArticles(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<BucketMessage>>?) {
            messagesService!!.getArticles(map).enqueue(object : Callback<ArrayList<BucketMessage>> {
                override fun onResponse(call: Call<ArrayList<BucketMessage>>, response: Response<ArrayList<BucketMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<BucketMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Per-user version of getMyPost: the id picks whose posts are returned.
         */
        fun getUserPost(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<ArrayList<BucketMessage>>?) {
            messagesService!!.getUserPost(map, id).enqueue(object : Callback<ArrayList<BucketMessage>> {
                override fun onResponse(call: Call<ArrayList<BucketMessage>>, response: Response<ArrayList<BucketMessage>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<BucketMessage>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The body parameter is the post being sent. The response number is named result to avoid
         * clashing with it, and a missing number counts as failure.
         */
        fun postBucket(map: HashMap<String, String>, body: BucketBody, callback: RetrofitCallBack<Int>?) {
            messagesService!!.postBucket(map, body).enqueue(object : Callback<Int> {
                override fun onResponse(call: Call<Int>, response: Response<Int>) {
                    val result = response.body()
                    if (response.isSuccessful && result != null) {
                        callback?.succeed(result)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Int>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Deletes a post by id through deleteBucketMessage.
         */
        fun deleteBucket(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Any>?) {
            messagesService!!.deleteBucketMessage(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * A comment on a post is sent as a BucketBody, the same type used by postBucket, and the
         * server replies with an Int.
         */
        fun commentBucket(map: HashMap<String, String>, idMessage: String, commentBody: BucketBody, callback: RetrofitCallBack<Int>?) {
            Answers.getInstance().logCustom(CustomEvent("[POST/MSG] Comment"))
            messagesService!!.postCommentBucket(map, idMessage, commentBody).enqueue(object : Callback<Int> {
                override fun onResponse(call: Call<Int>, response: Response<Int>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Int>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Fetches comments for a post id. The result is not merged with any other comment list
         * here.
         */
        fun getCommentsBucket(map: HashMap<String, String>, idMessage: String, callback: RetrofitCallBack<ArrayList<Comment>>?) {
            messagesService!!.getCommentsBucket(map, idMessage).enqueue(object : Callback<ArrayList<Comment>> {
                override fun onResponse(call: Call<ArrayList<Comment>>, response: Response<ArrayList<Comment>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<Comment>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The flag means the current state: true sends unblockNotif and false sends blockNotif. No
         * callback is taken, so the caller never learns the outcome.
         */
        fun blockNotif(map: HashMap<String, String>, id: String, isBlocked: Boolean) {
            val call = if (isBlocked) {
                messagesService!!.unblockNotif(map, id)
            } else {
                messagesService!!.blockNotif(map, id)
            }
            call.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Failure still runs the 401 check, so this background call can sign the user
                    // out.
                    if (!response.isSuccessful) {
                        isErrorTokenCode(response.code())
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    // No caller to notify
                }
            })
        }

        /**
         * isPost picks the post-level or message-level toggle endpoint. The body is ignored and a
         * 2xx reports succeed(true).
         */
        fun enableNotifs(map: HashMap<String, String>, id: String, isPost: Boolean, callback: RetrofitCallBack<Boolean>?) {
            val call = if (isPost) {
                messagesService!!.toggleNotifBucket(map, id)
            } else {
                messagesService!!.toggleNotifMessage(map, id)
            }
            call.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(true)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Records a share of a post. Any 2xx is reduced to succeed(true), whatever the body holds.
         */
        fun messageShared(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Boolean>?) {
            messagesService!!.shareBucket(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(true)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Reports that the user viewed the item with this id, with the same boolean reduction as
         * messageShared.
         */
        fun userViewed(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Boolean>?) {
            messagesService!!.userViewed(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(true)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Always calls the same endpoint, with no toggle flag, so there is no reverse operation
         * here.
         */
        fun superFollow(map: HashMap<String, String>, userId: String, callback: RetrofitCallBack<Any>?) {
            getUserService()!!.superFollow(map, userId).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * The whole ActiveUsers object is passed on, and a null body fails.
         */
        fun getActiveUsers(map: HashMap<String, String>, callback: RetrofitCallBack<ActiveUsers>?) {
            getUserService()!!.getActiveUsers(map).enqueue(object : Callback<ActiveUsers> {
                override fun onResponse(call: Call<ActiveUsers>, response: Response<ActiveUsers>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ActiveUsers>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Response handling is delegated to RevealMessageCallback, which receives the caller's
         * callback.
         */
        fun revealMessage(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<FeedMessage>?) {
            messagesService!!.revealMessage(map, id).enqueue(RevealMessageCallback(callback))
        }

        /**
         * The version string is the only input, and the server's Boolean answer is passed on
         * unchanged.
         */
        fun checkVersion(version: String, callback: RetrofitCallBack<Boolean>?) {
            getUserService()!!.checkVersion(version).enqueue(object : Callback<Boolean> {
                override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        // Unlike the authenticated calls, this branch does not call
                        // isErrorTokenCode, so a 401 from the version check never signs the
                        // user out; it only reports failed(). The request also carries no header
                        // map.
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Boolean>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Sends no arguments and, like checkVersion, skips isErrorTokenCode. A 401 here only
         * reports failed(), and the server's Boolean answer reaches succeed.
         */
        fun checkMaintenance(callback: RetrofitCallBack<Boolean>?) {
            getUserService()!!.checkMaintenance().enqueue(object : Callback<Boolean> {
                override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Boolean>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Returns interest names as plain strings, the values the interest overloads of getBucket
         * take.
         */
        fun getInterests(map: HashMap<String, String>, callback: RetrofitCallBack<ArrayList<String>>?) {
            messagesService!!.getInterests(map).enqueue(object : Callback<ArrayList<String>> {
                override fun onResponse(call: Call<ArrayList<String>>, response: Response<ArrayList<String>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        callback?.succeed(body)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<ArrayList<String>>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Sends the request for the given id. An empty body is reported as Unit, like the other
         * Any-typed calls.
         */
        fun wizz(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Any>?) {
            messagesService!!.wizz(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        /**
         * Same shape as wizz against the gem endpoint: one id, with no amount taken.
         */
        fun giveGem(map: HashMap<String, String>, id: String, callback: RetrofitCallBack<Any>?) {
            messagesService!!.giveGem(map, id).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful) {
                        callback?.succeed(response.body() ?: Unit)
                    } else {
                        isErrorTokenCode(response.code())
                        callback?.failed()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback?.failed()
                }
            })
        }

        // Signs the user out when the server rejects the session.
        fun isErrorTokenCode(responseCode: Int): Boolean {
            // Only 401 ends the session here: Session.signOut runs first and Token(null) is
            // published after it, so anything reacting to the bus event runs once the sign-out
            // call has returned. Every other status, including a 504 gateway timeout and a 2xx
            // that reaches this from a null-body branch, returns false and leaves the session
            // alone. The Boolean result is ignored by every caller in this file.
            if (responseCode == 401) {
                Session.signOut()
                RxBus.publish(Token(null))
                return true
            }
            return false
        }

        /**
         * T is declared in, so a RetrofitCallBack<Any> can be passed where a
         * RetrofitCallBack<User> is expected, and the Any-typed methods can also be handed a
         * broader callback. Exactly one of the two methods is called per request that completes,
         * and none when a service proxy could not be built.
         */
        interface RetrofitCallBack<in T> {
            /**
             * Receives a non-null value on every typed path. On Any-typed paths it may receive
             * Unit in place of an empty body.
             */
            fun succeed(result: T)
            /**
             * Takes no argument, so the caller cannot tell a network error from a non-2xx status
             * or a null body.
             */
            fun failed()
        }
    }
}

/*
 * Keeps the signed-in account and a set of app flags in the default SharedPreferences, and caches
 * the user and several lists in memory, stored as Gson JSON. The companion's init block opens the
 * preferences on first access. init() must still run before any write takes effect, because it
 * creates the single shared Editor that every setter calls null-safely. The user and list setters
 * serialize, apply and update the cache, while flag properties read preferences on every get.
 * signIn and userUpdate store the account and then request the following and followers lists,
 * whose callbacks write back through the same setters.
 */
package com.galdaza.yiim.utils.prefs

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galdaza.yiim.YiimApp
import com.galdaza.yiim.model.Contact
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserBF
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.objects.FCMUtils
import com.galdaza.yiim.utils.objects.RxBus

class Session {

    companion object {

        /**
         * Preference keys. The stored string, not the constant name, is what is on disk, so
         * changing a value orphans data already saved under it.
         */
        private const val USER = "USER"
        private const val TOKEN = "TOKEN"
        private const val FCM_TOKEN = "FCM_TOKEN"
        private const val IS_ONBOARDING_PASS = "IS_ONBOARDING_PASS"
        private const val IS_APP_RATED = "IS_APP_RATED"
        /**
         * The stored key is spelled "CERTIFICATIONN"; renaming it would reset every saved pop-up
         * count to the default 0.
         */
        private const val CERTIFICATION = "CERTIFICATIONN"
        private const val USER_FOLLOWING = "USER_FOLLOWING"
        private const val USER_FOLLOWERS = "USER_FOLLOWERS"
        private const val USER_VIEWED = "USER_VIEWED"
        private const val BESTFRIENDS = "BESTFRIENDS"
        private const val NUMBER_OF_LAUNCH = "NUMBER_OF_LAUNCH"
        private const val FIRST_LOGIN = "FIRST_LOGIN"
        private const val NOTIFICATION = "NOTIFICATION"
        private const val NOTIFICATIONENABLE = "NOTIFICATIONENABLE"
        private const val DID_SHARE = "DID_SHARE"
        private const val POST_SHARE = "POST_SHARE"
        private const val FIRST_ANSWER = "FIRST_ANSWER"
        private const val SECOND_ANSWER = "SECOND_ANSWER"
        private const val FOLLOW_ADMIN = "FOLLOW_ADMIN"
        private const val ACCEPT_CONTACT = "ACCEPT_CONTACT"
        private const val SOUMSOUMMODE = "SOUMSOUMMODE"

        /**
         * These three, like billingPrices, live only in memory: nothing here writes them to
         * preferences, so they are null again after the process restarts.
         */
        var currentInterest : String? = null
        var interests : List<String>? = null
        var contactList : ArrayList<Contact>? = null

        private var mPrefs: SharedPreferences
        /**
         * Stays null until init() runs. Until then every setter's mEditor?. call is skipped, so
         * flag writes are lost, although the list setters still update their in-memory cache.
         */
        private var mEditor: SharedPreferences.Editor? = null

        /**
         * Loaded from JSON by init() and replaced by signIn or the user setter; userId, isAdmin,
         * isModo and isOlduser all derive from it and return null or false when it is null.
         */
        private var mUser: User? = null

        private var mUserFollowing: ArrayList<User>? = null
        private var mUserFollowers: ArrayList<User>? = null

        private var mBestFriends: ArrayList<UserBF>? = null
        private var mNotifications: ArrayList<Notification>? = null
        private var mPostShare: ArrayList<String>? = null
        private var mUserViewed: ArrayList<String>? = null

        var billingPrices: List<SkuDetails>? = null

        /**
         * Runs once on first use of the companion, so getters that read mPrefs work even before
         * init(); init() reassigns the same default preferences.
         */
        init {
            val context = YiimApp.instance
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        }

        /**
         * The setter writes JSON and applies before updating the cache, so a null value is stored
         * as the JSON text null, which init() decodes back to null.
         */
        var user: User?
            get() = mUser
            set(value) {
                mEditor?.putString(USER, Gson().toJson(value))
                mEditor?.apply()
                mUser = value
            }

        var userFollowing: ArrayList<User>?
            get() = mUserFollowing
            set(value) {
                mEditor?.putString(USER_FOLLOWING, Gson().toJson(value))
                mEditor?.apply()
                mUserFollowing = value
            }

        var userFollowers: ArrayList<User>?
            get() = mUserFollowers
            set(value) {
                mEditor?.putString(USER_FOLLOWERS, Gson().toJson(value))
                mEditor?.apply()
                mUserFollowers = value
            }

        var bestFriends: ArrayList<UserBF>?
            get() = mBestFriends
            set(value) {
                mEditor?.putString(BESTFRIENDS, Gson().toJson(value))
                mEditor?.apply()
                mBestFriends = value
            }

        var notifications: ArrayList<Notification>?
            get() = mNotifications
            set(value) {
                mEditor?.putString(NOTIFICATION, Gson().toJson(value))
                mEditor?.apply()
                mNotifications = value
            }

        /**
         * Unlike the list properties, flag properties have no cache: each get reads mPrefs, so a
         * value set before init() reads back as its default.
         */
        var isDarkMode: Boolean
            get() = mPrefs.getBoolean(SOUMSOUMMODE, false)
            set(value) {
                mEditor?.putBoolean(SOUMSOUMMODE, value)
                mEditor?.apply()
            }

        /**
         * The getter replaces a null cache with an empty list through the setter, which also
         * persists "[]". Callers therefore get a non-null list after the first read, whether or
         * not the editor exists.
         */
        var postShared: ArrayList<String>?
            get() {
                if (mPostShare == null) {
                    postShared = ArrayList()
                }
                return mPostShare
            }
            set(value) {
                mEditor?.putString(POST_SHARE, Gson().toJson(value))
                mEditor?.apply()
                mPostShare = value
            }

        var userViewed: ArrayList<String>?
            get() {
                if (mUserViewed == null) {
                    userViewed = ArrayList()
                }
                return mUserViewed
            }
            set(value) {
                mEditor?.putString(USER_VIEWED, Gson().toJson(value))
                mEditor?.apply()
                mUserViewed = value
            }

        val userId : String?
            get() = mUser?._id

        val isAdmin : Boolean
            get() = mUser?.is_admin ?: false

        val isModo : Boolean
            get() = mUser?.is_modo ?: false

        val isOlduser : Boolean
            get() = mUser?.is_user_old ?: false

        /**
         * The token and flag setters share the one Editor, so an apply() here also commits any
         * puts that other methods have queued but not yet applied.
         */
        var token: String?
            get() = mPrefs.getString(TOKEN, null)
            set(value) {
                mEditor?.putString(TOKEN, value)
                mEditor?.apply()
            }

        var fcmToken: String?
            get() = mPrefs.getString(FCM_TOKEN, null)
            set(value) {
                mEditor?.putString(FCM_TOKEN, value)
                mEditor?.apply()
            }

        /**
         * Only signIn and setOnboardingPass write this flag, and signOut removes it, which makes
         * it read false again.
         */
        val isOnBoardingPass: Boolean
            get() = mPrefs.getBoolean(IS_ONBOARDING_PASS, false)

        var isAppRated: Boolean
            get() = mPrefs.getBoolean(IS_APP_RATED, false)
            set(value) {
                mEditor?.putBoolean(IS_APP_RATED, value)
                mEditor?.apply()
            }

        var certificationPopUpCount: Int
            get() = mPrefs.getInt(CERTIFICATION, 0)
            set(value) {
                mEditor?.putInt(CERTIFICATION, value)
                mEditor?.apply()
            }

        var numberOfLaunch: Int
            get() = mPrefs.getInt(NUMBER_OF_LAUNCH, 0)
            set(value) {
                mEditor?.putInt(NUMBER_OF_LAUNCH, value)
                mEditor?.apply()
            }

        /**
         * The default is true when the key is absent, as it is for notificationEnable and
         * firstAnswer. signOut removes FIRST_LOGIN, so it reads true again after sign-out.
         */
        var firstLogin: Boolean
            get() = mPrefs.getBoolean(FIRST_LOGIN, true)
            set(value) {
                mEditor?.putBoolean(FIRST_LOGIN, value)
                mEditor?.apply()
            }

        var notificationEnable: Boolean
            get() = mPrefs.getBoolean(NOTIFICATIONENABLE, true)
            set(value) {
                mEditor?.putBoolean(NOTIFICATIONENABLE, value)
                mEditor?.apply()
            }

        var didShare: Boolean
            get() = mPrefs.getBoolean(DID_SHARE, false)
            set(value) {
                mEditor?.putBoolean(DID_SHARE, value)
                mEditor?.apply()
            }

        var followAdmin: Boolean
            get() = mPrefs.getBoolean(FOLLOW_ADMIN, false)
            set(value) {
                mEditor?.putBoolean(FOLLOW_ADMIN, value)
                mEditor?.apply()
            }

        var acceptContact: Boolean
            get() = mPrefs.getBoolean(ACCEPT_CONTACT, false)
            set(value) {
                mEditor?.putBoolean(ACCEPT_CONTACT, value)
                mEditor?.apply()
            }

        var firstAnswer: Boolean
            get() = mPrefs.getBoolean(FIRST_ANSWER, true)
            set(value) {
                // Any assignment to firstAnswer, true or false, also sets SECOND_ANSWER to true in
                // the same apply.
                mEditor?.putBoolean(FIRST_ANSWER, value)
                mEditor?.putBoolean(SECOND_ANSWER, true)
                mEditor?.apply()
            }

        var secondAnswer: Boolean
            get() = mPrefs.getBoolean(SECOND_ANSWER, false)
            set(value) {
                mEditor?.putBoolean(SECOND_ANSWER, value)
                mEditor?.apply()
            }

        /**
         * Rebuilds the editor and every cache from preferences. Absent list keys default to "[]"
         * and decode to empty lists; an absent USER gives Gson a null string and leaves mUser
         * null.
         */
        fun init() {
            val context = YiimApp.instance
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            mEditor = mPrefs.edit()
            mUser = Gson().fromJson(mPrefs.getString(USER, null), User::class.java)
            var listType = object: TypeToken<ArrayList<User>>() {}.type
            mUserFollowing = Gson().fromJson(mPrefs.getString(USER_FOLLOWING, "[]"), listType)
            mUserFollowers = Gson().fromJson(mPrefs.getString(USER_FOLLOWERS, "[]"), listType)
            listType = object: TypeToken<ArrayList<UserBF>>() {}.type
            mBestFriends = Gson().fromJson(mPrefs.getString(BESTFRIENDS, "[]"), listType)
            listType = object: TypeToken<ArrayList<Notification>>() {}.type
            mNotifications = Gson().fromJson(mPrefs.getString(NOTIFICATION, "[]"), listType)
            // Reassigning listType switches the element type. The two String lists share this last
            // type, so USER_VIEWED and POST_SHARE must stay below this line.
            listType = object: TypeToken<ArrayList<String>>() {}.type
            mUserViewed = Gson().fromJson(mPrefs.getString(USER_VIEWED, "[]"), listType)
            mPostShare = Gson().fromJson(mPrefs.getString(POST_SHARE, "[]"), listType)
        }

        /**
         * Both branches mark onboarding passed. putString(USER, null) removes the key, so a null
         * user is stored as absent.
         */
        fun signIn(user: User?) {
            if (user != null) {
                mEditor?.putBoolean(IS_ONBOARDING_PASS, true)
                mEditor?.putString(USER, Gson().toJson(user))
                // mUser must be set before the two fetches, because they read userId from it and
                // skip the request when it is null.
                mUser = user
                fetchFollowing()
                fetchFollowers()
                // A pending FCM token is sent once and then cleared. Its setter's apply() also
                // commits the USER and onboarding puts queued above, before the final apply.
                val token = fcmToken
                if (token != null) {
                    FCMUtils.sendToken(token)
                    fcmToken = null
                }
            } else {
                mEditor?.putBoolean(IS_ONBOARDING_PASS, true)
                mEditor?.putString(USER, null)
            }
            mEditor?.apply()
        }

        /**
         * Removes only the listed keys. Notifications, shared posts, viewed ids, rating,
         * certification count, notification, follow-admin, contact and dark-mode values remain
         * stored, and only the user and following/followers caches are cleared in memory.
         */
        fun signOut() {
            mEditor?.remove(USER)
            mEditor?.remove(IS_ONBOARDING_PASS)
            mEditor?.remove(TOKEN)
            mEditor?.remove(FCM_TOKEN)
            mEditor?.remove(USER_FOLLOWING)
            mEditor?.remove(USER_FOLLOWERS)
            mEditor?.remove(BESTFRIENDS)
            mEditor?.remove(NUMBER_OF_LAUNCH)
            mEditor?.remove(FIRST_LOGIN)
            mEditor?.remove(FIRST_ANSWER)
            mEditor?.remove(SECOND_ANSWER)
            mEditor?.remove(DID_SHARE)
            mEditor?.apply()
            mUser = null
            mUserFollowing = null
            mUserFollowers = null
        }

        fun setOnboardingPass(pass: Boolean) {
            mEditor?.putBoolean(IS_ONBOARDING_PASS, pass)
            mEditor?.apply()
        }

        /**
         * The response is accepted only when username, _id and fullname are all non-null. It is
         * then saved, and its bestfriends list overwrites the stored best friends.
         */
        fun userUpdate() {
            ServiceGenerator.getUserMe(ServiceGenerator.header, object : ServiceGenerator.Companion.RetrofitCallBack<User?> {
                override fun succeed(datas: User?) {
                    if (datas?.username != null && datas?._id != null && datas?.fullname != null) {
                        user = datas
                        bestFriends = user?.bestfriends
                    }
                }
                override fun failed() {
                }
            })
            // These run at once, not in the callback, so they query with the cached userId from
            // before the new user arrives.
            fetchFollowing()
            fetchFollowers()
        }

        /**
         * The callback stores only a non-null result through the userFollowing setter, so a
         * failure or null response keeps the previous list. fetchFollowers below does the same.
         */
        private fun fetchFollowing() {
            val userId = userId
            if (userId != null) {
                ServiceGenerator.getFollowing(ServiceGenerator.header, userId, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
                    override fun succeed(datas: ArrayList<User>?) {
                        if (datas != null) {
                            userFollowing = datas
                        }
                    }
                    override fun failed() {
                    }
                })
            }
        }

        private fun fetchFollowers() {
            val userId = userId
            if (userId != null) {
                ServiceGenerator.getFollowers(ServiceGenerator.header, userId, object : ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?> {
                    override fun succeed(datas: ArrayList<User>?) {
                        if (datas != null) {
                            userFollowers = datas
                        }
                    }
                    override fun failed() {
                    }
                })
            }
        }

        /**
         * Changes only the in-memory list and the user's total_following counter; neither is
         * written to preferences here. The user is published on RxBus even when the following list
         * is null and left unchanged.
         */
        fun updateFollowing(newFollowing : User, follow : Boolean) {
            val user = mUser ?: return
            val following = mUserFollowing
            if (following != null) {
                if (follow) {
                    following.add(newFollowing)
                    user.total_following += 1
                } else {
                    // Removing every entry whose _id matches iterates over a separate copy, so
                    // removal from following does not invalidate the loop.
                    for (euser in following.filter {it._id == newFollowing._id}.toList()) {
                        following.remove(euser)
                    }
                    // The counter always drops by exactly one, whatever the number of removed
                    // entries. For example, 2 matches or 0 matches both take 10 to 9.
                    user.total_following -= 1
                }
            }
            RxBus.publish(user)
        }

        fun addViewed(_id: String) {
            // The getter guarantees a list, and the id is appended without checking, so viewing
            // the same id twice stores it twice.
            userViewed?.add(_id)
            mEditor?.putString(USER_VIEWED, Gson().toJson(userViewed))
            mEditor?.apply()
            mUserViewed = userViewed
        }

        /**
         * Goes through the notifications setter, so the list is both cached and persisted as JSON.
         */
        fun updateNotification(notifs: ArrayList<Notification>) {
            notifications = notifs
        }
    }
}

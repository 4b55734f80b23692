/*
 * Opens the app's screens from any caller through one funnel: each open method builds an explicit
 * Intent, attaches Gson JSON or plain string extras, and hands it to launch. Launch sets the
 * shared isRunning flag and clears it one second later, and every open method returns at once
 * while the flag is set, so several taps within that second start only the first screen. A null
 * context skips everything, including setting the flag. restartApp bypasses the check and resets
 * the back stack to the login screen.
 */
package com.galdaza.yiim.utils.objects

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.google.gson.Gson
import com.galdaza.yiim.activities.AddExternalIdActivity
import com.galdaza.yiim.activities.AnswerActivity
import com.galdaza.yiim.activities.AskActivity
import com.galdaza.yiim.activities.CommentArticlesActivity
import com.galdaza.yiim.activities.HomeActivity
import com.galdaza.yiim.activities.HomeNotifsActivity
import com.galdaza.yiim.activities.LoginActivity
import com.galdaza.yiim.activities.MessageActivity
import com.galdaza.yiim.activities.ReactionsActivity
import com.galdaza.yiim.activities.SettingsActivity
import com.galdaza.yiim.activities.ShareLinkActivity
import com.galdaza.yiim.activities.SuggestionActivity
import com.galdaza.yiim.activities.UserActivity
import com.galdaza.yiim.activities.UsersActivity
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.interfaces.Composer

object ActivityUtils {

    /**
     * Shared by all open methods and restartApp; true means a launch happened within the last 1000
     * ms.
     */
    private var isRunning = false

    /**
     * Sends the whole User as JSON under "USER", while the overload below sends only "ID", so
     * UserActivity must accept either extra.
     */
    fun openUserActivity(context: Context?, user: User) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, UserActivity::class.java)

            intent.putExtra("USER", Gson().toJson(user))
            // NEW_TASK lets startActivity succeed when the context is not an Activity, such as an
            // application context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openUserActivity(context: Context?, userId: String) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, UserActivity::class.java)

            intent.putExtra("ID", userId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openSettingsActivity(context: Context?) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, SettingsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openDiscussionActivity(context: Context?, feedMessage: FeedMessage) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, AskActivity::class.java)

            intent.putExtra("FEED_MESSAGE", Gson().toJson(feedMessage))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    /**
     * The info string's key and the TYPE follow from the flags. For example, answer=true gives
     * QUESTION and ANSWER; answer=false with an id gives USER_NAME and ASK; answer=false with a
     * null id gives USER_NAME and STORY.
     */
    fun openMessageComposerActivity(context: Context?, id: String?, info: String, answer: Boolean) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, MessageActivity::class.java)

            intent.putExtra("ID", id)
            intent.putExtra(if (answer) "QUESTION" else "USER_NAME", info)
            intent.putExtra("TYPE", if (answer) Composer.ANSWER else if (id != null) Composer.ASK else Composer.STORY)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openComposeAnswerActivity(context: Context?, notif: Notification) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, AnswerActivity::class.java)

            intent.putExtra("NOTIF", Gson().toJson(notif))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openUserListActivity(context: Context?, userId: String, type: String) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, UsersActivity::class.java)

            intent.putExtra("USER_ID", userId)
            intent.putExtra("TYPE", type)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openNotifsActivity(context: Context?) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, HomeNotifsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openShareActivity(context: Context?, type: String?) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, ShareLinkActivity::class.java)

            intent.putExtra("TYPE", type)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openSearchActivity(context: Activity?) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, SuggestionActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    /**
     * Uses the same "FEED_MESSAGE" key that openDiscussionActivity uses, but with a BucketMessage,
     * so the receiver must decode that type.
     */
    fun openBucketActivity(context: Activity?, message: BucketMessage) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, HomeActivity::class.java)

            intent.putExtra("FEED_MESSAGE", Gson().toJson(message))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    fun openArticlesActivity(context: Activity?, message: BucketMessage) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, CommentArticlesActivity::class.java)

            intent.putExtra("FEED_MESSAGE", Gson().toJson(message))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            launch(context, intent)
        }
    }

    /**
     * No NEW_TASK flag here or in openSnapConnectionActivity, so the screen joins the caller's
     * task.
     */
    fun openReactionActivity(context: Activity?) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, ReactionsActivity::class.java)

            launch(context, intent)
        }
    }

    fun openSnapConnectionActivity(context: Context?) {

        if (isRunning) return
        context?.let {

            val intent = Intent(context, AddExternalIdActivity::class.java)

            launch(context, intent)
        }
    }

    /**
     * Each open method reaches this only after its isRunning check and null check.
     */
    private fun launch(context: Context, intent: Intent) {

        // Further launches are ignored for one second
        isRunning = true
        context.startActivity(intent)
        // Handler() binds to the calling thread's Looper, so this must run on a Looper thread such
        // as the main thread, or the constructor throws.
        Handler().postDelayed({ isRunning = false }, 1000)
    }

    /**
     * Clears the back stack so that LoginActivity becomes the only screen. The flag is set and
     * cleared within this call, so it blocks other opens while this runs; a screen opened within the last second does
     * not hold a forced sign-out back.
     */
    fun restartApp(activity: BaseActivity?) {

        isRunning = true

        activity?.let {

            val intent = Intent(activity, LoginActivity::class.java)

            // CLEAR_TASK takes effect only together with NEW_TASK, which is why both flags are
            // added.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            activity.startActivity(intent)
        }
        isRunning = false
    }
}

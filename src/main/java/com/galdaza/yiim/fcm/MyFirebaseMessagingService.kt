/*
 * Turns incoming data messages into tapped-to-open notifications, optionally with a round
 * thumbnail, and inherits token handling from its parent. onMessageReceived sends a message with a
 * non-empty "icon" URL through handleThumbnail and any other message straight to showNotification.
 * Both Glide callbacks end in showNotification, so a failed image load still gives a notification.
 * largeImage carries the loaded bitmap from the Glide callback into showNotification, which uses
 * it once and clears it.
 */
package com.galdaza.yiim.fcm

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import timber.log.Timber
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.RemoteMessage
import com.galdaza.yiim.R
import com.galdaza.yiim.activities.MainActivity
import com.galdaza.yiim.activities.SplashActivity
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

class MyFirebaseMessagingService : MyFirebaseInstanceIDService() {
    /**
     * Set only by the Glide success callback and reset to null after use, so a later message
     * without an icon does not reuse an earlier image.
     */
    internal var largeImage: Bitmap? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d( "Notif recus")

        // Set to true on every received message, whatever its content.
        Session.notificationEnable = true

        remoteMessage?.data?.let {
            // The elvis branch covers a missing "icon" key, and the inner else covers an empty
            // one; both show the notification without a large icon.
            it["icon"]?.let { thumb ->
                if (thumb.isNotEmpty())
                    handleThumbnail(thumb, it)
                else
                    showNotification(it)
            } ?: showNotification(it)
        }

    }

    private fun handleThumbnail(thumb: String, message: Map<String, String>) {
        // Glide's into(Target) must run on the main thread, while message callbacks arrive off it,
        // so the request is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Glide.with(this)
                    .applyDefaultRequestOptions(RequestOptions()
                            .transforms(CenterCrop(), CircleCrop())
                    )
                    .asBitmap()
                    .load(thumb)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            largeImage = resource
                            showNotification(message)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            // On a load failure largeImage stays null, so the notification is
                            // shown with no large icon.
                            showNotification(message)
                        }

                    })
        }
    }

    fun showNotification(message: Map<String, String>) {
        var intent: Intent

        // When a process with this name is running, a RefreshNotif(false) event is published on
        // RxBus, and the tap opens MainActivity instead of SplashActivity.
        if (isAppRunning("com.galdaza.yiim")) {
            RxBus.publish(RefreshNotif(false))
        }
        if (isAppRunning("com.galdaza.yiim")) {
            intent = Intent(this, MainActivity::class.java)
        } else {
            intent = Intent(this, SplashActivity::class.java)
        }
        val type = message["type"]
        // With CLEAR_TOP and SINGLE_TOP together, an existing instance of the target activity
        // receives the intent instead of a new copy being stacked on top.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // The payload's "content" is passed on as "ID" and its "type" as "TYPE" for the opened
        // activity to read.
        intent.putExtra("ID", message["content"])
        intent.putExtra("TYPE", type)


        // The ID is the current time in seconds, so separate messages stack; two in the same
        // second (5_001 ms and 5_999 ms both give 5) share an ID and the later replaces the
        // earlier. It is also the request code, so each notification keeps its own TYPE and ID.
        val id = (System.currentTimeMillis() / 1000).toInt()
        // ONE_SHOT lets the intent fire only once, and UPDATE_CURRENT replaces the extras if a
        // pending intent with the same request code already exists.
        val pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID))
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentText(message["text"])
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.heat))
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setContentIntent(pendingIntent)
                .setSubText(getSubText(type))


        // A missing or empty title leaves the notification with no content title.
        if (message["title"] != null && message["title"]!!.isNotEmpty()) {
            notificationBuilder.setContentTitle(message["title"])
        }

        if (largeImage != null) {
            notificationBuilder.setLargeIcon(largeImage!!)
            largeImage = null
        }

        // Public visibility shows the full content on the lock screen; this setting takes effect
        // only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(getString(R.string.app_name), id, notificationBuilder.build())

    }

    /**
     * Checks run in order and the first match wins, so a type "WIZZ_COMMENT" gives NEW_WIZZ; any
     * other non-null type gives NEW_MESSAGE, and a null type falls back to the app name.
     */
    private fun getSubText(type: String?): String {
        val text = when {
            type != null && type.contains("WIZZ") -> getString(R.string.NEW_WIZZ)
            type != null && type.contains("CONTACT_JOINED") -> getString(R.string.FRIEND_JOINED_APP)
            type != null && (type.contains("COMMENT") || type.contains("TAGGED")) -> getString(R.string.NEW_MESSAGE_RECEIVED)
            type != null && type.contains("FOLLOW") -> getString(R.string.SOMEONE_FOLLOWS_YOU)
            type != null -> getString(R.string.NEW_MESSAGE)
            else -> null
        }

        return text ?: getString(R.string.app_name)
    }

    /**
     * Compares each running process name with the given package; a null process list counts as not
     * running.
     */
    private fun isAppRunning(packageName: String): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val procInfos = activityManager.runningAppProcesses
        if (procInfos != null) {
            for (processInfo in procInfos) {
                if (processInfo.processName == packageName) {
                    return true
                }
            }
        }
        return false
    }


}

/*
 * Sets up the app process: it starts the session and feature stores, emoji, crash reporting,
 * Giphy, Amplitude and OneSignal in `onCreate`, then gets a fresh Firebase token and, on Android O
 * and later, replaces every notification channel with a single one. The companion exposes the
 * application and its cache directory once `onCreate` has run. A new token reaches
 * `sendRegistrationToServer`, which sends it right away when a user is signed in and otherwise
 * keeps it in `Session.fcmToken`.
 */
package com.galdaza.yiim

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.amplitude.api.Amplitude
import com.crashlytics.android.Crashlytics
import com.giphy.sdk.ui.GiphyCoreUI
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.onesignal.OneSignal
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.ios.IosEmojiProvider
import com.galdaza.yiim.utils.objects.FCMUtils
import com.galdaza.yiim.utils.prefs.Features
import com.galdaza.yiim.utils.prefs.Session
import io.fabric.sdk.android.Fabric
import java.io.File
import java.io.IOException

class YiimApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // `instance` and `cache` stay null until this runs, so code that reads them before the
        // application is created gets null.
        instance = this
        cache = cacheDir

        // Session is set up before `refreshToken`, because its success callback reads
        // `Session.user`.
        Session.init()
        Features.init()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        EmojiManager.install(IosEmojiProvider())
        Fabric.with(
            Fabric.Builder(this)
                .kits(Crashlytics())
                .debuggable(true).build()
        )

        initGiphy()
        initAmplitude()
        initOneSignal()
        refreshToken()
        // Notification channels exist only from API 26, so older devices skip the channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    private fun initGiphy() {
        GiphyCoreUI.configure(this, "YOUR_GIPHY_API_KEY")
    }

    override fun attachBaseContext(base: Context) {
        MultiDex.install(this)
        super.attachBaseContext(base)
    }

    /**
     * Builds one high-importance channel with the bundled sound, vibration and lights. It then
     * deletes every channel already registered and creates this one, so afterwards it is the only
     * channel.
     */
    private fun createNotificationChannel() {
        val channelId = getString(R.string.CHANNEL_ID)
        val channelName = "YIIM"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        val audioAttributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // The sound is addressed by its raw resource id through an android.resource URI for this
        // package.
        notificationChannel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.notify_sound), audioAttributes)
        notificationChannel.enableVibration(true)
        notificationChannel.lightColor = ContextCompat.getColor(this, R.color.yiim_dark_blue)
        notificationChannel.enableLights(true)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = notificationManager.notificationChannels
        for (channel in channels) {
            notificationManager.deleteNotificationChannel(channel.id)
        }
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * `deleteInstanceId` blocks, so it runs on a new background thread. After the old ID is
     * deleted, a new one is requested, so each app start gets a new token that goes to
     * `sendRegistrationToServer`.
     */
    private fun refreshToken() {
        Thread(Runnable {
            try {
                FirebaseInstanceId.getInstance()?.deleteInstanceId()
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(
                    OnSuccessListener { instanceIdResult ->
                        val token = instanceIdResult.token
                        sendRegistrationToServer(token)
                    })
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }).start()
    }

    private fun initAmplitude() {
        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY")
                .enableForegroundTracking(this).logEvent("Open App")
    }

    private fun initOneSignal() {
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }

    /**
     * A null token is ignored. With a signed-in user the token is sent through `FCMUtils`. Without
     * one it is stored in `Session.fcmToken`.
     */
    internal fun sendRegistrationToServer(token: String?) {
        token?.let {
            if (Session.user != null)
                FCMUtils.sendToken(it)
            else
                Session.fcmToken = it
        }
    }

    companion object {
        var instance: YiimApp? = null
            private set

        var cache: File? = null
            private set
    }
}

/*
 * Holds the notification constants. deleteNotifs clears every entry in the PREFERENCES store.
 * cancelNotif removes only the notification posted under NOTIFICATION_ID.
 */
package com.galdaza.yiim.utils.objects

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotifUtils {

    const val NOTIFICATION_ID = 777
    const val GROUP_KEY = "YIIM"
    const val PREFERENCES = "YiimNotificationData"

    fun deleteNotifs(context: Context) {

        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }

    fun cancelNotif(context: Context) {

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(NOTIFICATION_ID)
    }
}

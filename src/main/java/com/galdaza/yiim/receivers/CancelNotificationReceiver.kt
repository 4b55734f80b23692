/*
 * Clears the app's notifications through NotifUtils on any broadcast, ignoring the intent's
 * contents.
 */
package com.galdaza.yiim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.galdaza.yiim.utils.objects.NotifUtils

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotifUtils.deleteNotifs(context)
    }
}

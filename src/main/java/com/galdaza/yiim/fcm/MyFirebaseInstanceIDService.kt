package com.galdaza.yiim.fcm

import timber.log.Timber
import com.google.firebase.messaging.FirebaseMessagingService
import com.galdaza.yiim.utils.objects.FCMUtils
import com.galdaza.yiim.utils.prefs.Session

/** Handles new tokens; MyFirebaseMessagingService extends it, as Firebase sends every event to one declared service. */
open class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The token itself is kept out of the log
        Timber.i("TOKEN received")
        sendRegistrationToServer(token)
    }


    /**
     * The token is sent only for a logged-in user; otherwise it is kept in Session.fcmToken.
     */
    private fun sendRegistrationToServer(token: String?) {
        if (token != null) {
            if (Session.user != null) {
                FCMUtils.sendToken(token)
            } else {
                Session.fcmToken = token
            }
        }
    }
}

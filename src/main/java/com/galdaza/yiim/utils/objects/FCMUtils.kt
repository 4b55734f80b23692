/*
 * Wraps the push token in an FcmTokenBody and sends it through ServiceGenerator's patch call with
 * the shared header. Success and failure are only logged; nothing retries.
 */
package com.galdaza.yiim.utils.objects

import timber.log.Timber
import com.galdaza.yiim.model.FcmTokenBody
import com.galdaza.yiim.net.ServiceGenerator

object FCMUtils {

    fun sendToken(token: String) {

        val body = FcmTokenBody()
        body.push_token = token

        ServiceGenerator.patchFcmToken(ServiceGenerator.header, body, object : ServiceGenerator.Companion.RetrofitCallBack<Boolean> {

            override fun succeed(result: Boolean) { Timber.d("FCM Token successfully patched") }
            override fun failed() { Timber.d("FCM Token not patched") }
        })
    }
}

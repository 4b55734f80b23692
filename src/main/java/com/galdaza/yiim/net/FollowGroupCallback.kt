/*
 * Translates a call's outcome for an optional RetrofitCallBack, with 409 counted as a failure.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowGroupCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            // For example, 409 calls failed, while 200 or 404 call succeed with the body, and
            // flagged codes call neither.
            if (response.code() == 409) {
                callback?.failed();
            } else {
                callback?.succeed(response.body());
            }
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

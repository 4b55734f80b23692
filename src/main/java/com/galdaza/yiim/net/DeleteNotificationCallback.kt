/*
 * Reports a call's outcome to an optional RetrofitCallBack: unflagged responses give their body to
 * succeed, and thrown errors give failed.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteNotificationCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Flagged codes are left unreported here.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body());
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

/*
 * Reports a call's Boolean result to an optional RetrofitCallBack, and each outcome maps to one
 * succeed or failed call.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckVersionCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean?>?) : Callback<Boolean> {
    override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
        // Retrofit gives null bodies for non-2xx replies, so succeed may get null.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body())
        } else callback?.failed()
    }

    override fun onFailure(call: Call<Boolean>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

/*
 * Connects a call to an optional RetrofitCallBack, sending the response body to succeed and
 * transport failures to failed after printing them.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteUserCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Flagged codes skip both.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

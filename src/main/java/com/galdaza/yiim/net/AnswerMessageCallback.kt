/*
 * Relays a call's outcome to an optional RetrofitCallBack: response bodies go to succeed,
 * transport errors go to failed.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnswerMessageCallback (private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Flagged codes notify neither succeed nor failed.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code()))
            callback?.succeed(response.body())
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        callback?.failed()
    }
}

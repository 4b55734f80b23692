/*
 * Maps a call's outcome onto an optional RetrofitCallBack, passing the untyped body to succeed and
 * transport errors to failed.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteMessageCallback (private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Flagged codes produce no callback.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {callback?.succeed(response.body())}
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

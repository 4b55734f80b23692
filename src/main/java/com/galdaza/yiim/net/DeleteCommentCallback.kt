/*
 * Relays a call's result to an optional RetrofitCallBack: any unflagged response, whatever its
 * status, goes to succeed with its body.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteCommentCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        // Transport errors are printed before failed is called.
        t?.printStackTrace();
        callback?.failed();
    }
}

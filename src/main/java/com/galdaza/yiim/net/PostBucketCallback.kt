/*
 * Turns a reply into succeed(0) or succeed(1) by HTTP status, and keeps failed for transport
 * errors.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostBucketCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Int>?) :
        Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }

        // 0 when the server accepted the post, 1 for an error status
        val code = response.code()
        // For example, 201 or 304 gives 0 and 404 gives 1; statuses that isErrorTokenCode accepts
        // never get this far.
        if (code < 400) {
            callback?.succeed(0)
        } else callback?.succeed(1)
    }

    override fun onFailure(call: Call<Any>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

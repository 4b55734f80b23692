/*
 * Hands an untyped response body to an optional RetrofitCallBack once the call completes, or calls
 * failed after a transport error.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteBucketCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // No callback fires for flagged codes.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

/*
 * Bridges a Retrofit BucketMessage list call to a RetrofitCallBack that may be absent, since
 * callback is nullable and each use goes through a safe call.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.BucketMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserPostCallback(
    val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?>?
) :
    Callback<ArrayList<BucketMessage>> {
    override fun onResponse(
        call: Call<ArrayList<BucketMessage>>?,
        response: Response<ArrayList<BucketMessage>>
    ) {
        // Only codes for which isErrorTokenCode returns false reach succeed(). The others are
        // dropped without printing anything.
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(
        call: Call<ArrayList<BucketMessage>>?,
        t: Throwable?
    ) {
        t?.printStackTrace()
        callback?.failed()
    }

}

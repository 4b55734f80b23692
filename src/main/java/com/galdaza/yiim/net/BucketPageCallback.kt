/*
 * Passes a Retrofit BucketMessage list result on to an optional RetrofitCallBack. If the callback
 * is null, each outcome does nothing apart from the printed stack trace.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.BucketMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BucketPageCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?>?) :
    Callback<ArrayList<BucketMessage>> {

    override fun onResponse(
        call: Call<ArrayList<BucketMessage>>?,
        response: Response<ArrayList<BucketMessage>>
    ) {
        // Status codes for which isErrorTokenCode is true end here, with no call to succeed() or
        // failed().
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ArrayList<BucketMessage>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

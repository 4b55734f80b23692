/*
 * Bridges a Retrofit call that returns BucketMessage items to a RetrofitCallBack.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.BucketMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BucketInterestCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?>?) :
    Callback<ArrayList<BucketMessage>> {
    override fun onResponse(
        call: Call<ArrayList<BucketMessage>>?,
        response: Response<ArrayList<BucketMessage>>
    ) {
        // Non-2xx codes that pass this check also reach succeed(), and Retrofit leaves body() null
        // for them, so callers must handle a null list. Codes flagged by isErrorTokenCode produce
        // no callback at all.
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

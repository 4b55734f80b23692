/*
 * Relays a Retrofit BucketMessage list result to a RetrofitCallBack, mapping Retrofit's two
 * outcomes onto succeed() and failed().
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.BucketMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BucketInterestPageCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?>?) :
    Callback<ArrayList<BucketMessage>> {
    override fun onResponse(
        call: Call<ArrayList<BucketMessage>>?,
        response: Response<ArrayList<BucketMessage>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    /**
     * Retrofit calls this for network errors or for unexpected exceptions while creating the
     * request or processing the response, not for HTTP error statuses. The throwable is printed,
     * and the callback, if present, is told of the failure.
     */
    override fun onFailure(call: Call<ArrayList<BucketMessage>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

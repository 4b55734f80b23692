/*
 * Passes the BucketMessage list parsed from a call to an optional RetrofitCallBack, or calls
 * failed when the request throws.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.BucketMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class GetArticlesCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<BucketMessage>?>?) : Callback<ArrayList<BucketMessage>> {
    override fun onResponse(call: Call<ArrayList<BucketMessage>>?, response: Response<ArrayList<BucketMessage>>?) {
        // The list may be null, for instance on a 500, and flagged codes get no callback.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code()))
            callback?.succeed(response.body());
    }

    override fun onFailure(call: Call<ArrayList<BucketMessage>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

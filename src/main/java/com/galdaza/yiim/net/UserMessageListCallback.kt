/*
 * Forwards a FeedMessage list from Retrofit to a RetrofitCallBack, with a separate branch for
 * status 400.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.FeedMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserMessageListCallback(
    val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<FeedMessage>?>?
) :
    Callback<ArrayList<FeedMessage>> {
    override fun onResponse(
        call: Call<ArrayList<FeedMessage>>?,
        response: Response<ArrayList<FeedMessage>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            // Status 400 is answered with an explicit succeed(null). Any other code not flagged by
            // isErrorTokenCode passes response.body(), so a 200 gives the parsed list.
            if (response.code() == 400) {
                callback?.succeed(null)
            } else
                callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ArrayList<FeedMessage>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

/*
 * Connects a Retrofit call for NewFeedMessage items to a RetrofitCallBack.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.NewFeedMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewFeedCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<NewFeedMessage>?>?) :
    Callback<ArrayList<NewFeedMessage>> {
    override fun onResponse(
        call: Call<ArrayList<NewFeedMessage>>?,
        response: Response<ArrayList<NewFeedMessage>>
    ) {
        // For example, a 200 reply with a parsed list calls succeed(list). A 404 reply calls
        // succeed(null), because Retrofit leaves body() null, unless isErrorTokenCode returns true
        // for that code.
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ArrayList<NewFeedMessage>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

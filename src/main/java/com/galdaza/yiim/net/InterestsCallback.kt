/*
 * Hands the list of strings returned by a Retrofit call to a RetrofitCallBack. It calls succeed()
 * for responses not flagged by isErrorTokenCode, and failed() when Retrofit reports a throwable.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InterestsCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<String>?>?) :
    Callback<ArrayList<String>> {
    override fun onResponse(
        call: Call<ArrayList<String>>?,
        response: Response<ArrayList<String>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ArrayList<String>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

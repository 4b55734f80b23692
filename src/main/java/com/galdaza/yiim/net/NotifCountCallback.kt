/*
 * Passes the single Int decoded from a Retrofit response to a RetrofitCallBack.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifCountCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<Int?>?) :
    Callback<Int> {
    override fun onResponse(
        call: Call<Int>?,
        response: Response<Int>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            // The body is a nullable boxed Int, so an error status that passes the check reaches
            // succeed() as null, not as 0.
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<Int>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

/*
 * Relays the String body of a Retrofit response to a RetrofitCallBack. It calls failed() on
 * transport errors, and succeed() unless isErrorTokenCode flags the status code.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignedUrlCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<String?>?) :
    Callback<String> {
    override fun onResponse(call: Call<String>?, response: Response<String>) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<String>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

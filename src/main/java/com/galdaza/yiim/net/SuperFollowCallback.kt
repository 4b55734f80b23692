/*
 * Forwards the body of a response to a RetrofitCallBack unless ServiceGenerator flags its status
 * as a token error; transport failures report failed().
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SuperFollowCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {

    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // When the code is a token error, neither succeed nor failed is called; a null response
        // throws here.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())){
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

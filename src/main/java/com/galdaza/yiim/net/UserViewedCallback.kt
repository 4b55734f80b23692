/*
 * Reports success as true for any HTTP response, error statuses included, and ignores the body;
 * only transport failures call failed().
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserViewedCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean>?) : Callback<Any> {

    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        callback?.succeed(true)
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        callback?.failed()
    }

}

/*
 * Reports every HTTP response as succeed(true), whatever its status, and only a transport failure
 * as failed.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageSharedCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean>?) :
        Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // There is no status check, so a 500 also counts as success.
        callback?.succeed(true)
    }

    override fun onFailure(call: Call<Any>, t: Throwable?) {
        callback?.failed()
    }
}

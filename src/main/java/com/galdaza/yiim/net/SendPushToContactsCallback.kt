/*
 * Hands the full Response to the caller, who must inspect its status, and calls failed on
 * transport errors.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendPushToContactsCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Response<Any>>?) :
        Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // For these statuses the Response is never passed on.
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }
        callback?.succeed(response)
    }

    override fun onFailure(call: Call<Any>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

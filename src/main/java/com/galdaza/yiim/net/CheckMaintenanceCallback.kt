/*
 * Delivers a call's Boolean body to an optional RetrofitCallBack, so each outcome reaches it as
 * succeed or failed.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckMaintenanceCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean?>?) : Callback<Boolean> {
    override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
        // A non-2xx response arrives with a null body and still goes to succeed.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body())
        } else callback?.failed()
    }

    override fun onFailure(call: Call<Boolean>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

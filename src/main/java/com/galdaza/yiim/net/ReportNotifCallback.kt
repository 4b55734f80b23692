/*
 * Sends the untyped reply body to succeed, and turns a request failure into failed.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportNotifCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) :
        Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // isErrorTokenCode statuses end silently, without succeed or failed.
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }
        callback?.succeed(response.body())
    }

    override fun onFailure(call: Call<Any>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

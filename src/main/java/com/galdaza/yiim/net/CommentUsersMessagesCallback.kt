/*
 * Passes the body of a call's response to an optional RetrofitCallBack, and reports failed when
 * the request never got a response.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentUsersMessagesCallback (private val callback: ServiceGenerator.Companion.RetrofitCallBack<Any?>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Flagged codes go unreported.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code()))
            callback?.succeed(response.body())
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

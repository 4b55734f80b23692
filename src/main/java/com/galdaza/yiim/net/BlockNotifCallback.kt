/*
 * Accepts a call's outcome and discards it, so neither a response nor a transport failure triggers
 * anything.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BlockNotifCallback : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {

    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {

    }
}

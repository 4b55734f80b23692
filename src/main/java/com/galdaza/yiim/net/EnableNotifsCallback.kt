package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnableNotifsCallback (private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Any HTTP status, including 4xx/5xx, counts as success, and no token check is made.
        callback?.succeed(true);
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        callback?.failed();
    }
}

package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnableNotifsCallback (private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        // Only a 2xx counts as success; any other status reports failed(). No token check is made.
        if (response?.isSuccessful == true) callback?.succeed(true) else callback?.failed()
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        callback?.failed();
    }
}

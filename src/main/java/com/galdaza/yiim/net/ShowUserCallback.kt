package com.galdaza.yiim.net

import androidx.lifecycle.l
import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShowUserCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack?,
                       private val data: l) : Callback<User> {

    override fun onResponse(call: Call<User>, response: Response<User>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }

        callback?.succeed(response.body())
        // data.a gets the same body after the callback; on a token-code return it is never called.
        data.a(response.body())
    }

    override fun onFailure(call: Call<User>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
        // On transport failure data.a gets null, after failed.
        data.a(null)
    }
}

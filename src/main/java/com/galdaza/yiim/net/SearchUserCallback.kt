/*
 * Delivers a User to the caller, and treats a missing body, as with any non-2xx status, as
 * failure.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchUserCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<User?>?) :
        Callback<User> {

    override fun onResponse(call: Call<User>, response: Response<User>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }

        // Here, unlike most callbacks in this package, succeed never receives null, so a 404
        // results in failed.
        if (response.body() != null) {
            callback?.succeed(response.body())
        } else callback?.failed()
    }

    override fun onFailure(call: Call<User>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

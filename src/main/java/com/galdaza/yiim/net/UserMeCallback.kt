/*
 * Delivers a single User object from a Retrofit call to a RetrofitCallBack, printing failures and
 * reporting them through failed().
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserMeCallback(
    val callback: ServiceGenerator.Companion.RetrofitCallBack<User?>?
) :
    Callback<User> {
    override fun onFailure(call: Call<User>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

    override fun onResponse(call: Call<User>?, response: Response<User>) {
        // No callback fires when isErrorTokenCode returns true.
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }
}

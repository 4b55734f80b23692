/*
 * Relays a User list from Retrofit to a RetrofitCallBack.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowingCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?>?) :
    Callback<ArrayList<User>> {
    override fun onFailure(call: Call<ArrayList<User>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

    override fun onResponse(
        call: Call<ArrayList<User>>?,
        response: Response<ArrayList<User>>
    ) {
        // Any status that passes isErrorTokenCode goes to succeed(), including 4xx or 5xx.
        // Retrofit's body() is null for those codes, so a null list can stand for an error
        // response.
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

}

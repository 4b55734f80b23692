/*
 * Feeds a User list from Retrofit into a RetrofitCallBack. The list passed to succeed() may be
 * null, because Retrofit gives no body for non-2xx codes that isErrorTokenCode lets through.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SuggestedUsersCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?>?) :
    Callback<ArrayList<User>> {
    override fun onResponse(
        call: Call<ArrayList<User>>?,
        response: Response<ArrayList<User>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ArrayList<User>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

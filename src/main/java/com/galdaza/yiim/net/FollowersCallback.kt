/*
 * Turns a Retrofit User list response into RetrofitCallBack calls. onFailure and onResponse each
 * make at most one call, and a status flagged by isErrorTokenCode makes none.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowersCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<User>?>?) :
    Callback<ArrayList<User>> {
    override fun onFailure(call: Call<ArrayList<User>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

    override fun onResponse(
        call: Call<ArrayList<User>>?,
        response: Response<ArrayList<User>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

}

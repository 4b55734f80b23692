package com.galdaza.yiim.net

import androidx.lifecycle.l
import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Has no token check and no callback; every response, whatever its code, goes to data.
 */
class RegisteredFromContactListCallback(val data: l<Any?>) :
    Callback<ArrayList<User>> {
    override fun onResponse(
        call: Call<ArrayList<User>>?,
        response: Response<ArrayList<User>>?
    ) {
        // A null response passes null on.
        data.a(response?.body())
    }

    override fun onFailure(call: Call<ArrayList<User>>?, t: Throwable?) {
        data.a(null)
    }
}

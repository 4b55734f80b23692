/*
 * Delivers a User both to a RetrofitCallBack and to a LiveData, and clears the LiveData to null
 * when the request fails.
 */
package com.galdaza.yiim.net

import androidx.lifecycle.MutableLiveData
import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShowUserCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<User?>?,
                       private val data: MutableLiveData<User?>) : Callback<User> {

    override fun onResponse(call: Call<User>, response: Response<User>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }

        callback?.succeed(response.body())
        // Setting value must happen on the main thread, where Retrofit on Android delivers
        // enqueued callbacks by default; a non-2xx status stores null.
        data.value = response.body()
    }

    override fun onFailure(call: Call<User>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
        // The LiveData is cleared here, but a token-error status leaves it unchanged.
        data.value = null
    }
}

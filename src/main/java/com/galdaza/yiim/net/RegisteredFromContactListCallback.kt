/*
 * Stores a User list from Retrofit in a MutableLiveData, with no RetrofitCallBack and no
 * isErrorTokenCode check.
 */
package com.galdaza.yiim.net

import androidx.lifecycle.MutableLiveData
import com.galdaza.yiim.model.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisteredFromContactListCallback(val data: MutableLiveData<Any?>) :
    Callback<ArrayList<User>> {
    override fun onResponse(
        call: Call<ArrayList<User>>?,
        response: Response<ArrayList<User>>?
    ) {
        // Every response overwrites data with its body, whatever its status; for non-2xx codes
        // that body is null.
        data.value = response?.body()
    }

    override fun onFailure(call: Call<ArrayList<User>>?, t: Throwable?) {
        data.value = null
    }
}

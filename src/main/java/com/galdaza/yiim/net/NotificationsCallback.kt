/*
 * Reports a Notification list both to an optional RetrofitCallBack and to a MutableLiveData, so
 * observers of data receive what the callback receives.
 */
package com.galdaza.yiim.net

import androidx.lifecycle.MutableLiveData
import com.galdaza.yiim.model.Notification
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsCallback(
    val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Notification>?>?,
    val data: MutableLiveData<Any?>
) :
    Callback<ArrayList<Notification>> {
    override fun onResponse(
        call: Call<ArrayList<Notification>>?,
        response: Response<ArrayList<Notification>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
            // Runs after succeed() and, as a value assignment, must happen on the main thread.
            // Observers get the same list instance, or null when the response has no body.
            data.value = response.body()
        }
    }

    override fun onFailure(call: Call<ArrayList<Notification>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
        // On failure, data is reset to null, the same value observers see for a success with no
        // body.
        data.value = null
    }

}

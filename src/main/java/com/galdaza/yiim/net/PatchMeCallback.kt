/*
 * Hands the whole Response holding a User to the caller, then records the user's age and whether
 * they have photos as Amplitude user properties.
 */
package com.galdaza.yiim.net

import com.amplitude.api.Amplitude
import com.galdaza.yiim.model.User
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PatchMeCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Response<User>>?) :
        Callback<User> {

    override fun onResponse(call: Call<User>, response: Response<User>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }
        // succeed runs before the analytics calls and gets the full Response, so the caller reads
        // the status itself.
        callback?.succeed(response)

        val user = response.body()
        if (user != null) {
            Amplitude.getInstance().setUserProperties(JSONObject("{ \"age\" : \"" + user.age + "\" }"))

            // A null or empty photos list sends has_picture "false"; both properties are sent as
            // JSON strings.
            if (user.photos != null && user.photos!!.size > 0) {
                Amplitude.getInstance().setUserProperties(JSONObject("{ \"has_picture\" : \"true\" }"))
            } else {
                Amplitude.getInstance().setUserProperties(JSONObject("{ \"has_picture\" : \"false\" }"))
            }
        }
    }

    override fun onFailure(call: Call<User>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

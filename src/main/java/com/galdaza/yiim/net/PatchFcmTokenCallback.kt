/*
 * Maps a reply to a RetrofitCallBack: status 409 gives failed, other statuses give succeed(null),
 * and transport errors give failed.
 */
package com.galdaza.yiim.net

import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PatchFcmTokenCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Boolean?>?) :
        Callback<JSONObject> {

    override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }

        val code = response.code()
        // 409 is the only status treated as failure, so a 500 still reaches succeed(null); the
        // JSONObject body is never read.
        if (code == 409) {
            callback?.failed()
        } else callback?.succeed(null)
    }

    override fun onFailure(call: Call<JSONObject>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

/*
 * Forwards a call's JSONObject body to an optional RetrofitCallBack, and the nullable type lets an
 * empty or non-2xx reply arrive as null.
 */
package com.galdaza.yiim.net

import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowUserCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<JSONObject?>?) : Callback<JSONObject?> {
    override fun onResponse(call: Call<JSONObject?>?, response: Response<JSONObject?>?) {
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body());
        }
    }

    /**
     * Thrown errors are printed, then failed is called.
     */
    override fun onFailure(call: Call<JSONObject?>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

package com.galdaza.yiim.net

import com.galdaza.yiim.utils.prefs.Session
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddBestfriendCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<JSONObject>?) : Callback<JSONObject> {
    override fun onResponse(call: Call<JSONObject>?, response: Response<JSONObject>?) {
        // Session refresh is skipped for flagged codes, but the callback below still hears of
        // every response.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            Session.userUpdate()
        }

        response.body()?.let { callback?.succeed(it) } ?: callback?.failed()
    }

    override fun onFailure(call: Call<JSONObject>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

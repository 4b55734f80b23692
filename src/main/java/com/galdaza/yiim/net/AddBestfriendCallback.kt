package com.galdaza.yiim.net

import com.galdaza.yiim.utils.prefs.Session
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddBestfriendCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack?) : Callback<JSONObject> {
    override fun onResponse(call: Call<JSONObject>?, response: Response<JSONObject>?) {
        // Session refresh is skipped for flagged codes, but succeed below is still called for
        // every response.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            Session.userUpdate()
        }

        callback?.succeed(response.body())
    }

    override fun onFailure(call: Call<JSONObject>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

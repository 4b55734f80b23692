/*
 * Delivers the ActiveUsers body of a call to an optional RetrofitCallBack, with transport errors
 * reported through failed.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.ActiveUsers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetActiveUsersCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<ActiveUsers?>?) : Callback<ActiveUsers?> {
    override fun onResponse(call: Call<ActiveUsers?>?, response: Response<ActiveUsers?>?) {
        // Unflagged codes call succeed even when the body is null, and flagged codes call nothing.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body());
        }
    }

    override fun onFailure(call: Call<ActiveUsers?>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

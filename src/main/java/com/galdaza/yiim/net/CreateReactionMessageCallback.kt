/*
 * Delivers a parsed ReactionResponse from a call to an optional RetrofitCallBack, or failed when
 * the transport throws.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.ReactionResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateReactionMessageCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<ReactionResponse?>?) : Callback<ReactionResponse> {
    override fun onResponse(call: Call<ReactionResponse>?, response: Response<ReactionResponse>?) {
        // Unflagged error statuses such as 500 still call succeed, with a null body.
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ReactionResponse>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

/*
 * Delivers the Comment list from a Retrofit call to a RetrofitCallBack. It calls succeed() with
 * response.body() unless isErrorTokenCode flags the status, and calls failed() after printing the
 * throwable on transport errors.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.Comment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsBucketCallback(val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Comment>?>?) :
    Callback<ArrayList<Comment>> {
    override fun onResponse(
        call: Call<ArrayList<Comment>>?,
        response: Response<ArrayList<Comment>>
    ) {
        if (!ServiceGenerator.isErrorTokenCode(
                response.code())) {
            callback?.succeed(response.body())
        }
    }

    override fun onFailure(call: Call<ArrayList<Comment>>?, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }

}

/*
 * Forwards a Retrofit reply holding a comment list to a RetrofitCallBack, and reports failed when
 * the request itself fails.
 */
package com.galdaza.yiim.net

import com.galdaza.yiim.model.Comment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetUsersMessagesCommentListCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Comment>?>?) :
        Callback<ArrayList<Comment>> {

    override fun onResponse(call: Call<ArrayList<Comment>>,
                            response: Response<ArrayList<Comment>>) {
        // A status that isErrorTokenCode accepts stops here, so the caller gets neither succeed
        // nor failed.
        if (ServiceGenerator.isErrorTokenCode(response.code())) {
            return
        }
        // Other error statuses still reach succeed, with body() null because Retrofit parses only
        // 2xx bodies.
        callback?.succeed(response.body())
    }

    override fun onFailure(call: Call<ArrayList<Comment>>, t: Throwable?) {
        t?.printStackTrace()
        callback?.failed()
    }
}

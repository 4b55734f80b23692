/*
 * Reduces a call's outcome to an Int flag for an optional RetrofitCallBack and ignores the body.
 */
package com.galdaza.yiim.net

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentBucketCallback(private val callback: ServiceGenerator.Companion.RetrofitCallBack<Int>?) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
        if (!ServiceGenerator.isErrorTokenCode(response!!.code())) {
            // For example, 201 gives succeed(0) and 404 gives succeed(1), while failed is only
            // used for transport errors.
            if (response.code() < 400) {
                callback?.succeed(0);
            } else {
                callback?.succeed(1);
            }
        }
    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        t?.printStackTrace();
        callback?.failed();
    }
}

/*
 * Stores a fetched User on the UserActivity and binds it on the UI thread, passing the
 * fetchMessages flag along; a failure changes nothing.
 */
package com.galdaza.yiim.activities

import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator

class UpdateUserCallback(private val activity: UserActivity, private val fetchMessages: Boolean) : ServiceGenerator.Companion.RetrofitCallBack<User> {

    override fun succeed(result: User) {
        activity.mUser = result
        activity.runOnUiThread { activity.bind(result, fetchMessages) }
    }

    override fun failed() {
    }
}

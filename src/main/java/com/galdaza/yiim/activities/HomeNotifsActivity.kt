/*
 * Lets the signed-in user switch notification categories on or off. `bind` ticks the switches from
 * `Session.user.notifications_enabled`. `onStop` rebuilds the list from the switches and sends it
 * to the server with a PATCH. On a 200 reply, the returned user replaces `Session.user` and is
 * published on `RxBus`, so other screens see the change.
 */
package com.galdaza.yiim.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserInfo
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import kotlinx.android.synthetic.main.activity_notifs.*
import retrofit2.Response

class HomeNotifsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifs)
        setUpStatusBar(base_layout, R.color.transparent, false)
        tv_title.text = getString(R.string.NOTIFICATIONS)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        button_left.visibility = View.VISIBLE
        button_left?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        bind()
    }

    /**
     * Each known category string ticks its switch. Unknown strings are ignored. With no user or a
     * null list, no switch is changed.
     */
    private fun bind() {
        Session.user?.let {
            it.notifications_enabled?.let { notifications_enabled ->
                notifications_enabled.forEach { value ->
                    when (value) {
                        "TAGGED" -> switch_mentions.isChecked = true
                        "FOLLOW" -> switch_follow.isChecked = true
                        "COMMENT" -> switch_comments.isChecked = true
                        "MESSAGE" -> switch_messages.isChecked = true
                        "WIZZ" -> switch_wizz.isChecked = true
                    }
                }
            }
        }
    }

    /**
     * Runs every time the screen stops, even if nothing changed. The list keeps a fixed order:
     * with mentions and wizz on, it sends ["TAGGED", "WIZZ"].
     */
    override fun onStop() {
        super.onStop()
        val list = ArrayList<String>()
        if (switch_mentions.isChecked) list.add("TAGGED")
        if (switch_follow.isChecked) list.add("FOLLOW")
        if (switch_comments.isChecked) list.add("COMMENT")
        if (switch_messages.isChecked) list.add("MESSAGE")
        if (switch_wizz.isChecked) list.add("WIZZ")
        ServiceGenerator.patchMe(ServiceGenerator.header, UserInfo(notifications_enabled = list), object : ServiceGenerator.Companion.RetrofitCallBack<Response<User>?> {
            // A failed request is dropped, so the local session keeps its old settings.
            override fun failed() {
            }

            override fun succeed(response: Response<User>?) {
                // Any reply other than 200, or one with no body, leaves the session unchanged.
                if (response?.code() == 200) {
                    response.body()?.let {
                        Session.user = it
                        RxBus.publish(it)
                    }
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}

/*
 * Handles the profile's more button. On the signed-in user's own profile it opens LoginActivity.
 * On another user's profile it opens a bottom sheet seeded with that user's blocked, notification,
 * followed and best-friend flags, and it maps each sheet action to a ServiceGenerator request.
 * Block and notification flags are written back to the user object only after the request
 * succeeds, and a failed request leaves them as they were. Report, delete and best-friend actions
 * send requests but change no local state here.
 */
package com.galdaza.yiim.activities

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.galdaza.yiim.R
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.prefs.Session

class MoreClickListener(private val activity: UserActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        if (activity.mUser?._id == Session.userId)
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        else {
            activity.mUser?.let { user ->
                BottomSheet.showUserBottomSheet(
                        v.context,
                        user.is_blocked,
                        user.notif_enabled,
                        user.is_followed,
                        Session.bestFriends?.map { user -> user._id }!!.contains(activity.mUser?._id),
                        object : BottomSheet.Companion.OnClickListener {
                            // isBlocked is the sheet's current blocked state. On success the
                            // stored flag is set to its opposite, so the next sheet opens with the
                            // other option.
                            override fun onBlock(isBlocked: Boolean) {
                                user._id?.let { userId ->
                                    ServiceGenerator.blockUser(ServiceGenerator.header, isBlocked, userId, object :
                                            ServiceGenerator.Companion.RetrofitCallBack<Any> {

                                        override fun succeed(result: Any) {
                                            // The toast and the flag update are posted to the UI
                                            // thread because the callback may arrive on another
                                            // thread.
                                            activity.runOnUiThread {
                                                Toast.makeText(activity, if (isBlocked) activity.getString(R.string.USER_UNBLOCKED) else activity.getString(R.string.USER_BLOCKED), Toast.LENGTH_LONG).show()
                                                user.is_blocked = !isBlocked
                                            }
                                        }

                                        override fun failed() {

                                        }
                                    })
                                }
                            }

                            // The confirmation toast appears before the request is sent, and no
                            // callback is passed, so the outcome is not observed.
                            override fun onReport(kind: String) {
                                Toast.makeText(activity, activity.getString(R.string.USER_REPORTED), Toast.LENGTH_LONG).show()
                                user._id?.let { userId ->
                                    ServiceGenerator.reportUser(ServiceGenerator.header, userId, kind, null)
                                }
                            }

                            override fun onNotif() {
                                user._id?.let { userId ->
                                    ServiceGenerator.superFollow(ServiceGenerator.header, userId, object :
                                            ServiceGenerator.Companion.RetrofitCallBack<Any> {

                                        override fun succeed(result: Any) {
                                            // The request carries no on/off value. After success
                                            // the local flag is inverted so it tracks the server.
                                            user.notif_enabled = !user.notif_enabled
                                        }

                                        override fun failed() {

                                        }
                                    })
                                }
                            }

                            // Deletes by mUser's id rather than by the captured user. Both
                            // callbacks are empty, so the screen does not change either way.
                            override fun onDelete() {
                                super.onDelete()
                                ServiceGenerator.deleteUser(ServiceGenerator.header, activity.mUser?._id!!, object :
                                        ServiceGenerator.Companion.RetrofitCallBack<Any> {

                                    override fun succeed(result: Any) {

                                    }

                                    override fun failed() {

                                    }
                                })
                            }

                            // isBest is passed through unchanged. Session's best-friend list,
                            // which seeds the sheet, is not updated here.
                            override fun onBestfriend(isBest: Boolean) {
                                super.onBestfriend(isBest)
                                user._id?.let { userId ->
                                    ServiceGenerator.addBestfriend(ServiceGenerator.header, userId, isBest, object :
                                            ServiceGenerator.Companion.RetrofitCallBack<Any> {

                                        override fun succeed(result: Any) {

                                        }

                                        override fun failed() {

                                        }
                                    })
                                }
                            }
                        })
            }
        }
    }
}

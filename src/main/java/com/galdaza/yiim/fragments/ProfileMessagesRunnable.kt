/*
 * Rebuilds the profile message list. It keeps the adapter's first item, clears the rest, hides the
 * empty view and restores bottom padding. Then it adds one QuestionItem per feed message, wiring
 * click handlers to the fragment's navigation, user and reveal methods. A single full refresh of
 * the adapter follows at the end.
 */
package com.galdaza.yiim.fragments

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.ReactBody
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.objects.ActivityUtils

class ProfileMessagesRunnable(private val fragment: ProfileFragment,
                              private val feed: ArrayList<FeedMessage>): Runnable {
    override fun run() {
        // Position 0 survives, which is what ProfileFetchCallback.failed checks when it compares
        // itemCount to 1.
        fragment.fastAdapter.removeItemRange(1, fragment.fastAdapter.itemCount)
        fragment.requireView().findViewById<LinearLayout>(R.id.empty)?.visibility = View.GONE
        // This 88dp bottom padding is what failed() resets to 0 when the empty view is shown.
        fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)?.setPadding(0, 0, 0, fragment.dp2px(88))
        for (msg in feed) {
            // Each message is initialised before its item is built.
            msg.init()
            fragment.fastAdapter.add(QuestionItem {
                feedMessage = msg
                // Only "reactions" messages get a reaction handler. Its request result and any
                // failure are ignored.
                if (feedMessage!!.type == "reactions") {
                    reactionClick = { type ->
                        ServiceGenerator.reactUsersMessages(ServiceGenerator.header,
                            feedMessage!!._id!!, ReactBody(type),
                            object: ServiceGenerator.Companion.RetrofitCallBack<Any?>{
                                override fun succeed(result: Any?) {
                                }
                                override fun failed() {
                                }
                            })
                    }
                }
                // The lambda parameter msg shadows the loop variable and is the message passed by
                // the item.
                itemClick = { msg ->
                    ActivityUtils.openDiscussionActivity(fragment.activity, msg)
                }
                answerUserClick = { msg ->
                    fragment.clickUserDiscussion(msg, msg.created_for)
                }
                questionUserClick = { msg ->
                    fragment.clickUserDiscussion(msg, msg.created_by)
                }
                revealClick = { msg, v ->
                    fragment.revealMessage(msg, v)
                }
            })
        }
        // A single full refresh is issued after all items are added.
        fragment.fastAdapter.notifyDataSetChanged()
    }
}

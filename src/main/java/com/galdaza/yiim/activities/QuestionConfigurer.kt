/*
 * Fills a question item's configuration from one feed message by storing the message and its
 * position and wiring taps to the activity's discussion and user screens. Only messages whose type
 * is "reactions" get a reaction handler, which sends the chosen reaction to the server with the
 * shared request header.
 */
package com.galdaza.yiim.activities

import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.ReactBody
import com.galdaza.yiim.net.ServiceGenerator

internal class QuestionConfigurer(
    private val message: FeedMessage,
    private val adapter: FastItemAdapter<IItem<*, *>>,
    private val activity: UserActivity,
    private val feed: ArrayList<FeedMessage>,
    private val pos: Int
) : (QuestionItem.Config) -> Unit {
    override fun invoke(config: QuestionItem.Config) = with(config) {
        config.feedMessage = message
        config.itemClick = { item ->
            activity.openDiscussionActivity(item)
        }
        // The !! requires a message with a type, and for every other type this method leaves
        // reactionClick unset.
        if (config.feedMessage!!.type == "reactions") {
            config.reactionClick = { reaction ->
                ServiceGenerator.reactUsersMessages(ServiceGenerator.header,
                    config.feedMessage!!._id!!,
                    ReactBody(reaction),
                    object : ServiceGenerator.Companion.RetrofitCallBack<Any> {
                        // A failed send only shows an error, and a successful one does nothing.
                        override fun failed() {
                            activity.errorOccured(activity.getString(R.string.cant_send_message))
                        }

                        override fun succeed(o: Any) {

                        }
                    })
            }
        }
        // Answer taps pass the message's created_for user, and question taps pass its created_by
        // user.
        config.answerUserClick = { item ->
            activity.clickUserDiscussion(item, item.created_for)
        }
        config.questionUserClick = { item ->
            activity.clickUserDiscussion(item, item.created_by)
        }
        // The position is the one counted when this configurer was made, not when the item is later
        // tapped.
        config.position = pos
    }
}

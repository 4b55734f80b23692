/*
 * Receives an updated FeedMessage from an RxJava stream. It merges the update into every
 * QuestionItem in the activity's adapter whose message has the same _id.
 */
package com.galdaza.yiim.activities

import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.FeedMessage
import io.reactivex.functions.Consumer

class FeedMessageConsumer(private val activity: UserActivity) : Consumer<FeedMessage> {

    override fun accept(feedMessage: FeedMessage) {
        activity.fastAdapter.adapterItems?.forEach { item ->
            if (item is QuestionItem) {
                if (item.config.feedMessage != null && item.config.feedMessage?._id == feedMessage._id) {
                    item.config.feedMessage?.update(feedMessage)
                    // accept may run off the main thread, so notifyItemChanged is posted to the UI
                    // thread. A row without a stored position still gets the data but is not
                    // redrawn.
                    activity.runOnUiThread {
                        item.config.position?.let { position ->
                            activity.fastAdapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        }
    }

}

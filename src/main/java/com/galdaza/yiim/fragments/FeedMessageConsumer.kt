/*
 * Applies an incoming feed message to the matching question rows in the profile list, merging it
 * into each row's stored message and redrawing that row.
 */
package com.galdaza.yiim.fragments

import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.FeedMessage
import io.reactivex.functions.Consumer

class FeedMessageConsumer(private val fragment: ProfileFragment) : Consumer<FeedMessage> {
    override fun accept(feedMessage: FeedMessage) {
        for (item in fragment.fastAdapter.adapterItems) {
            if (item !is QuestionItem)
                continue

            val itemMessage = item.config.feedMessage
            // Rows match by _id, and a row with no stored message is skipped.
            if (itemMessage != null && itemMessage._id == feedMessage._id) {
                item.config.feedMessage?.update(feedMessage)
                // The redraw is posted to the UI thread, and is dropped when there is no activity
                // or the row has no position.
                fragment.activity()?.runOnUiThread {
                    item.config.position?.let {
                        fragment.fastAdapter.notifyItemChanged(it)
                    }
                }
            }
        }
    }
}

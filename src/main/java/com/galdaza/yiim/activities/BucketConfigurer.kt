package com.galdaza.yiim.activities

import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.galdaza.yiim.adapters.BucketItem
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.utils.objects.ActivityUtils

/**
 * Sets up one bucket item. The position is the one counted when this configurer was made, so later
 * counting doesn't reach this item.
 */
internal class BucketConfigurer(private val message: BucketMessage,
                               private val adapter: FastItemAdapter<IItem<*, *>>,
                               private val activity: UserActivity,
                               private val buckets: ArrayList<BucketMessage>,
                               private val pos: Int) : (BucketItem.Config) -> Unit {
    override fun invoke(config: BucketItem.Config) = with(config) {
        config.bucketMessage = message
        config.position = pos
        config.itemClick = { item ->
            ActivityUtils.openBucketActivity(activity,item)
        }

        // Both item taps and user taps pass the whole tapped item to ActivityUtils.
        config.userClick = { item ->
            ActivityUtils.openUserActivity(activity,item)
        }
    }

}

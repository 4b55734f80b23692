/*
 * Switches the profile list to posts. It resets paging to the first page, marks a refresh and
 * fetches at once. Meanwhile the tap animation runs and then sets the posts icon on and the
 * messages icon off.
 */
package com.galdaza.yiim.activities

import android.view.View
import android.widget.ImageView
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.scaleXY

class PostsClickListener(private val activity: UserActivity) : View.OnClickListener {

    override fun onClick(v: View) {

        activity.page = 0
        activity.showPost = true
        activity.isRefreshing = true

        v.animate().scaleXY(0.95f).withEndAction {
            v.animate().scaleXY(1f).withEndAction {
                activity.findViewById<ImageView>(R.id.show_messages).setImageResource(R.drawable.ic_msg_off)
                activity.findViewById<ImageView>(R.id.show_posts).setImageResource(R.drawable.ic_posts_on)
            }.setDuration(50L)
        }.setDuration(50L)

        // fetch starts immediately, not after the animation, so the icons change about 100 ms
        // after the request is sent.
        activity.fetch()
    }
}

/*
 * Shows a profile header row in a FastAdapter list, filling follower and following counts,
 * streaks, gems, view count and bio from a User. A Config built once from the builder lambda holds
 * the user and the click callbacks. update swaps the user, bindView passes it to ViewHolder.bind,
 * and unbindView clears the count texts and hides the bio. bindClickEvents is registered on the
 * adapter; it attaches one hook to the four header containers, plays a short press animation, then
 * calls the Config callback that matches the tapped view's id.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.scaleXY

/**
 * The builder runs against a fresh Config exactly once, during construction, so callbacks given
 * here stay for the item's lifetime.
 */
class ProfileHeaderItem(
    private val builder: Config.() -> Unit = {}
) : YiimIItem<ProfileHeaderItem, ProfileHeaderItem.ViewHolder>(
    R.layout.item_profile_header,
    ::ViewHolder,
    R.id.header_id
) {
    // Never reassigned after init; update only changes its user field, so the callbacks set by the
    // builder survive user changes.
    val config: Config

    init {
        config = Config().apply(builder)
    }

    // Binds whatever config.user holds at bind time; when it is null, bind does nothing and the
    // views keep their previous content.
    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.bind(config.user)
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)

        // Clears the text of recycled views so the next item does not briefly show this user's
        // counts or bio.
        holder.followersCount.text = null
        holder.followingCount.text = null
        holder.streaksCount.text = null
        holder.biog.text = null
        holder.biog.visibility = View.GONE
    }

    // Every field starts as null; a null callback means a tap on that container only plays the
    // animation.
    class Config {
        var user: User? = null

        var followersClick: (() -> Unit)? = null
        var followingClick: (() -> Unit)? = null
        var accountViewClick: (()-> Unit)? = null
        var streaksClick: (()-> Unit)? = null
        var gemsClick: (()-> Unit)? = null

    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val followersCount: TextView by bindView(R.id.followers_count)
        val followingCount: TextView by bindView(R.id.following_count)
        val streaksCount: TextView by bindView(R.id.streaks_count)
    val gemsCount: TextView by bindView(R.id.gems_count)
    val viewedCount: TextView by bindView(R.id.view_count)
        val followers: LinearLayout by bindView(R.id.FOLLOWERS)
        val following: LinearLayout by bindView(R.id.following)


    val labelStreaks: TextView by bindView(R.id.label_streaks_count)
    val labelGems: TextView by bindView(R.id.label_gems_count)
        val labelFollowers: TextView by bindView(R.id.label_followers_count)
        val labelFollowing: TextView by bindView(R.id.label_following_count)



        val streaks: LinearLayout by bindView(R.id.STREAKS)
    val gems: LinearLayout by bindView(R.id.gems)
    val views: LinearLayout by bindView(R.id.cont)
    val biog: TextView by bindView(R.id.bio)

        /**
         * Negative follower or following counts are clamped and written back into the User, so the
         * model itself changes: total_followers = -3 is stored and shown as "0". Labels switch to
         * the plural string only when the count is above 1; with 0 or 1 the label keeps whatever
         * text it already had.
         */
        fun bind(user: User?) {
            user?.let {
                if (user.total_followers < 0) {
                    user.total_followers = 0
                }
                else if (user.total_followers > 1) {
                    labelFollowers.setText(labelFollowers.context.getString(R.string.FOLLOWERS))
                }
                if (user.total_following < 0) {
                    user.total_following = 0
                }
                else if (user.total_following > 1) {
                    labelFollowing.setText(labelFollowing.context.getString(R.string.FOLLOWING))
                }
                followersCount.text = user.total_followers.toString()
                followingCount.text = user.total_following.toString()
                // The streaks box appears only for positive counts, and its text is the number
                // followed by a fixed suffix, so 5 shows "5" plus that suffix.
                if (user.streaks_count > 0) {
                    streaks.visibility = View.VISIBLE
                    streaksCount.text = user.streaks_count.toString() + "\uD83D\uDD25"
                    // plural label only for more than one
                    if (user.streaks_count > 1) {
                        labelStreaks.setText(labelStreaks.context.getString(R.string.STREAKS))
                    }
                }
                else {
                    streaks.visibility = View.GONE
                }
                if (user.gifts_count > 0) {
                    gems.visibility = View.VISIBLE
                    gemsCount.text = user.gifts_count.toString() + "\uD83D\uDC8E"
                    if (user.gifts_count > 1) {
                        labelGems.setText(labelGems.context.getString(R.string.GEMS))
                    }
                }
                else {
                    gems.visibility = View.GONE
                }
                // Same show-or-hide rule as streaks and gems, but there is no label to pluralise.
                if (user.view_count > 0) {
                    views.visibility = View.VISIBLE
                    viewedCount.text = user.view_count.toString() + "\uD83D\uDC40"
                }
                else {
                    views.visibility = View.GONE
                }
                // The bio is shown only if it has non-whitespace text, so "   " hides it; a null
                // bio leaves the visibility unchanged.
                val bio = user.bio
                if (bio != null) {
                    if (bio.trim().toString().length > 0) {
                    biog.setText(bio)
                        biog.setVisibility(View.VISIBLE)
                    }
                    else {
                        biog.setVisibility(View.GONE)
                    }
                }
            }
        }
    }

    // Only stores the user; the new values appear on the next bindView of this item.
    fun update(user: User){
        config.user = user
    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                // Only this item's ViewHolder gets click targets; returning null for other holders
                // makes the hook ignore them.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    return when (viewHolder) {
                        is ViewHolder -> listOf(
                            viewHolder.followers,
                            viewHolder.following,
                            viewHolder.streaks,
                            viewHolder.gems
                        )
                        else -> null
                    }
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<IItem<*, *>>,
                    item: IItem<*, *>
                ) {
                    // The hook is registered for every item type, so taps on other items are
                    // dropped here.
                    if (item !is ProfileHeaderItem) return
                    // Shrinks to 0.95 over 50 ms, restores to 1 over 50 ms, and runs the callback
                    // only after both, about 100 ms after the tap.
                    v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                        v.animate().scaleXY(1f).setDuration(50).withEndAction {
                            val config = item.config
                            // Dispatches on the tapped view's id; an id with no branch does
                            // nothing.
                            when (v.id) {
                                R.id.FOLLOWERS -> config.followersClick?.invoke()
                                R.id.STREAKS -> config.streaksClick?.invoke()
                                R.id.following -> config.followingClick?.invoke()
                                R.id.gems -> config.gemsClick?.invoke()
                                R.id.view_count -> config.accountViewClick?.invoke()
                            }
                        }
                    }
                }
            })
        }
    }
}

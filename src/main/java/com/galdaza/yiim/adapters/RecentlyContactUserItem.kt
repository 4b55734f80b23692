/*
 * Shows a contact in a recycler list as a round avatar with an active marker, and sends taps and
 * long presses to callbacks supplied by the caller. Callers set the user, the active flag and the
 * callbacks through the builder lambda, which runs once when the item is made. bindView reads that
 * config on each bind, and unbindView clears the avatar. The companion's bindClickEvents registers
 * the adapter-wide listeners that find this item type and forward to its config.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.prefs.Session

class RecentlyContactUserItem(
    private val builder: Config.() -> Unit = {},
) : YiimIItem<RecentlyContactUserItem, RecentlyContactUserItem.ViewHolder>(
    R.layout.item_recently_contact,
    { v: View -> ViewHolder(v) },
    R.id.recently_contact_id
) {

    // The builder runs once against a new Config, so later changes to the builder do not reach
    // this item.
    val config = Config().also(builder)

    class Config() {

        var user: User? = null
        var followUser: ((User) -> Unit)? = null
        var showProfil: ((User) -> Unit)? = null
        var sendMessage: ((User) -> Unit)? = null
        var sendGems: ((User) -> Unit)? = null
        var itemClick: ((User) -> Unit)? = null
        // When true, bindView shows iv_active; when false, it hides it.
        var active = false
    }
    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // With no user, the bind leaves iv_active and the avatar untouched.
        config.user?.run {
            // Both branches set visibility, so a recycled holder does not keep the marker from the
            // item it showed before.
            if (config.active) {
                holder.iv_active.visibility = View.VISIBLE
            }
            else {
                holder.iv_active.visibility = View.GONE
            }
            //thumbnail
            thumbnail?.let { holder.iv_picture.loadImgCircle(it, R.drawable.default_user) }
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        // Clearing the drawable keeps a recycled holder from showing the previous user's avatar
        // when the next user has no thumbnail.
        holder.iv_picture.setImageDrawable(null)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val base_layout: RelativeLayout by bindView(R.id.base_layout)
        val iv_picture: ImageView by bindView(R.id.iv_picture)
        val iv_active: ImageView by bindView(R.id.iv_active)
    }

    companion object {
        /**
         * Call this once per adapter. Items of other types pass through both listeners with no
         * effect.
         */
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {
            fastAdapter.withOnLongClickListener { view, adapter, item, position ->
                when (item) {
                    is RecentlyContactUserItem -> {
                        item.config.user?.let { user ->
                            val context = view.context
                            // Each wrapper binds the long-pressed user to one config callback, so
                            // the dialog can run it without the user. A wrapper does nothing if
                            // its callback is null.
                            val showProfil: () -> Unit = {
                                with(item.config){
                                    this.showProfil?.invoke(user)
                                }
                            }
                            val sendGems: () -> Unit = {
                                with(item.config){
                                    this.sendGems?.invoke(user)
                                }
                            }
                            val sendMessage: () -> Unit = {
                                with(item.config){
                                    this.sendMessage?.invoke(user)
                                }
                            }
                            val followUser: () -> Unit = {
                                with(item.config){
                                    this.followUser?.invoke(user)
                                }
                            }
                            // This requires Session.userFollowing to be non-null, or it throws.
                            // Following is matched by _id, not by object identity.
                            val isFollow = Session.userFollowing!!.map { it._id }.contains(user._id)
                            DialogHelper.showUserShortCutDialog(context, user, showProfil, sendGems, sendMessage, followUser, isFollow)
                        }
                    }
                }
                // Returning true marks the long press as handled, even for other item types.
                true
            }
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                // Only base_layout on this item's holder gets the click listener. Other holders
                // return null and get none.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    return if (viewHolder is ViewHolder) {
                        listOf(
                            viewHolder.base_layout
                        )
                    } else null
                }
                override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    when (item) {
                        is RecentlyContactUserItem -> {
                            // A tap does nothing when the user or itemClick is null.
                            item.config.user?.let { user ->
                                with(item.config){
                                    itemClick?.invoke(user)
                                }
                            }
                        }
                    }
                }
            })
        }
    }
}

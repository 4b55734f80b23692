/*
 * Renders one feed message row, showing its text and either the author's name and circular avatar
 * or an anonymous label and icon. The builder lambda fills Config at construction, and bindView
 * reads it on each bind, also storing the holder's adapter position back into Config. On one bind
 * it may log a scroll analytics event, after which the flag turns off for that item. The
 * companion's bindClickEvents attaches a single hook to the adapter that routes taps on the row or
 * avatar to the Config callbacks.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.NewFeedMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.prefs.Session

class NewFeedItem(private val builder: Config.()->Unit = {}): YiimIItem<NewFeedItem, NewFeedItem.ViewHolder>(R.layout.item_newfeed, { v -> ViewHolder(v) }, R.id.feed_id) {
    val config = Config()

    class Config{
        var newFeedMessage: NewFeedMessage? = null
        var itemClick: ((NewFeedMessage)->Unit)? = null
        var userClick: ((User)->Unit)? = null
        var position: Int? = null
        // Cleared after the scroll event is logged, so each item instance reports it at most once.
        var sendEvent: Boolean = true
    }

    init{
        config.builder()
    }

    override fun bindView(holder: ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)
        val ctx = holder.itemView.context
        if(config.sendEvent){
            // This check runs before position is overwritten with holder.adapterPosition, so it
            // sees the builder's value or the one stored by the previous bind; for example, a
            // builder setting position to 15 logs on the first bind.
            when(config.position){
                15 -> {
                    Answers.getInstance().logCustom(CustomEvent("[POST] Scroll to item 15")
                            .putCustomAttribute("Interest", Session.currentInterest))
                    config.sendEvent = false
                }

            }
        }

        config.position = holder.adapterPosition

        // With no message the holder keeps whatever the earlier steps left in it.
        val newFeedMessage = config.newFeedMessage ?: return

        // Visibility is only ever switched on here; an empty text leaves tv_type's current
        // visibility unchanged.
        if(!newFeedMessage.text.isNullOrEmpty()) {
            holder.tv_type.text = newFeedMessage.text
            holder.tv_type.visibility = View.VISIBLE
        }

        val user = newFeedMessage.user
        if(user != null){
            // A null full name shows as an empty string rather than leaving the previous row's
            // name.
            holder.tv_user.text = user.fullname ?: ""
            holder.iv_user.loadImgCircle(user.thumbnail, R.drawable.default_user)
        }else{
            holder.tv_user.text = ctx.getString(R.string.ANONYMOUS)
            // If the anonymous icon cannot be loaded, binding throws instead of showing a blank
            // avatar.
            holder.iv_user.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_anonymous)
                    ?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
        }

        // Assigned again whether or not the text is empty, so a null or empty text overwrites what
        // tv_type held.
        holder.tv_type.text = newFeedMessage.text

    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        holder.tv_user.text = null
        holder.tv_type.text = null
        // Drops the avatar drawable so a reused holder starts without the previous image.
        holder.iv_user.setImageDrawable(null)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val iv_user: ImageView by bindView(R.id.iv_user)

        val tv_user: TextView by bindView(R.id.tv_user)

        val tv_type: TextView by bindView(R.id.tv_type)

        val base_layout: RelativeLayout by bindView(R.id.base_layout)
    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>){
            fastAdapter.withEventHook(object: ClickEventHook<IItem<*, *>>(){
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    // Both views share one listener; onClick tells them apart by view id.
                    return if(viewHolder is ViewHolder) listOf(viewHolder.base_layout, viewHolder.iv_user) else null
                }

                override fun onClick(v: View, position: Int, adapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    if(item is NewFeedItem){
                        val config = item.config
                        // Without a message neither callback fires.
                        val newFeedMessage = config.newFeedMessage ?: return

                        // The row calls itemClick; the avatar passes the message's user to
                        // userClick, so an anonymous message (null user) fires nothing there.
                        when(v.id){
                            R.id.base_layout -> {
                                config.itemClick?.invoke(newFeedMessage)
                            }
                            else -> {
                                newFeedMessage.user?.let { config.userClick?.invoke(it) }
                            }
                        }

                    }
                }
            })
        }
    }



}

/*
 * Shows one tutorial-step image as a FastAdapter item. The constructor lambda fills a Config once,
 * and the item keeps that Config for its lifetime. bindView loads the configured drawable into the
 * holder, and unbindView clears it. Clicks reach the item only after bindClickEvents has
 * registered its hook on the adapter; the hook then runs the item's itemClick.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImgDrawable

class TutoItem(
    private val builder: Config.() -> Unit = {}
) : YiimIItem<TutoItem, TutoItem.ViewHolder>(R.layout.item_tuto, ::ViewHolder, R.id.story_id) {

    class Config {
        var imageRes: Int? = null
        var position: Int? = null
        var itemClick: (() -> Unit)? = null
    }

    // The builder runs once, on a fresh Config, when the item is created; the fields stay mutable
    // afterwards.
    val config = Config().apply { builder.invoke(this) }

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        val context = holder.itemView.context

        // Overwritten on every bind, so it holds the position from the latest bind.
        config.position = holder.adapterPosition

        // With a null imageRes the view keeps what unbindView left, which is no image.
        config.imageRes?.let { res ->
            val drawable = ContextCompat.getDrawable(context, res)
                ?: throw KauException("Drawable with id $res not found")
            holder.iv_steps.loadImgDrawable(drawable)
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        // Clearing the image keeps a recycled holder from showing the previous item's picture.
        holder.iv_steps.setImageDrawable(null)
    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    // Only TutoItem holders give a view to watch; a null result means other rows
                    // get no listener.
                    return if (viewHolder is ViewHolder) {
                        listOf(viewHolder.iv_steps)
                    }
                    else null
                }

                override fun onClick(view: View, position: Int, fastAdapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    // The hook receives every item in the adapter, so items of other types are
                    // ignored.
                    if (item is TutoItem) {
                        item.config.itemClick?.invoke()
                    }
                }
            })
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val iv_steps: ImageView by bindView(R.id.iv_steps)
    }
}

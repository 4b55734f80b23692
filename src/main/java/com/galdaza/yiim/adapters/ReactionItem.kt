/*
 * Shows one interest label in a FastAdapter list, styled as active or inactive, and reports taps
 * on it. The builder fills a Config once, when the item is built. bindView draws the label from
 * that Config, and unbindView clears its text. Taps reach Config.itemClick only after
 * bindClickEvents has been registered on the adapter.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.scaleXY

class ReactionItem(private val builder: ((Config.() -> Unit) )= {})
    : YiimIItem<ReactionItem, ReactionItem.ViewHolder>(
        R.layout.item_interest,
        ::ViewHolder,
        R.id.interest_id
) {

    // The builder runs only here, but the Config fields stay mutable, so later changes appear on
    // the next bind.
    val config = Config().also(builder)

    class Config {

        var interest: String? = null
        var active: Boolean = false
        var pos: Int = 0
        // The callback gets the interest text as its receiver and pos as its argument.
        var itemClick: (String.(Int) -> Unit)? = null
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val tv_interest: TextView by bindView(R.id.interest)
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        holder.tv_interest.text = null
    }

    override fun bindView(holder: ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)
        holder.tv_interest.text = config.interest

       // Each branch sets both the background and the text color, so a recycled holder never keeps
       // the previous item's style.
       if(config.active) {
            holder.tv_interest.setBackgroundResource(R.drawable.button_background_blue_gradient)
            holder.tv_interest.setTextColor(ContextCompat.getColor(holder.tv_interest.context, R.color.md_white_1000))
        } else {
            holder.tv_interest.setBackgroundResource(R.drawable.button_background_lightgrey)
            holder.tv_interest.setTextColor(ContextCompat.getColor(holder.tv_interest.context, R.color.md_grey_800))
       }
    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>){
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*,*>>(){
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {

                    // Only this item's ViewHolder gets the hook; any other view type in the shared
                    // adapter returns null and is skipped.
                    return when(viewHolder) {
                        is ViewHolder -> listOf( viewHolder.tv_interest )
                        else -> null
                    }
                }

                override fun onClick(v: View, position: Int, adapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    // Taps on items of other types end here.
                    val item = (item as? ReactionItem) ?: return
                    val config = item.config
                     // Shrink the view briefly, restore it, then report the click
                     v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                         v.animate().scaleXY(1f).setDuration(50).withEndAction {
                             // This runs after both 50 ms animations, about 100 ms after the tap,
                             // and is skipped when interest is null.
                             config.itemClick?.invoke( config.interest?:return@withEndAction, config.pos)
                         }
                     }
                }
            })
        }
    }
}

/*
 * Builds a selectable interest chip row for a FastAdapter list. The constructor runs the builder
 * lambda against a fresh Config, and bindView then renders that Config's text and active state
 * into the recycled ViewHolder. The companion's bindClickEvents must be registered on the adapter
 * once; it attaches one hook that plays a short press animation on the chip's TextView before
 * invoking the item's itemClick with its interest and stored pos.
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

class InterestItem(private val builder: Config.()->Unit = {}): YiimIItem<InterestItem, InterestItem.ViewHolder>(R.layout.item_interest, { v -> ViewHolder(v) }, R.id.interest_id) {
    // Filled only by the builder at construction; bindView and the click hook both read this same
    // instance.
    val config = Config()

    class Config{
        var interest: String? = null
        var pos: Int = 0
        var active: Boolean = false
        var itemClick: ((String, Int) -> Unit)? = null
    }

    init {
        config.builder()
    }

    override fun bindView(holder: ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)


        holder.tv_interest.text = config.interest

        // Both branches set background and text colour, because a recycled holder may still carry
        // the other state's styling.
        if(config.active) {
            holder.tv_interest.setBackgroundResource(R.drawable.button_background_blue_gradient)
            holder.tv_interest.setTextColor(ContextCompat.getColor(holder.tv_interest.context, R.color.md_white_1000))
        }else{
            holder.tv_interest.setBackgroundResource(R.drawable.button_background_lightgrey)
            holder.tv_interest.setTextColor(ContextCompat.getColor(holder.tv_interest.context, R.color.md_grey_800))
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        // Clears the text so a recycled holder does not briefly show the previous interest.
        holder.tv_interest.text = null
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tv_interest: TextView by bindView(R.id.interest)

    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>){
            fastAdapter.withEventHook(object: ClickEventHook<IItem<*, *>>() {
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    // Returning null for other holder types leaves rows of other item classes
                    // without this listener.
                    return if (viewHolder is ViewHolder) {
                        listOf(viewHolder.tv_interest)
                    } else {
                        null
                    }
                }

                override fun onClick(v: View, position: Int, adapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    if(item is InterestItem){
                        val config = item.config
                        // Press animation: shrink, restore, then deliver the click
                        v.animate().scaleXY(0.95f).setDuration(50L).withEndAction {
                            v.animate().scaleXY(1.0f).setDuration(50L).withEndAction {
                                val interest = item.config.interest ?: return@withEndAction
                                config.itemClick?.invoke(interest, config.pos)
                            }
                        }
                    }

                }

            })
        }
    }
}

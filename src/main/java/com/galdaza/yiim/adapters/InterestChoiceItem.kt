/*
 * Shows one interest as an icon in a FastAdapter list, dimmed unless active and collapsed to zero
 * size unless visible. Its settings live in a Config filled by the constructor lambda, and
 * bindView reads them on each bind. bindClickEvents must be called on the FastAdapter so that taps
 * on the icon play a short shrink-and-return animation and then pass the interest name to
 * Config.itemClick.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.dp2px
import com.galdaza.yiim.utils.extensions.loadImg
import com.galdaza.yiim.utils.extensions.scaleXY

class InterestChoiceItem(private val builder: Config.() -> Unit = {})
    : YiimIItem<InterestChoiceItem, InterestChoiceItem.ViewHolder>(
    layoutRes = R.layout.item_interest_choice,
    viewHolder = ::ViewHolder,
    type = R.id.interest_id
) {
    // Declared before the init block so the Config already exists when builder runs on it.
    val config = Config()

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val iv_interest by bindView<ImageView>(R.id.interest)
    }

    class Config {
        var itemClick: ((String) -> Unit)? = null
        var interest :String? = null
        var active : Boolean = false
        var visible :Boolean = false
    }

    init {
        builder(config)
    }

    override fun bindView(holder: ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)
        config.run {
            // The URL uses the interest with spaces removed and lowercased, so "Board Games" loads
            // boardgames.png.
            holder.iv_interest.loadImg("https://cdn.example/images/interests/" + interest?.replace(
                " ",
                ""
            )?.toLowerCase() + ".png", false
            )
            if (active){
                holder.iv_interest.alpha = 1f
            }else{
                holder.iv_interest.alpha = .5f
            }
            // Hidden items keep their place in the list but take 0 by 0 pixels; visible ones get a
            // fixed 40 by 32 dp size.
            if (!visible){
                holder.itemView.layoutParams = RecyclerView.LayoutParams(0,0)
            }else{
                holder.itemView.layoutParams = RecyclerView.LayoutParams(holder.itemView.context.dp2px(40), holder.itemView.context.dp2px(32))
            }
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        // Resets to the inactive alpha so a recycled view does not keep the full opacity of the
        // previous item.
        holder.iv_interest.alpha = .5f
    }

    companion object {

        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {

            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {

                // Attaches the click only to the icon of this item's ViewHolder; other holder
                // types get no listener.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    return if (viewHolder is ViewHolder) {
                        listOf(viewHolder.iv_interest)
                    } else {
                        null
                    }
                }

                override fun onClick(v: View, position: Int, adapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    if (item !is InterestChoiceItem) return
                    val config = item.config

                    // The callback runs only after both 75 ms steps, about 150 ms after the tap,
                    // and is skipped when the interest is null.
                    v.animate().scaleXY(0.9f)
                        .setDuration(75)
                        .withEndAction {
                            v.animate().scaleXY(1f)
                                .setDuration(75)
                                .withEndAction {
                                    item.config.interest?.let {
                                        config.itemClick?.invoke(it)
                                    }
                                }
                        }
                }
            })
        }
    }

}

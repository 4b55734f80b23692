/*
 * Shows one region as a row in a FastAdapter list and sends taps on that row to a callback stored
 * in the item. Each item runs its builder lambda once on a fresh Config, which holds the region
 * and the click callback. bindView writes the region's name into the holder, and unbindView clears
 * it again. bindClickEvents must be called once on the adapter; it registers a single hook that
 * serves every RegionItem row through its base layout.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.Regions
import com.galdaza.yiim.utils.extensions.bindView

class RegionItem(private val builder: Config.() -> Unit = {}) : YiimIItem<RegionItem, RegionItem.ViewHolder>(
    R.layout.item_region,
    ::ViewHolder,
    R.id.region_id
) {
    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        holder.itemView.context.apply {
            // With no region set, the name is left untouched, and it stays blank after unbindView
            // has cleared it.
            config.region?.apply {
                holder.tv_name.text = name
            }
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)

        // A recycled holder would otherwise keep showing the previous row's region name.
        holder.tv_name.text = null
    }

    // The builder runs only here, at construction, so later calls never re-run it.
    val config: Config = Config().also(builder)

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val base_layout: FrameLayout by bindView(R.id.base_layout)
        val tv_name: TextView by bindView(R.id.region_name)

    }

    class Config {
        var region: Regions.Region? = null
        var itemClick: ((Regions.Region) -> Unit)? = null
    }

    companion object {
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<IItem<*, *>>,
                    item: IItem<*, *>
                ) {
                    if (item is RegionItem) {
                        val config = item.config

                        // A tap does nothing unless both the region and the callback are set.
                        config.region?.let {
                            config.itemClick?.invoke(it)
                        }
                    }
                }

                // Returning null for other holder types keeps this hook from attaching to rows
                // that are not regions.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View?>? {
                    return if (viewHolder is ViewHolder) {
                        listOf(viewHolder.base_layout)
                    } else {
                        null
                    }
                }

            })
        }
    }
}

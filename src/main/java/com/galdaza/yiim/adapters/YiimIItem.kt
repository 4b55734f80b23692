/*
 * Base FastAdapter item that takes its layout, holder factory and view type from constructor
 * arguments. Final overrides stop subclasses from changing them.
 */
package com.galdaza.yiim.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IClickable
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.items.AbstractItem

open class YiimIItem<Item, VH : RecyclerView.ViewHolder>
        (
        private val layoutRes: Int,
        private val viewHolder: ((View) -> VH),
        private val type: Int = layoutRes
) : AbstractItem<Item, VH>()
        where Item : IItem<*, *>,
              Item : IClickable<*> {

    /**
     * The type defaults to layoutRes, so items with the same layout share a view type unless they
     * pass their own type.
     */
    final override fun getType() = type

    final override fun getViewHolder(v: View): VH {
        return viewHolder.invoke(v)
    }

    final override fun getLayoutRes() = layoutRes
}

/*
 * Shows a single string as a FastAdapter list row. The builder lambda runs once on a Config whose
 * text defaults to empty. bindView copies that text into the holder's view, and unbindView clears
 * it so recycled holders show nothing stale.
 */
package com.galdaza.yiim.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.extensions.bindView

class TextItem(private val builder: Config.() -> Unit = {}) : YiimIItem<TextItem, TextItem.ViewHolder>(
    R.layout.item_text,
    ::ViewHolder,
    R.id.text_id
) {
    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        holder.itemView.context.apply {

            config.apply {
                holder.tv_text.text = text
            }
        }
    }

    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)

        holder.tv_text.text = null
    }

    val config: Config = Config().also(builder)

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val tv_text: TextView by bindView(R.id.tv_text)

    }

    class Config {
        var text: String = ""
    }
}

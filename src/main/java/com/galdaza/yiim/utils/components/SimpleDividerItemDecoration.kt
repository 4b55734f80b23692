/*
 * getItemOffsets reserves space under rows, and onDraw paints the divider into that space. Both
 * ask hasDivider, so the spacing and the drawing cover the same rows.
 */
package com.galdaza.yiim.utils.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A thin line (the theme's list divider) under each row; under the last row only if [dividerAfterLast].
 */
class SimpleDividerItemDecoration(context: Context, private val dividerAfterLast: Boolean) : RecyclerView.ItemDecoration() {

    /**
     * Read once from the theme; recycle must follow getDrawable. A theme with no listDivider
     * leaves this null, which turns the whole decoration off.
     */
    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // With 5 items and dividerAfterLast false, positions 0–3 get a divider and 4 does not.
        // NO_POSITION, as for a view being removed, never gets one, and an empty adapter gives
        // none.
        return position != RecyclerView.NO_POSITION &&
                (dividerAfterLast || position < (parent.adapter?.itemCount ?: 0) - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        // At least 1 px, so a divider with no intrinsic height still gets a visible line.
        if (hasDivider(view, parent)) outRect.set(0, 0, 0, divider.intrinsicHeight.coerceAtLeast(1))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(left, top, right, top + divider.intrinsicHeight.coerceAtLeast(1))
            divider.draw(c)
        }
    }
}

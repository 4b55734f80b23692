/*
 * Base fragment with layout measurements that guard against the fragment being detached, plus
 * dp-to-pixel conversion.
 */
package com.galdaza.yiim.utils.base

import android.app.Activity
import android.util.TypedValue

import androidx.fragment.app.Fragment

import com.galdaza.yiim.R

abstract class BaseFragment : Fragment() {

    /**
     * Returns 0 when detached, or -1 when the theme lacks an action bar size.
     */
    protected fun getActionBarSize(): Int {
        val activity = activity
        if (activity != null) {
            val array = activity.obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.actionBarSize))
            val size = array.getDimensionPixelSize(0, -1)
            array.recycle()
            return size
        }
        return 0
    }

    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = this.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Returns null unless the fragment is added, even if an activity reference still exists.
     */
    fun activity(): Activity? {
        return if (activity != null && isAdded) activity else null
    }


    /**
     * The result is truncated, not rounded: 10 dp at density 2.625 gives 26.25, returned as 26.
     */
    fun dp2px(valueDp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDp.toFloat(), resources.displayMetrics).toInt()
    }
}

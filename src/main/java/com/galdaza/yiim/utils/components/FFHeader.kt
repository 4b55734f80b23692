package com.galdaza.yiim.utils.components

import android.content.Context
import androidx.core.content.ContextCompat
import com.galdaza.yiim.R
import com.scwang.smartrefresh.header.MaterialHeader

/**
 * The pull-to-refresh header of the app's SmartRefreshLayouts, in the app's colours.
 */
class FFHeader(context: Context) : MaterialHeader(context) {
    init {
        setColorSchemeColors(
                ContextCompat.getColor(context, R.color.yiim_blue),
                ContextCompat.getColor(context, R.color.yiim_dark_blue)
        )
    }
}

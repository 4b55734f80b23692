// Stand-in for com.scwang.smartrefresh.header.MaterialHeader (SmartRefreshHeader 1.1.0, JCenter only, not served): the
// material spinner header, i.e. its colours, which the stand-in SmartRefreshLayout gives its SwipeRefreshLayout spinner.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class MaterialHeader extends View implements RefreshHeader {
    private int[] colors = new int[0];

    public MaterialHeader(Context context) {
        this(context, null);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialHeader setColorSchemeColors(int... colors) {
        this.colors = colors.clone();
        return this;
    }

    @Override
    public int[] getColorSchemeColors() {
        return colors.clone();
    }
}

// Stand-in for com.scwang.smartrefresh.layout.api.RefreshHeader (SmartRefreshHeader 1.1.0, JCenter only, not served): what
// SmartRefreshLayout shows while pulled; the stand-in layout draws SwipeRefreshLayout's spinner in the header's colours.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
    /** The spinner colours (none: the layout's default). */
    int[] getColorSchemeColors();
}

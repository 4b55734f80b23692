package com.galdaza.yiim.model

/**
 * RxBus event: the bottom-bar tab at [position] was tapped again, so its list scrolls to the top.
 */
data class ScrollTop(val position: Int)

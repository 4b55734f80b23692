package com.galdaza.yiim.utils.prefs

/**
 * Feature flags, set up at app start after Session. No flag is read anywhere yet, so there is
 * nothing to load.
 */
object Features {

    fun init() {
    }
}

/*
 * Bundles three independent boolean flags, each false unless set.
 */
package com.galdaza.yiim.model

/**
 * JvmOverloads lets Java callers omit trailing flags.
 */
data class RefreshNotif @JvmOverloads constructor(
        var refresh: Boolean = false,
        var forceZero: Boolean = false,
        var delete: Boolean = false
)

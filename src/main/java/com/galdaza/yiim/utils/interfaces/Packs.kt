/*
 * Four pack names as string vals, each equal to its name.
 */
package com.galdaza.yiim.utils.interfaces

interface Packs {

    companion object {
        val GHOST = "GHOST"
        val MONTH = "MONTH"
        val THREE_M = "THREE_M"
        val SIX_M = "SIX_M"
}
}

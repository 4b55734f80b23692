/*
 * Holds three string keys, each valued as its own name.
 */
package com.galdaza.yiim.utils.interfaces

interface Composer {
    companion object {
        val ASK = "ASK"
        val ANSWER = "ANSWER"
        val STORY = "STORY"
    }
}

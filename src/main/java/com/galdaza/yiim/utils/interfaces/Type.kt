/*
 * Three const string tags, each spelled exactly as its name.
 */
package com.galdaza.yiim.utils.interfaces

interface Type {

    companion object {

        const val INSTA = "INSTA"
        const val SHARE = "SHARE"
        const val SNAP= "SNAP"
    }
}

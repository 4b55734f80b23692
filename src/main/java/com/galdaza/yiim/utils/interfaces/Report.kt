/*
 * Four report reasons as string vals, each matching its name.
 */
package com.galdaza.yiim.utils.interfaces

interface Report {

    companion object {
        val INSULTS = "INSULTS"
        val FAKE = "FAKE"
        val PORNO = "PORNO"
        val OTHER = "OTHER"
    }
}

/*
 * Receives a compression result, output bytes with the thumb flag, or failure.
 */
package com.galdaza.yiim.utils.interfaces.listeners

interface CompressionListener {

    fun processFinish(output: ByteArray, thumb: Boolean)

    fun processError()
}

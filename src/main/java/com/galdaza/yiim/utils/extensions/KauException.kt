package com.galdaza.yiim.utils.extensions

/**
 * Thrown where a resource the app ships cannot be loaded, e.g. a drawable id with no drawable.
 */
class KauException(message: String) : RuntimeException(message)

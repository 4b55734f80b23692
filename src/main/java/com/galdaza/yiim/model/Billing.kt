/*
 * Data class with one integer pack value, compared by value.
 */
package com.galdaza.yiim.model

data class Billing(
    var pack: Int
)

/*
 * Wraps one mutable string identifier that defaults to empty.
 */
package com.galdaza.yiim.model

data class ReactionResponse(
        var _id: String = ""
)

/*
 * Every field defaults: type to reactions, and reactions to a fixed comma-separated string.
 */
package com.galdaza.yiim.model

data class ReactionBody(
        var uid: String = "",
        var is_anonymous: Boolean = false,
        var text: String = "",
        var type: String = "reactions",
        var reactions: String = "\uD83D\uDE0D,\uD83D\uDD25,\u270C,\uD83D\uDCF8,\uD83D\uDE80"
)

/*
 * Every field has a default, so it can be built with no arguments.
 */
package com.galdaza.yiim.model

data class MessageBody (
        var uid: String = "",
        var is_anonymous: Boolean = false,
        var text: String = ""
)

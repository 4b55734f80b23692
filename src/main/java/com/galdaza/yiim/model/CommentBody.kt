/*
 * Carries comment text, anonymity and tagged users; text defaults to empty, not null.
 */
package com.galdaza.yiim.model

data class CommentBody @JvmOverloads constructor(
        var text: String = "",
        var is_anonymous: Boolean = false,
        var tagged_users: ArrayList<UserTag>? = null
)

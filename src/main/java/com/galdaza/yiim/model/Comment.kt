/*
 * Holds one comment with its author, optional sticker, anonymity flag and tagged users;
 * @JvmOverloads gives Java callers a no-argument constructor.
 */
package com.galdaza.yiim.model

data class Comment @JvmOverloads constructor(
        var _id: String? = null,
        var text: String? = null,
        var sticker: String? = null,
        var created_by: User? = null,
        var created_at: String? = null,
        var is_anonymous: Boolean = false,
        var tagged_users: ArrayList<UserTag>? = null
)

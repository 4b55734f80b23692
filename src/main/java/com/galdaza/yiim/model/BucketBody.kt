/*
 * Optional fields for a post's content and tags, all null by default.
 */
package com.galdaza.yiim.model

data class BucketBody(
    var text: String? = null,
    var photo: String? = null,
    var sticker: String? = null,
    var tagged_users: ArrayList<UserTag>? = null,
    var interest: String? = null)

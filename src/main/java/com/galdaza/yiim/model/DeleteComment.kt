/*
 * Pairs a post id with a comment id; both are required, non-null strings.
 */
package com.galdaza.yiim.model

class DeleteComment (
        var post_id: String,
        var comment_id: String
)

/*
 * Plain mutable holder for one message record, with no behaviour of its own.
 */
package com.galdaza.yiim.model

/**
 * Every field is nullable, and the creator and recipient nest full User objects rather than plain
 * strings.
 */
class Message(
        var _id: String?,
        var text: String?,
        var question: String?,
        var answer: String?,
        var created_by: User?,
        var created_for: User?,
        var updated_by: String?,
        var updated_at: String?,
        var created_at: String?,
        var is_answered: Boolean?,
        var is_photo: Boolean?,
        var total_comments: Int?,
        var is_anonymous: Boolean?,
        var is_post: Boolean?,
        var isLike: Boolean?,
        var age: Int?,
        var __v: Int?
)

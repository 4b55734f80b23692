/*
 * Models one feed item with its authors, visibility flags, media and reactions. Only init derives
 * dateShort, so init must run before dateShort is read. update copies just comments_count and
 * is_post from another instance and leaves every other field untouched.
 */
package com.galdaza.yiim.model

import com.galdaza.yiim.utils.objects.DateUtils

class FeedMessage (
        var _id: String?,
        var text: String?,
        var created_for: User?,
        var created_by: User?,
        var updated_at: String?,
        var created_at: String?,
        var is_anonymous: Boolean = false,
        var answer: String?,
        var comments_count: Int = 0,
        var dateShort: String?,
        var is_web: Boolean = false,
        var is_post: Boolean = false,
        var source: String?,
        var is_reveal: Boolean = false,
        var is_protected: Boolean = false,
        var is_private: Boolean = false,
        var is_only_bestfriends: Boolean = false,
        var photo: String?,
        var thumbnail: String?,
        var notif_enabled: Boolean = false,
        var type: String?,
        var reactions: List<Reaction>,
        var reactions_count: Int = 0,
        var userHasReacted: List<String>,
        var reaction_by_user: Reaction
) {

    /**
     * Prefers created_at and falls back to updated_at when it is null; if both are null, null goes
     * to the formatter.
     */
    fun init() {
        dateShort = DateUtils.formatDateShort(created_at ?: updated_at)
    }

    fun update(feedMessage: FeedMessage) {
        this.comments_count = feedMessage.comments_count
        this.is_post = feedMessage.is_post
    }
}

/*
 * Turns a notification record into styled display text. getFormattedText picks a localized string
 * resource by kind and puts a bold sender name from username in front of most kinds. It shortens
 * quoted message or post text with resizeText, then parses the assembled HTML with
 * FormatUtils.fromHtml. Comment kinds go through formatComment, which chooses between singular
 * strings and plural resources by comment count.
 */
package com.galdaza.yiim.model

import android.content.Context
import android.text.Spanned
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.objects.FormatUtils

class Notification(
        var _id: String?,
        var kind: String?,
        var created_by: User?,
        var created_at: String?,
        var is_view: Boolean = false,
        var text: String?,
        var message: FeedMessage?,
        var post: BucketMessage?,
        var is_anonymous: Boolean = false
) {

    /**
     * A null or unlisted kind produces an empty string before HTML parsing.
     */
    fun getFormattedText(ctx: Context): Spanned {
        val text = when (kind) {
            "SCREENSHOT" -> ctx.getString(R.string.SCREENSHOT)
            "REPORT_POST" -> ctx.getString(R.string.REPORT_POST)
            "REPORT_MESSAGE" -> ctx.getString(R.string.REPORT_MESSAGE)
            "REPORT_COMMENT" -> ctx.getString(R.string.REPORT_COMMENT)
            "REPORT_USER" -> ctx.getString(R.string.REPORT_USER)
            "WIZZ" -> username(ctx) + ctx.getString(R.string.WIZZ)
            "GIVE" -> ctx.getString(R.string.GIVE)
            "CHANGE_PHOTO" -> "" + username(ctx).trim() + ctx.getString(R.string.CHANGE_PHOTO)
            "CONTACT_JOINED" -> username(ctx) + ctx.getString(R.string.CONTACT_JOINED)
            "COMMENT_POST" -> username(ctx) + post?.let { formatComment(ctx, true, it.comments_count, it.text) }
            "COMMENT" -> username(ctx) + message?.let { formatComment(ctx, false, it.comments_count, it.text) }
            "MESSAGE", "MESSAGE_ANONYMOUS", "NEW_MESSAGE_ANONYMOUS" -> username(ctx) + ": " + resizeText(message?.text)
            "ANSWER" -> username(ctx) + String.format(ctx.getString(R.string.NEW_ANSWER), resizeText(message?.text))
            "PRIVATE_SCREENSHOT" -> username(ctx) + ctx.getString(R.string.PRIVATE_SCREENSHOT)
            "FOLLOW" -> username(ctx) + ctx.getString(R.string.FOLLOW)
            "SUPER_FOLLOW" -> ctx.getString(R.string.SUPER_FOLLOW)
            "FREE_COIN" -> ctx.getString(R.string.FREE_COIN)
            "TAGGED" -> username(ctx) + ctx.getString(R.string.TAGGED)
            else -> ""
        }

        return FormatUtils.fromHtml(text)
    }

    private fun formatComment(context: Context, isPost: Boolean, count: Int, text: String?): String {
        // The plural counts every comment but one: a count of 3 picks the quantity string for 2
        // and formats it with 2 and the shortened text. A count of 1 or less uses the singular
        // string.
        return if (count > 1) {
            val strComments = if (isPost) {
                R.plurals.NEW_COMMENTS_STORY
            } else {
                R.plurals.NEW_COMMENTS
            }
            context.resources.getQuantityString(strComments, count - 1, count - 1, resizeText(text))
        } else {
            val strComment = if (isPost) {
                R.string.NEW_COMMENT_STORY
            } else {
                R.string.NEW_COMMENT
            }
            String.format(context.getString(strComment), resizeText(text))
        }
    }

    /**
     * Returns the name inside bold tags with a trailing space. A null message counts as not
     * revealed, and a missing creator also falls back to the anonymous label.
     */
    private fun username(ctx: Context): String {
        val prefix: String
        // Anonymous senders stay hidden unless the message has been revealed
        if ((kind == "MESSAGE_ANONYMOUS" || kind == "NEW_MESSAGE_ANONYMOUS" || is_anonymous) && !(message?.is_reveal ?: false)) {
            prefix = "<b>" + ctx.getString(R.string.ANONYMOUS) + "</b> "
        } else {
            prefix = "<b>" + (created_by?.username ?: ctx.getString(R.string.ANONYMOUS)) + "</b> "
        }
        return prefix
    }

    /**
     * Null becomes empty. Text over 40 characters keeps its first 39 plus an ellipsis, so a
     * 50-character string comes back 40 long.
     */
    private fun resizeText(toResize: String?): String {
        return if (toResize == null) {
            ""
        } else {
            if (toResize.length > 40) {
                toResize.substring(0, 39) + "…"
            } else {
                toResize
            }
        }
    }
}

/*
 * A RecyclerView adapter that lists the comments of one item, identified by id. Each row shows the
 * author's avatar and name or an anonymous marker, the text with tappable @mentions, an optional
 * GIPHY sticker, a date, and a button that either replies or deletes. The adapter's list changes
 * only through addItems, addItem, deleteItem and clear, and none of them notify the RecyclerView,
 * so callers must trigger the refresh themselves. Replies and deletions go out on RxBus as a
 * UserTag or as the Comment itself, and deletions and reports also go to ServiceGenerator along
 * with id and type.
 */
package com.galdaza.yiim.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.giphy.sdk.ui.views.GPHMediaView
import com.klinker.android.link_builder.Link
import com.klinker.android.link_builder.applyLinks
import com.galdaza.yiim.R
import com.galdaza.yiim.model.Comment
import com.galdaza.yiim.model.UserTag
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.components.ChatTextView
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.inflate
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.DateUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

/**
 * id reaches each holder as msgId and is sent with every report and delete request. owner lets the
 * current user delete any comment from the long-press sheet. type is passed on to those requests
 * unchanged.
 */
class CommentAdapter(val context: Context, val id: String, val owner: Boolean, val type: String) : RecyclerView.Adapter<CommentAdapter.FeedViewHolder>() {
    private val items: ArrayList<Comment> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {
        // viewType is ignored, so every row uses the same layout and gets the same id, owner and
        // type.
        return FeedViewHolder(parent, id, owner, type)
    }

    override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
        holder.bind(context, getItem(position))
    }

    fun addItems(items: List<Comment>) {
        this.items.addAll(items)
    }

    fun addItem(item: Comment) {
        items.add(item)
    }

    /**
     * Removes the first element equal to item and does nothing if there is none.
     */
    fun deleteItem(item: Comment) {
        items.remove(item)
    }

    override fun getItemCount() = items.size

    private fun getItem(position: Int) = items[position]

    fun clear(){
        items.clear()
    }

    /**
     * parent must be non-null; otherwise the !! throws before the holder exists.
     */
    class FeedViewHolder(parent: ViewGroup?, val msgId: String, val owner: Boolean, val type: String) : RecyclerView.ViewHolder(parent?.inflate(R
            .layout.item_comment)!!) {
        private val base_layout: LinearLayout = itemView.findViewById(R.id.base_layout)
        private val answer_picture: ImageView = itemView.findViewById(R.id.iv_message_user)
        private val answer_user: ChatTextView = itemView.findViewById(R.id.tv_message_user)
        private val answer: ChatTextView = itemView.findViewById(R.id.tv_message)
        private val answer_date: CustomTextView = itemView.findViewById(R.id.tv_date)
        private val reply: CustomTextView = itemView.findViewById(R.id.reply_btn)
        private val gifView: GPHMediaView = itemView.findViewById(R.id.gifView)

        fun bind(context: Context, item: Comment) = with(itemView) {
            // Holders are recycled, and an earlier anonymous row may have hidden this button, so
            // it is made visible again first.
            reply.visibility = View.VISIBLE
            // A comment with no creator is shown as anonymous, just like one flagged is_anonymous.
            if (item.created_by != null && !item.is_anonymous) {
                answer_picture.loadImgCircle(item.created_by?.thumbnail, R.drawable.default_user)
                answer_user.text = item.created_by?.username
            } else {
                answer_picture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_anonymous) ?:
                (throw KauException("Drawable with id " + R.drawable.ic_anonymous + " not found")))
                answer_user.text = context.getString(R.string.ANONYMOUS)

                // On an anonymous row the button stays only for the current user's own comment,
                // where it reads DELETE. When created_by is null, the null _id is compared with
                // Session.userId.
                if (item.created_by?._id != Session.userId) {
                    reply.visibility = View.GONE
                }
            }
            answer.text = item.text

            // An exception from the sticker lookup is dropped, so the row still binds.
            try {
                if (item.sticker != null && item.sticker?.isNotEmpty()!!) {
                    gifView.visibility = View.VISIBLE
                    gifView.setMediaWithId(item.sticker!!)
                } else {
                    gifView.visibility = View.GONE
                }
            }catch (e: Exception){}


            // A link is added for each tagged user whose "@username" occurs anywhere in the text
            // as a substring. Tapping it opens that user's profile only when the tag has an _id.
            val links = ArrayList<Link>()
            item.tagged_users?.forEach { tag ->
                if (answer.text.contains("@" + tag.username))
                    links.add(Link("@" + tag.username)
                        .setTextColor(ContextCompat.getColor(context, R.color.yiim_blue))
                        .setUnderlined(false)
                        .setOnClickListener { tag._id?.let { ActivityUtils.openUserActivity(context, it) } }
                        .setOnLongClickListener {
                            DialogHelper.showPopularityDialog(context, null)
                        })
            }

            // applyLinks runs only when at least one tag matched.
            if (links.isNotEmpty()) {
                answer.applyLinks(links)
            }

            answer_date.text = item.created_at?.let { DateUtils.formatDateShort(it) }
            // Reassigning the same params object after setting width to WRAP_CONTENT makes the
            // view take the new width.
            with(answer.layoutParams) {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                answer.layoutParams = this
            }

            // The tap does nothing for the current user's own avatar or when the creator or its
            // _id is null.
            answer_picture?.setOnClickListener {
                item.created_by?.let { user ->
                    if (user._id != null) {
                        if (user._id != Session.userId)
                            ActivityUtils.openUserActivity(context, item.created_by!!)
                    }
                }
            }

            // Uses the same test as the click handler, so the label always matches the action.
            reply.text = context.getString(if (item.created_by?._id == Session.userId) R.string.DELETE else R.string.REPLY)
            reply.setOnClickListener {
                if (item.created_by?._id == Session.userId) {
                    deleteComment(context, item)
                } else {
                    // Publishes the author as a UserTag so a subscriber can insert a mention, then
                    // logs an analytics event.
                    RxBus.publish(UserTag(item.created_by?._id, item.created_by?.username))
                    Answers.getInstance().logCustom(CustomEvent("[POST/MSG] Reply Mention"))
                }
            }

            // Shrink and restore the row, then show the options sheet
            base_layout.setOnLongClickListener {view ->
                view.animate().scaleXY(0.95f).setDuration(50)
                        .withEndAction {
                            view.animate().scaleXY(1f).setDuration(50).withEndAction {
                                // The delete option is offered to the comment's author and,
                                // through owner, to the owner of the item.
                                val isYours = item.created_by?._id == Session.userId || owner

                                BottomSheet.showFeedBottomSheet(context, isYours, null,null, object : BottomSheet.Companion.OnClickListener {
                                    override fun onReport(kind: String) {
                                        Toast.makeText(context, context.getString(R.string.MSG_REPORTED), Toast.LENGTH_SHORT).show()
                                        // The toast shows before the request is made, and the
                                        // report is sent only when the comment has an _id.
                                        item._id?.let { id -> ServiceGenerator.reportComment(ServiceGenerator.header, msgId, id, kind, type, null) }
                                    }

                                    override fun onDelete() {
                                        deleteComment(context, item)
                                    }
                                })
                            }
                        }
                // Returning false leaves the long click unconsumed, and the sheet opens after both
                // 50 ms scale animations finish.
                false
            }
        }

        /**
         * Deletion is optimistic. The RxBus removal and toast are posted to the main looper, and
         * the server request starts right away without waiting for its result. A comment without
         * an _id only gets an error toast.
         */
        private fun deleteComment(context: Context, item: Comment) {
            val id = item._id
            if (id != null) {
                Handler(Looper.getMainLooper()).post {
                    RxBus.publish(item)
                    Toast.makeText(context, context.getString(R.string.COMMENT_DELETED), Toast.LENGTH_SHORT).show()
                }
                ServiceGenerator.deleteComment(ServiceGenerator.header, msgId, id, type, null)
            } else {
                Toast.makeText(context, context.getString(R.string.error_delete_comment), Toast.LENGTH_SHORT).show()
            }
        }
    }

}

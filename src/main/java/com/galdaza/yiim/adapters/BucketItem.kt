package com.galdaza.yiim.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.BucketMessage
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

/** An [IItem] interface to display a [com.galdaza.yiim.model.BucketMessage] in a [RecyclerView]
 * See the doc for [Config] to see the available options
 * @param builder A function to configure the [Config], available configuration can be found in the [Config] doc */
class BucketItem(private val builder: Config.() -> Unit = {}) : YiimIItem<BucketItem, BucketItem.ViewHolder>(R.layout.item_bucket, ::ViewHolder, R.id.bucket_id) {
    val config : Config = Config()

    //Initialise config
    init {
        builder(config);
    }

    class Config {
        /** The [BucketMessage] of the item view */
        var bucketMessage: BucketMessage? = null

        /** The Callback for item click */
        var itemClick : ((bucketMessage: BucketMessage) -> Unit)? = null

        /** The Callback for user click */
        var userClick : ((user: User) -> Unit)? = null

        /** Position of the item view */
        var position: Int? = null

        /** Whether the scroll event may still be sent to Answers */
        var sendEvent: Boolean = true
    }

    /**
     * bindView : Bind the `ViewHolder` items to the [FastAdapter]
     * @param holder Holder view parameters
     * @param payloads List of [Object] containing the datas
     */
    override fun bindView(holder : ViewHolder, payloads: MutableList<Any?>) {
        super.bindView(holder, payloads)

        val context = holder.itemView.context

        //Send an event to Answers once, when the item was at position 15
        if (config.sendEvent && config.position == 15) {
            Answers.getInstance().logCustom(CustomEvent("[POST] Scroll to item 15").putCustomAttribute("Interest", Session.currentInterest))
            config.sendEvent = false
        }

        // This is stored after the event check, so a change of position takes effect on the next
        // bind.
        config.position = holder.adapterPosition

        //Assign the bucketMessage
        config.bucketMessage?.let { bucketMessage ->
            //Assign the text
            if (!bucketMessage.text.isNullOrEmpty()) {
                // The story is shown only for non-empty text. Hiding it for empty text relies on
                // unbindView setting it back to GONE.
                holder.tv_story.text=bucketMessage.text
                holder.tv_story.visibility = View.VISIBLE
            }

            //Assign the user
            bucketMessage.created_by?.let { user ->
                holder.tv_user.text=user.fullname ?: ""
                holder.iv_user.loadImgCircle(user.thumbnail,R.drawable.default_user)
            } ?: holder.let {
                it.tv_user.text=context.getString(R.string.ANONYMOUS)
                it.iv_user.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_anonymous)
                    ?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
            }

            //Assign the date
            holder.tv_date.text=bucketMessage.dateUpdatedShort

            //Assign the comments and share counts
            holder.tv_msg_count.text=bucketMessage.comments_count.toString()
            holder.tv_shr_count.text=bucketMessage.share_count.toString()

            //Change the comment icon color and set the comment icon
            if (bucketMessage.comments_count<=0) {
                // A count of 0 or less gets the grey icon and any positive count gets the pink
                // one. Both branches set colour and icon, so a recycled holder never keeps the
                // previous state.
                holder.tv_msg_count.setTextColor(ContextCompat.getColor(context,R.color.yiim_grey_dark))
                holder.ic_comment.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_message
                    ) ?: throw KauException("Drawable with id ${R.drawable.ic_message} not found")
                )
            } else {
                holder.tv_msg_count.setTextColor(ContextCompat.getColor(context,R.color.yiim_pink))
                holder.ic_comment.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_message_pink
                    ) ?: throw KauException("Drawable with id ${R.drawable.ic_message_pink} not found")
                )
            }

            //Change the share count color and set the share icon
            if (bucketMessage.share_count<=0) {
                // Share count tiers: 0 or less is grey, 1 to 100 is blue with the medium icon, and
                // above 100 is the accent colour with the max icon. For example, 100 gives medium
                // and 101 gives max.
                holder.tv_shr_count.setTextColor(ContextCompat.getColor(context,R.color.yiim_grey_dark))
                holder.ic_share.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_see_count
                    ) ?: throw KauException("Drawable with id ${R.drawable.ic_see_count} not found")
                )
            } else if (bucketMessage.share_count<=100){
                holder.tv_shr_count.setTextColor(ContextCompat.getColor(context,R.color.yiim_blue))
                holder.ic_share.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_see_count_medium
                    ) ?: throw KauException("Drawable with id ${R.drawable.ic_see_count_medium} not found")
                )
            } else {
                holder.tv_shr_count.setTextColor(ContextCompat.getColor(context,R.color.colorAccent))
                holder.ic_share.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_see_count_max
                    ) ?: throw KauException("Drawable with id ${R.drawable.ic_see_count_max} not found")
                )
            }

            //Set the item background color
            if (bucketMessage.is_pin)
                // The background is set in both branches because unbindView does not reset it.
                holder.base_layout.setBackgroundColor(ContextCompat.getColor(context,R.color.yiim_blue_transp))
            else
                holder.base_layout.setBackgroundColor(ContextCompat.getColor(context,R.color.yiim_background))
        }
    }

    /**
     * Unbind view items before recycling
     * @param holder `ViewHolder` to unbind
     */
    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)

        // Clear the content of the recycled holder so the next bind cannot show data from the
        // previous message. The share count text is not cleared here, but bindView always
        // overwrites it.
        holder.tv_user.text = null;
        holder.tv_date.text = null;
        holder.tv_story.text = null;
        holder.iv_user.setImageDrawable(null)
        // Restores the hidden default, which bindView overrides only for non-empty text.
        holder.tv_story.visibility=View.GONE
        holder.tv_msg_count.text = null;
        holder.ic_comment.setImageDrawable(null)
        holder.ic_share.setImageDrawable(null)
        holder.iv_image.setImageDrawable(null)
    }

    /**
     * View holder of the bucket item
     * @param v [View] the holder is attached to
     */
    class ViewHolder(v : View) : RecyclerView.ViewHolder(v) {
        val iv_user by bindView<ImageView>(R.id.item_user_img)
        val tv_user by bindView<TextView>(R.id.item_user)
        val tv_date by bindView<TextView>(R.id.item_date)
        val btn_more by bindView<ImageView>(R.id.item_btn_more)
        val tv_story by bindView<TextView>(R.id.item_story)
        val base_layout by bindView<RelativeLayout>(R.id.base_layout)
        val root by bindView<FrameLayout>(R.id.item_root)
        val tv_msg_count by bindView<TextView>(R.id.item_msg_count)
        val tv_shr_count by bindView<TextView>(R.id.item_shr_count)
        val ic_comment by bindView<ImageView>(R.id.ic_comment)
        val ic_share by bindView<ImageView>(R.id.ic_shr_count)
        val iv_image by bindView<ImageView>(R.id.item_img)
    }

    companion object {
        /**
         * Enable notification for the given [BucketMessage]
         * @param bucketMessage The [BucketMessage] to enable notifications on
         */
        fun notif(bucketMessage : BucketMessage) {
            // Without an id, nothing is sent and the flag is left unchanged.
            bucketMessage._id?.let {
                ServiceGenerator.enableNotifs(
                    ServiceGenerator.header,
                    it,
                    true,
                    object : ServiceGenerator.Companion.RetrofitCallBack<Boolean> {
                        override fun succeed(result: Boolean) {
                            // On success the local flag is flipped rather than set to the value
                            // sent. A failure leaves it untouched.
                            bucketMessage.notif_enabled = !bucketMessage.notif_enabled
                        }

                        override fun failed() {
                        }
                    }
                )
            }
        }

        /**
         * Report the given [BucketMessage] as inappropriate
         * @param bucketMessage The [BucketMessage] to report
         * @param context The current [Context] to show a [Toast]
         * @param report The reason for the report
         */
        fun report(bucketMessage : BucketMessage, context: Context, report : String) {
            // The confirmation is shown before and regardless of the request; with a null callback
            // the result is never observed. A message without an id still gets the toast but sends
            // nothing.
            Toast.makeText(
                context,
                context.getString(R.string.MSG_REPORTED),
                Toast.LENGTH_SHORT
            ).show()

            bucketMessage._id?.let {
                ServiceGenerator.reportBucket(
                    map = ServiceGenerator.header,
                    id = it,
                    kind = report,
                    callback = null
                )
            }
        }

        /**
         * Delete the given [BucketMessage]
         * @param bucketMessage The [BucketMessage] to delete
         * @param context The current [Context] to show a [Toast]
         */
        fun delete(bucketMessage : BucketMessage, context : Context) {
            bucketMessage._id?.let {
                // The local removal and toast are posted to the main thread, so they run after
                // deleteBucket has been dispatched and without waiting for the server's answer.
                Handler(Looper.getMainLooper()).post(object : Runnable{
                    override fun run() {
                        RxBus.publish(
                            DeleteMessage(
                                it
                            )
                        )

                        Toast.makeText(
                            context,
                            context.getString(R.string.MESSAGE_DELETED),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })

                // The callback is null, so a failed delete is not reported; the message has
                // already been removed locally through RxBus.
                ServiceGenerator.deleteBucket(
                    map = ServiceGenerator.header,
                    id = it,
                    callback = null
                )
            } ?: Toast.makeText(
                context,
                context.getString(R.string.error_occured),
                Toast.LENGTH_SHORT
            ).show()
        }

        /** Define the items' callbacks and the options when a user clicks on the specified views
         * @param fastAdapter The [FastAdapter] for this [RecyclerView]
         */
        fun bindClickEvents(fastAdapter : FastAdapter<IItem<*, *>>) {
            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>(){
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    // Only BucketItem holders get click listeners; returning null attaches none to
                    // other item types.
                    return if (viewHolder is ViewHolder) {
                        listOf(
                            viewHolder.base_layout,
                            viewHolder.btn_more,
                            viewHolder.iv_user
                        )
                    } else null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    adapter: FastAdapter<IItem<*, *>>,
                    item: IItem<*, *>
                ) {
                    //Get the BucketItem
                    if (item !is BucketItem) {
                        // Other item types in the shared adapter are ignored.
                        return
                    }

                    //Assign the config
                    val config = item.config

                    //Assign the bucket
                    config.bucketMessage?.let { bucketMessage ->

                        //When clicking on one of the view
                        when (v.id) {
                            R.id.item_btn_more -> {
                                // The second argument is true when the author's id equals the
                                // session user's id, which decides what the sheet offers.
                                BottomSheet.showFeedBottomSheet(
                                    v.context,
                                    bucketMessage.created_by?._id == Session.userId,
                                    bucketMessage.notif_enabled,
                                    null,
                                    object : BottomSheet.Companion.OnClickListener {
                                        /**
                                         * Execute this when the user reports the story
                                         * @param report The reason for the report
                                         */
                                        override fun onReport(report: String) {
                                            report(
                                                bucketMessage = bucketMessage,
                                                context = v.context,
                                                report = report
                                            )
                                        }

                                        /** Execute this when the user deletes the story */
                                        override fun onDelete() {
                                            delete(
                                                bucketMessage = bucketMessage,
                                                context = v.context
                                            )
                                        }

                                        /** Execute this when the user toggle notifications */
                                        override fun onNotif() {
                                            notif(
                                                bucketMessage = bucketMessage
                                            )
                                        }
                                    })
                            }

                            R.id.item_user_img -> {
                                // A click on the avatar of an anonymous message does nothing,
                                // because userClick needs a User.
                                bucketMessage.created_by?.let {
                                    config.userClick?.invoke(it)
                                }
                            }

                            else -> {
                                //Call the item's configured callback
                                config.itemClick?.invoke(bucketMessage)
                            }
                        }
                    }
                }
            })
        }
    }
}

/*
 * Shows one article row in a RecyclerView list and handles its clicks. The constructor runs a
 * builder lambda on a Config that holds the message, callbacks and analytics state. bindView reads
 * that Config to fill the ViewHolder's views, and unbindView clears them again when the row is
 * recycled. The companion's bindClickEvents registers a single hook on the FastAdapter that sends
 * taps either to the Config callbacks or to the notif, report and delete helpers. Those helpers
 * call ServiceGenerator with its shared header, and delete also publishes a DeleteMessage on
 * RxBus.
 */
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
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImg
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

/**
 * Row item built from a Config lambda; the item layout, a ViewHolder constructor reference and
 * R.id.article_id are handed to YiimIItem.
 */
class ArticlesItem(private val builder: Config.() -> Unit = {}) :
    YiimIItem<ArticlesItem, ArticlesItem.ViewHolder>(R.layout.item_article,
        ::ViewHolder, R.id.article_id) {

    // Shared between bindView and the click hook, which reads bucketMessage and the callbacks from
    // here.
    val config = Config()

    // Runs the builder once at construction, so the Config is filled before the first bind or
    // click.
    init {
        builder(config)
    }


    // Calls super first, then fills the views only when bucketMessage is set. With a null message,
    // the views stay as unbindView or an earlier bind left them.
    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        with(holder.itemView) {

            config.run {
                // The check below reads the position stored by the previous bind of this item,
                // because that value is overwritten a few lines later. On the first bind it is
                // null, so nothing is logged. After one event, sendEvent is false and this item
                // never logs again.
                if (sendEvent) {

                    // Send analytics event
                    if (position == 15) {

                        Answers.getInstance().logCustom(
                            CustomEvent("[POST] Scroll to item 15")
                                .putCustomAttribute("Interest", Session.currentInterest)
                        )
                        sendEvent = false
                    }
                }
                // Stored so the next bind of this item can compare against it.
                position = holder.adapterPosition
                bucketMessage?.apply {

                    // With null or empty text, tv_story keeps the GONE visibility that unbindView
                    // set.
                    if (!text.isNullOrEmpty()) {
                        holder.tv_story.text = text!!
                        holder.tv_story.visibility = View.VISIBLE
                    }

                    // A missing author shows the ANONYMOUS string. An author with a null fullname
                    // shows an empty name.
                    if (this@apply.created_by != null) {
                        holder.tv_user.text = this@apply.created_by?.fullname ?: ""
                    } else {
                        holder.tv_user.text = context.getString(R.string.ANONYMOUS)
                    }
                    holder.tv_date.text = dateUpdatedShort
                    holder.tv_msg_count.text = comments_count.toString()

                    holder.tv_shr_count.text = share_count.toString()

                    // Load the photo
                    loadImg(holder.iv_image, photo, false)

                    // A null logo leaves iv_logo as unbindView cleared it. Known names use bundled
                    // drawables, and any other value is passed as the image source with R.drawable.melty.
                    logo?.run {
                        when (this) {
                            "topito" -> loadImgCircle(holder.iv_logo, res = R.drawable.topito)
                            "konbini" -> loadImgCircle(holder.iv_logo, res = R.drawable.konbini)
                            "melty" -> loadImgCircle(holder.iv_logo, res = R.drawable.melty)
                            else -> loadImgCircle(holder.iv_logo, this@apply?.logo ?: "", R.drawable.melty)
                        }
                    }

                    // Setup comment number & color
                    if (comments_count <= 0) {
                        // Zero or negative counts get grey text and the plain icon, and any
                        // positive count gets pink. For example, 0 is grey and 3 is pink.
                        holder.tv_msg_count.setTextColor(ContextCompat.getColor(context,
                            R.color.yiim_grey_dark))
                        // A missing drawable raises KauException rather than leaving the icon
                        // blank; the same holds for the other icons below.
                        holder.ic_comment.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_message)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_message} not found"))
                    } else {
                        holder.tv_msg_count.setTextColor(ContextCompat.getColor(context,
                            R.color.yiim_pink))
                        holder.ic_comment.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_message_pink)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_message_pink} not found"))
                    }

                    // Setup share number & color
                    if (share_count <= 0) {
                        // There are three tiers. A count of 0 or less is grey, 1 to 100 is blue
                        // with the medium icon, and above 100 uses the accent colour. For example,
                        // 42 is blue and 101 is accent.
                        holder.tv_shr_count.setTextColor(ContextCompat.getColor(context,
                            R.color.yiim_grey_dark))
                        holder.ic_share.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_see_count)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_see_count} not found"))
                    } else if (share_count <= 100) {
                        holder.tv_shr_count.setTextColor(ContextCompat.getColor(context,
                            R.color.yiim_blue))
                        holder.ic_share.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_see_count_medium)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_see_count_medium} not found"))
                    } else {
                        holder.tv_shr_count.setTextColor(ContextCompat.getColor(context,
                            R.color.colorAccent))
                        holder.ic_share.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_see_count_max)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_see_count_max} not found"))
                    }

                    // change background color
                    if (is_pin)
                        // Pinned messages get the translucent blue background and all others get
                        // the normal background. Both branches set it, so a recycled row never
                        // keeps the previous state.
                        holder.base_layout.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.yiim_blue_transp))
                    else
                        holder.base_layout.setBackgroundColor(ContextCompat.getColor(context,
                            R.color.yiim_background))
                }

            }
        }

    }

    // Clears the text and images that bindView sets conditionally, so a recycled row cannot show
    // the previous article's story, icons or photo. tv_story is hidden again so that an empty
    // story stays invisible.
    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        holder.tv_user.text = null
        holder.tv_date.text = null
        holder.tv_story.text = null
        holder.tv_story.visibility = View.GONE
        holder.tv_msg_count.text = null
        holder.ic_comment.setImageDrawable(null)
        holder.ic_share.setImageDrawable(null)
        holder.iv_image.setImageDrawable(null)
        holder.iv_logo.setImageDrawable(null)
    }

    companion object {

        // Notif this bucket
        internal fun notif(bucketMessage: BucketMessage) {
            // Does nothing without an id. The request always passes true, and the local
            // notif_enabled flag is flipped only when the call succeeds. A failure leaves the flag
            // unchanged.
            bucketMessage._id?.let {

                ServiceGenerator.enableNotifs(ServiceGenerator.header,
                    it, true,
                    object : ServiceGenerator.Companion.RetrofitCallBack<Boolean> {
                        override fun succeed(result: Boolean) {
                            bucketMessage.notif_enabled = !bucketMessage.notif_enabled
                        }

                        override fun failed() {

                        }
                    })
            }
        }

        /**
         * The confirmation toast appears before the request and even when the message has no id.
         * The request is sent with a null callback, so its result is not observed here.
         */
        internal fun report(bucketMessage: BucketMessage, context: Context, kind: String) {

            Toast.makeText(context,
                context.getString(R.string.MSG_REPORTED),
                Toast.LENGTH_SHORT).show()

            bucketMessage._id?.run {
                ServiceGenerator.reportBucket(ServiceGenerator.header, this, kind,
                    null)
            }
        }

        /**
         * With an id, the row removal and toast are posted to the main looper, and the server
         * delete is started straight away without waiting for its result. A null id only shows the
         * error toast.
         */
        internal fun delete(bucketMessage: BucketMessage, context: Context) {

            bucketMessage._id?.let {

                // Posting to the main thread lets this run from any thread, because the Toast and
                // the RxBus subscribers expect the UI thread.
                Handler(Looper.getMainLooper()).post {
                    // Post row update
                    RxBus.publish(DeleteMessage(it))

                    Toast.makeText(context,
                        context.getString(R.string.MESSAGE_DELETED),
                        Toast.LENGTH_SHORT).show()
                }

                ServiceGenerator.deleteBucket(ServiceGenerator.header, it, null)

            } ?: Toast.makeText(context,
                context.getString(R.string.error_occured),
                Toast.LENGTH_SHORT).show()
        }

        /**
         * Must be called once on the adapter that holds these items. A single hook then serves
         * every ArticlesItem row.
         */
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {

            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                // Non-ArticlesItem holders return null, so the hook attaches to no views in them.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    if (viewHolder is ViewHolder) {
                        return listOf(viewHolder.base_layout,
                            viewHolder.btn_more,
                            viewHolder.button_link)
                    }
                    return null
                }

                override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<IItem<*, *>>,
                                     item: IItem<*, *>) {

                    // Other item types sharing the adapter are ignored.
                    if (item !is ArticlesItem) return

                    item.config.run {
                        bucketMessage?.run {
                            when (v.id) {
                                R.id.btn_more -> {
                                    // The second argument marks the user as the owner when the
                                    // author id equals Session.userId. With no author, the left
                                    // side is null and matches only if Session.userId is null too.
                                    // notif_enabled is passed so the sheet reflects the current
                                    // notification state.
                                    BottomSheet.showFeedBottomSheet(v.context,
                                        created_by?._id == Session.userId,
                                        notif_enabled,
                                        null,
                                        object : BottomSheet.Companion.OnClickListener {
                                            override fun onDelete() {
                                                delete(this@run, v.context)
                                            }

                                            override fun onReport(kind: String) {
                                                report(this@run, v.context, kind)
                                            }

                                            override fun onNotif() {
                                                notif(this@run)
                                            }
                                        })
                                }
                                // Passes the message's link to the linkClick callback, if one was
                                // configured.
                                R.id.button_link -> {
                                    linkClick?.invoke(link)
                                }

                                else -> itemClick?.invoke(this)
                            }
                        }
                    }
                }
            })
        }
    }

    // Filled by the builder lambda. bucketMessage and the two callbacks may stay null, in which
    // case binding is skipped and those clicks do nothing.
    class Config {
        var bucketMessage: BucketMessage? = null
        /**
         * Holds the adapter position from the last bind and is used only by the analytics check.
         */
        var position: Int? = null
        var itemClick: ((BucketMessage) -> Unit)? = null
        var linkClick: ((String) -> Unit)? = null
        /**
         * Starts true and turns false after the first logged event, so each item logs at most
         * once.
         */
        var sendEvent = true
    }

    // Each property looks up its view by id through the bindView delegate. The ids must exist in
    // item_article.
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val root: FrameLayout by bindView(R.id.root)
        val ic_comment: ImageView by bindView(R.id.ic_comment)
        val ic_share: ImageView by bindView(R.id.ic_share)
        val base_layout: RelativeLayout by bindView(R.id.base_layout)
        val tv_story: TextView by bindView(R.id.tv_story)
        val button_link: TextView by bindView(R.id.button_link)
        val tv_user: TextView by bindView(R.id.tv_user)
        val tv_date: TextView by bindView(R.id.tv_date)
        val tv_msg_count: TextView by bindView(R.id.tv_msg_count)
        val tv_shr_count: TextView by bindView(R.id.tv_shr_count)
        val btn_more: ImageView by bindView(R.id.btn_more)
        val iv_image: ImageView by bindView(R.id.iv_image)
        val iv_logo: ImageView by bindView(R.id.iv_logo)
    }
}

/*
 * Shows a list of notifications in a RecyclerView. Each row is shaded by whether it has been read,
 * and gets a picture and a small icon chosen from the notification's kind and message flags. The
 * adapter owns a mutable list that callers fill with addItems or addItem and empty with clear;
 * none of these call a notify method, so the caller must refresh the view itself. Binding a row
 * sets three actions: a tap opens the related screen, a long press opens a bottom sheet to toggle
 * notifications, block, report or delete, and a tap on the picture starts the reveal flow or opens
 * the sender's profile. Reveal and delete results reach other screens only as RefreshNotif events
 * published on RxBus.
 */
package com.galdaza.yiim.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.galdaza.yiim.R
import com.galdaza.yiim.model.Billing
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.Notification
import com.galdaza.yiim.model.RefreshNotif
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.inflate
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.objects.DateUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

/**
 * The context given here is passed to every bind for colours, drawables and dialogs, while the tap
 * and long-press handlers use itemView.context instead.
 */
class NotificationAdapter(val context: Context) : RecyclerView.Adapter<NotificationAdapter.NotifViewHolder>() {

    /**
     * Adapter positions are indexes into this public list, so any outside change to it must be
     * followed by a notify call on the adapter.
     */
    val items = ArrayList<Notification>()

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifViewHolder = NotifViewHolder(parent)

    override fun onBindViewHolder(holder: NotifViewHolder, position: Int) = holder.bind(getItem(position),context)

    /**
     * Appends at the end, so the positions of existing rows stay the same.
     */
    fun addItems(items: List<Notification>) { this.items.addAll(items) }

    fun addItem(item: Notification) { items.add(item) }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): Notification = items[position]

    fun clear() = items.clear()


    /**
     * The parent must not be null, because the !! on the inflated view throws if it is.
     */
    class NotifViewHolder(parent: ViewGroup?)
        : RecyclerView.ViewHolder(parent?.inflate(R.layout.item_notification)!!) {

        private val picture = itemView.findViewById<ImageView>(R.id.iv_picture)
        private val message = itemView.findViewById<CustomTextView>(R.id.tv_message)
        private val date = itemView.findViewById<CustomTextView>(R.id.tv_date)

        private val icNotif = itemView.findViewById<ImageView>(R.id.ic_notif)
        private val baseLayout = itemView.findViewById<RelativeLayout>(R.id.base_layout)

        private val root = itemView.findViewById<FrameLayout>(R.id.root)

        fun bind(item: Notification, context: Context) {

            // Rows are recycled, so both branches set a colour; otherwise a read row could keep an
            // old unread background.
            root.setBackgroundColor(if (item.is_view)ContextCompat.getColor(context, R.color.yiim_background)
            else ContextCompat.getColor(context, R.color.unread_notif))

            // The branches are tried in order, so an anonymous flag wins over the kind. For
            // example, kind "GIVE" with is_anonymous true takes the first branch and shows the
            // anonymous icon, or the sender's thumbnail once revealed.
            when {
                item.kind == "NEW_MESSAGE_ANONYMOUS" || item.kind == "MESSAGE_ANONYMOUS" || item.is_anonymous ->{
                    if (item.message?.is_reveal == true) picture.loadImgCircle(item.created_by?.thumbnail, R.drawable.default_user)
                    else picture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_anonymous)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
                }
                item.kind == "SUPER_FOLLOW" || item.kind == "GIVE" -> picture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.picture_superfollow)
                        ?: throw KauException("Drawable with id ${R.drawable.picture_superfollow} not found"))
                item.kind == "FREE_COIN" -> picture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.picture_free_coins)
                        ?: throw KauException("Drawable with id ${R.drawable.picture_free_coins} not found"))
                // Any kind containing "REPORT", such as "REPORT_USER", gets the warning picture;
                // the null check comes first, so the !! cannot throw.
                item.kind != null && item.kind!!.contains("REPORT") -> picture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.picture_warning)
                        ?: throw KauException("Drawable with id ${R.drawable.picture_warning} not found"))
                else -> picture.loadImgCircle(item.created_by?.thumbnail, R.drawable.default_user)
            }

            message.setText(item.getFormattedText(context))

            date.setText(DateUtils.formatDateFull(item.created_at))
            // The date colour also follows read state: grey for read, dark blue for unread.
            date.setTextColor(if (item.is_view) ContextCompat.getColor(context, R.color.md_grey_500) else ContextCompat.getColor(context, R.color.yiim_dark_blue))


            // Web messages take precedence and pick the icon by source, with unknown sources
            // getting the ask icon; a revealed message comes next, then the kind table. When none
            // of these applies, the icon is not set here.
            when {
                item.message?.is_web == true -> {
                    val icon = when (item.message!!.source) {
                        "snap" -> R.drawable.ic_notif_snap
                        "insta" -> R.drawable.ic_notif_insta
                        else -> R.drawable.ic_notif_ask
                    }
                    icNotif.setImageDrawable(ContextCompat.getDrawable(context, icon)
                            ?: throw KauException("Drawable with id $icon not found"))
                }
                item.message?.is_reveal == true -> icNotif.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notif_reveal)
                        ?: throw KauException("Drawable with id ${R.drawable.ic_notif_reveal} not found"))
                item.kind != null -> {
                    val icon = getNotifIcon(item.kind!!)
                    icNotif.setImageDrawable(ContextCompat.getDrawable(context, icon)
                            ?: throw KauException("Drawable with id $icon not found"))
                }
            }


            // ON CLICK ITEM
            itemView.setOnClickListener {
               // A tap goes to onClick, which acts only on the kinds it handles.
               onClick(item, itemView)
            }

            // Returning true consumes the long press, so lifting the finger does not also run the
            // click listener set above.
            itemView.setOnLongClickListener{
                onLongClick(item, itemView)
                true
            }

            // The reveal offer applies only to anonymous messages that are not from the web, not
            // yet revealed, and not of kind COMMENT; every other picture tap goes to the profile
            // branch.
            picture.setOnClickListener {

                // ACCEPT REVEAL
                if (item.message?.is_anonymous == true &&
                        item.message?.is_web != true &&
                        item.message?.is_reveal != true &&
                        item.kind != "COMMENT"){

                    // Session.user must be set when the picture is tapped, because the !! throws
                    // otherwise. With reveal_count 3, the dialog shows "3" in the coins_remaining
                    // text; with 0, the premium dialog is shown instead.
                    if (Session.user!!.reveal_count > 0) {
                        CustomDialog().show(context, context.getString(R.string.REVEAL_THIS_PERSON),
                                String.format(context.getString(R.string.coins_remaining), Session.user!!.reveal_count.toString()),
                                R.string.LOGOUT_NO, R.string.LOGOUT_YES,
                                R.color.md_grey_400, R.color.yiim_blue,
                                object : CustomDialog.ButtonListener {
                                    override fun onClickRightBtn() {
                                        // Nothing is sent when the message has no id.
                                        item.message?._id?.let {
                                            Answers.getInstance().logCustom(CustomEvent("[REVEAL] Reveal anonymous user")
                                                    .putCustomAttribute("Type", "NotifVC"))

                                            // On success, RefreshNotif(true) asks listeners to
                                            // reload and the session user is updated; a failure is
                                            // ignored without any message.
                                            ServiceGenerator.revealMessage(ServiceGenerator.header, it,
                                                    object : ServiceGenerator.Companion.RetrofitCallBack<FeedMessage> {
                                                        override fun failed() {}
                                                        override fun succeed(result: FeedMessage) {
                                                            RxBus.publish(RefreshNotif(true))
                                                            Session.userUpdate()
                                                        }
                                                    })
                                        }
                                    }
                                    override fun onClickLeftBtn() {}
                                })
                    }
                    else DialogHelper.showPremiumDialog(context, true, object : DialogHelper.Companion.PremiumListener{
                        // The chosen pack is only published as a Billing event, and the purchase
                        // is handled wherever that event is observed.
                        override fun onProceed(pack: Int) {
                            RxBus.publish(Billing(pack))
                        }
                    })

                } else {

                    //OPEN PROFIL
                    item.created_by?.let { user ->
                        if (!((item.is_anonymous) && item.message?.is_reveal != true) && item.kind != "GIVE") {
                            ActivityUtils.openUserActivity(context, user)
                        } else {
                            onClick(item, itemView)
                        }
                    } ?: run { onClick(item, itemView) }
                }
            }
        }


        // Several kinds share one icon, and unknown kinds fall back to the comment icon. bind
        // calls this only with a non-null kind.
        private fun getNotifIcon(kind: String): Int = when(kind){
            "MESSAGE" -> R.drawable.ic_notif_ask
            "ANSWER", "COMMENT", "COMMENT_POST", "TAGGED" -> R.drawable.ic_notif_comment
            "SCREENSHOT", "PRIVATE_SCREENSHOT", "CHANGE_PHOTO"  -> R.drawable.ic_notif_photo
            "GIVE" -> R.drawable.ic_notif_diamond
            "FOLLOW" -> R.drawable.ic_notif_follow
            "SUPER_FOLLOW", "CONTACT_JOINED" -> R.drawable.ic_notif_joined
            "NEW_MESSAGE_ANONYMOUS", "MESSAGE_ANONYMOUS" -> R.drawable.ic_notif_ask
            "NEW_STREAK" -> R.drawable.ic_notif_streaks
            "WIZZ" -> R.drawable.ic_notif_wizz
            "REPORT_POST", "REPORT_COMMENT", "REPORT_MESSAGE", "REPORT_USER" -> R.drawable.ic_notif_report
            else -> R.drawable.ic_notif_comment
        }



        // Does nothing when the kind is null or unknown, or when the post, message or sender it
        // needs is missing. TAGGED prefers the post over the message.
        fun onClick(item: Notification, itemView: View){

            item.kind?.also {
                when(it){
                    "TAGGED" -> {
                        // openBucketActivity casts the row's context to Activity, which throws if
                        // that context is not an Activity.
                        if (item.post != null) ActivityUtils.openBucketActivity(itemView.context as Activity, item.post!!)
                        else if (item.message != null) ActivityUtils.openDiscussionActivity(itemView.context, item.message!!)
                    }
                    "COMMENT_POST" -> item.post?.let { post -> ActivityUtils.openBucketActivity(itemView.context as Activity, post) }
                    "COMMENT", "ANSWER" -> item.message?.let { message -> ActivityUtils.openDiscussionActivity(itemView.context, message) }
                    "MESSAGE", "MESSAGE_ANONYMOUS", "NEW_MESSAGE_ANONYMOUS" -> item.message?.let { ActivityUtils.openComposeAnswerActivity(itemView.context, item) }
                    "CONTACT_JOINED", "WIZZ", "FOLLOW" -> item.created_by?.let { user -> ActivityUtils.openUserActivity(itemView.context, user) }
                    else -> {  }
                }
            }
        }



        private fun onLongClick(item: Notification, itemView: View){

            // Message notifications never get a toggle state, so notifIsEnable stays null for
            // them.
            val isMessageNotif = item.kind != null && (item.kind == "MESSAGE_ANONYMOUS" || item.kind == "NEW_MESSAGE_ANONYMOUS" || item.kind == "MESSAGE")
            val isBlocked = item.created_by?.is_blocked ?: false

            var notifIsEnable: Boolean? = null
            if (!isMessageNotif) {
                // A true on either the post or the message wins over a false, because both true
                // checks come first. For example, post false and message true gives true. With
                // neither a post nor a message, the value stays null.
                when {
                    item.post?.notif_enabled == true -> notifIsEnable = true
                    item.message?.notif_enabled == true -> notifIsEnable = true
                    item.post?.notif_enabled == false -> notifIsEnable = false
                    item.message?.notif_enabled == false -> notifIsEnable = false
                }
            }


            BottomSheet.showNotifBottomSheet(itemView.context, isMessageNotif, isBlocked, notifIsEnable, object: BottomSheet.Companion.OnClickListener {

                override fun onNotif() {
                    // The post is used when there is one, otherwise the message; the same test
                    // sets the isPost flag sent with the request.
                    val _id = if (item.post != null) item.post?._id else item.message?._id

                    if (_id != null){
                        ServiceGenerator.enableNotifs(ServiceGenerator.header, _id, item.post != null, object: ServiceGenerator.Companion.RetrofitCallBack<Boolean>{
                            override fun succeed(result: Boolean) {

                                // The local flag flips only after the server confirms. When post
                                // is null, message is non-null here, because _id came from it.
                                item.post?.let { it.notif_enabled = !it.notif_enabled } ?:
                                run { item.message!!.notif_enabled = !item.message!!.notif_enabled }
                            }
                            override fun failed() {}
                        })
                    }
                }

                // isBlocked is the state before the action, so true means the user is being
                // unblocked. The toast and the local flag change before the request, whose outcome
                // is not observed. Nothing happens without a message id.
                override fun onBlock(isBlocked: Boolean) {
                    val _id = item.message?._id

                    if (_id != null) {
                        Toast.makeText(itemView.context, itemView.context.getString(if (isBlocked) R.string.USER_UNBLOCKED else R.string.USER_BLOCKED), Toast.LENGTH_LONG).show()
                        item.created_by?.is_blocked = !isBlocked
                        ServiceGenerator.blockNotif(ServiceGenerator.header, _id, isBlocked)
                    }
                }

                override fun onReport(kind: String) {

                    // The toast is shown even when the notification has no id and nothing is sent.
                    Toast.makeText(itemView.context, itemView.context.getString(R.string.USER_REPORTED), Toast.LENGTH_LONG).show()

                    val _id = item._id

                    if (_id != null) {
                        ServiceGenerator.reportNotif(ServiceGenerator.header, _id, kind, null)
                    }
                }

                override fun onDelete() {

                    val _id = item._id

                    if (_id != null) {

                        // Both outcomes publish RefreshNotif, and the third argument tells
                        // listeners whether the delete succeeded.
                        ServiceGenerator.deleteNotification(ServiceGenerator.header, _id, object : ServiceGenerator.Companion.RetrofitCallBack<Any> {

                            override fun failed() {
                                RxBus.publish(RefreshNotif(true, false, false))
                            }

                            override fun succeed(result: Any) {
                                RxBus.publish(RefreshNotif(true, false, true))
                            }
                        })
                    }
                }
            })
        }

    }

}

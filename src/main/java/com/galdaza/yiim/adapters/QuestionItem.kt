/*
 * Renders one question-and-answer feed entry in a FastAdapter list and routes taps on it to
 * caller-supplied callbacks or to network requests. A Config built from the constructor lambda
 * carries the FeedMessage and the callbacks. bindView reads it to fill the ViewHolder's views,
 * working out privacy, anonymity, comment count and reaction buttons for the signed-in Session
 * user, and unbindView puts those views back to a base state for reuse. bindClickEvents registers
 * one hook on the adapter that finds the tapped item's Config. For the more button, that hook
 * opens a bottom sheet whose actions end in notif, report, delete or block requests through
 * ServiceGenerator.
 */
package com.galdaza.yiim.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.galdaza.yiim.R
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.bindView
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.extensions.scaleXY
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session

/**
 * List item built on YiimIItem with the item_question layout and R.id.question_id as its type. The
 * constructor lambda runs with Config as its receiver, so callers set feedMessage and the
 * callbacks inside it, and an omitted lambda leaves all of them null.
 */
class QuestionItem(
        private val builder: Config.() -> Unit = {}) : YiimIItem<QuestionItem, QuestionItem.ViewHolder>(
        layoutRes = R.layout.item_question,
        viewHolder = { v -> ViewHolder(v) },
        type = R.id.question_id) {

    // Built once at construction by applying the lambda to a fresh Config. It stays mutable
    // because bindView writes position into it, and the bind and click code change fields of its
    // feedMessage.
    val config = Config().apply(builder)

    // Per-item settings: the message to show and the callbacks fired by taps. Every callback is
    // nullable and invoked with ?., so a tap whose callback is unset does nothing.
    class Config {
        // Overwritten with holder.adapterPosition on every bind, so it follows the last bound
        // position rather than a value set by the caller.
        var position: Int? = null
        var feedMessage: FeedMessage? = null
        // Receives the tapped reaction's name. bindView's listeners call it at most once per bind,
        // on the first reaction tap and only when the user had not reacted yet.
        var reactionClick: ((String) -> Unit)? = null
        // Gets the message and an adapter position. bindClickEvents calls it from the reveal view.
        // It also calls it from the question picture of an anonymous, unrevealed, non-web message
        // tapped by that message's recipient.
        var revealClick: ((FeedMessage, Int) -> Unit)? = null
        var itemClick: ((FeedMessage) -> Unit)? = null
        var questionUserClick: ((FeedMessage) -> Unit)? = null
        var answerUserClick: ((FeedMessage) -> Unit)? = null
    }

    // Holds the row's views, each resolved from the item view by id through the bindView delegate.
    // The reaction area has five numbered buttons with five matching count labels, and bindView
    // fills at most that many.
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val question_picture: ImageView by bindView(R.id.question_picture)
        val question_user: TextView by bindView(R.id.question_user)
        val question: TextView by bindView(R.id.question)
        val answer_picture: ImageView by bindView(R.id.answer_picture)
        val answer_user: TextView by bindView(R.id.answer_user)
        val answer: TextView by bindView(R.id.answer)
        val answer_date: TextView by bindView(R.id.answer_date)
        val answer_total: TextView by bindView(R.id.answer_total)
        val base_layout: RelativeLayout by bindView(R.id.base_layout)
        val btn_more: ImageView by bindView(R.id.btn_more)
        val ic_comment: ImageView by bindView(R.id.ic_comment)
        /**
         * message_container and private_message swap visibility. bindView hides the first and
         * shows the second when the viewer may not read a private message, and unbindView swaps
         * them back.
         */
        val message_container: RelativeLayout by bindView(R.id.message_container)
        val private_message: ConstraintLayout by bindView(R.id.private_message)
        val self_lock: ImageView by bindView(R.id.self_lock)
        val tv_self_private: TextView by bindView(R.id.tv_self_private)
        val reveal: LinearLayout by bindView(R.id.reveal)
        val tv_private: TextView by bindView(R.id.tv_private)

        /** Reaction Views **/
        val item_reaction_counters: View by bindView(R.id.reaction_counter)
        val item_reaction_buttons: View by bindView(R.id.item_reaction_buttons)
        val msg: View by bindView(R.id.msg)

        val reaction_button1: CustomTextView by bindView(R.id.reaction_button1)
        val reaction_button2: CustomTextView by bindView(R.id.reaction_button2)
        val reaction_button3: CustomTextView by bindView(R.id.reaction_button3)
        val reaction_button4: CustomTextView by bindView(R.id.reaction_button4)
        val reaction_button5: CustomTextView by bindView(R.id.reaction_button5)

        val reaction_button_count1: TextView by bindView(R.id.reaction_button_count1)
        val reaction_button_count2: TextView by bindView(R.id.reaction_button_count2)
        val reaction_button_count3: TextView by bindView(R.id.reaction_button_count3)
        val reaction_button_count4: TextView by bindView(R.id.reaction_button_count4)
        val reaction_button_count5: TextView by bindView(R.id.reaction_button_count5)
        /** Reaction Views **/

        val rate_count: TextView by bindView(R.id.rate_count)

    }
    // Fills the holder from config.feedMessage; with no message, nothing beyond the superclass
    // bind happens. Several changes here go one way only (message_container is only ever hidden,
    // private_message only ever shown). The reset in unbindView is therefore what gives a reused
    // holder its default state.
    override fun bindView(holder: ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)
        with(holder.itemView) {
            // Stored before the null check, so position is updated even for an item without a
            // message.
            config.position = holder.adapterPosition
            config.feedMessage?.let {
                holder.question.text = it.text ?: ""
                holder.answer.text = it.answer ?: ""
                holder.reveal.visibility = View.GONE
                // Plain private messages are readable by the author, the recipient, or anyone in
                // the recipient's bestfriends list. This block needs is_only_bestfriends false and
                // the next one needs it true, so at most one of them runs.
                if (it.is_private && !it.is_only_bestfriends) {
                    val bestfriends_ids = it.created_for?.bestfriends?.map { it._id }
                    // The !! throws a NullPointerException when the recipient or its bestfriends
                    // list is null, so binding a plain private message needs both present.
                    val isForBestfriend = bestfriends_ids!!.contains(Session.userId)
                    when {
                        // Example: author A, recipient B whose bestfriends are [C]. Viewers A, B
                        // and C get the lock icon and the self-private label with its layout text,
                        // while viewer D gets the private placeholder instead of the content.
                        it.created_for?._id == Session.userId || it.created_by?._id == Session.userId || isForBestfriend -> {
                            holder.self_lock.visibility = View.VISIBLE
                            holder.tv_self_private.visibility = View.VISIBLE
                        }
                        else -> {
                            holder.message_container.visibility = View.GONE
                            holder.private_message.visibility = View.VISIBLE
                        }
                    }
                }
                // Best-friends-only messages: the author and the recipient see the content with
                // the QLF label. Other viewers see it only if they are in the recipient's
                // bestfriends; everyone else gets the placeholder, also labelled QLF.
                if (it.is_only_bestfriends) {
                    // only resolved when neither author nor recipient is the current user
                    val isForBestfriend by lazy { it.created_for?.bestfriends?.map { it._id }!!.contains(Session.userId) }
                    when {
                        it.created_for?._id == Session.userId || it.created_by?._id == Session.userId -> {
                            holder.self_lock.visibility = View.VISIBLE
                            holder.tv_self_private.visibility = View.VISIBLE
                            holder.tv_self_private.text = context.getText(R.string.QLF)
                        }
                        // Reaching this branch forces the lazy value, so only here does a null
                        // recipient or bestfriends list throw through the !!.
                        !isForBestfriend -> {
                            holder.message_container.visibility = View.GONE
                            holder.private_message.visibility = View.VISIBLE
                            holder.tv_private.text = context.getText(R.string.QLF)
                        }
                        else -> {
                            holder.self_lock.visibility = View.VISIBLE
                            holder.tv_self_private.visibility = View.VISIBLE
                            holder.tv_self_private.text = context.getText(R.string.QLF)
                        }
                    }
                }
                // With no recipient, the answer name and picture stay as unbindView cleared them.
                it.created_for?.let { user ->
                    holder.answer_user.text = user.fullname ?: ""
                    holder.answer_picture.loadImgCircle(user.thumbnail, R.drawable.default_user)
                }
                // The author is hidden when missing, or when anonymous unless the message is
                // revealed and the viewer is its recipient. Example: is_anonymous true, is_reveal
                // true, viewer not the recipient makes this true, so a revealed author still shows
                // as anonymous to third parties.
                if (it.created_by == null || (it.is_anonymous && (!it.is_reveal || it.created_for?._id != Session.userId))) {
                    holder.question_user.text = context.getString(R.string.ANONYMOUS)
                    holder.question_picture.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_anonymous)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
                    when {
                        it.is_web -> {
                        }
                        it.created_for?._id == Session.userId -> {
                        }
                        else -> {
                        }
                    }
                } else {
                    // Reached through the else branch, so created_by was non-null when the
                    // condition above checked it.
                    holder.question_user.text = it.created_by!!.fullname ?: ""
                    holder.question_picture.loadImgCircle(it.created_by!!.thumbnail, R.drawable.default_user)
                    if (it.is_reveal) {
                    } else {
                    }
                }
                holder.answer_date.text = it.dateShort
                holder.answer_total.text = it.comments_count.toString()
                // Any positive count gets the pink text and icon, zero gets the grey ones. Both
                // branches set the color and the icon, so a reused holder never keeps the other
                // state.
                if (it.comments_count > 0) {
                    holder.answer_total.setTextColor(ContextCompat.getColor(context, R.color.yiim_pink))
                    holder.ic_comment.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_message_pink)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_message_pink} not found"))
                } else {
                    holder.answer_total.setTextColor(ContextCompat.getColor(context, R.color.yiim_grey_dark))
                    holder.ic_comment.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_message)
                            ?: throw KauException("Drawable with id ${R.drawable.ic_message} not found"))
                }


                // Reaction messages swap the comment area for up to five reaction buttons and a
                // total. Any other type hides the reaction views and shows the message and the
                // comment count.
                if (it.type == "reactions") {
                    // Accumulates the sum of all reaction counts during the loop. The click
                    // listeners capture this same variable and add one to it.
                    var rateCount = 0
                    holder.item_reaction_counters.visibility = View.VISIBLE
                    holder.item_reaction_buttons.visibility = View.VISIBLE
                    holder.msg.visibility = View.INVISIBLE
                    holder.ic_comment.visibility = View.INVISIBLE
                    holder.answer_total.visibility = View.INVISIBLE
                    // Counts down once per reaction and selects the button, so reactions fill the
                    // buttons from the highest number down. Example: three reactions [a, b, c] go
                    // to button3, button2 and button1. With seven, the first two match no branch
                    // and get no button, but their counts still reach the total.
                    var reaction_size = it.reactions.size
                    // Starts true when reaction_by_user is set, so counts show from the start and
                    // the button whose name matches it is highlighted. All the listeners share
                    // this variable, so one tap disables the others until the next bind.
                    var showResult = false
                    var selected: String? = ""
                    it.reaction_by_user?.let { reaction ->
                        selected = reaction.name
                        showResult = true
                    }
                    for(i in it.reactions) {
                        when(reaction_size) {
                            1 -> {
                                holder.reaction_button1.visibility = View.VISIBLE
                                holder.reaction_button1.text = i.name
                                // Acts only while no result is shown. It reports the name, then
                                // highlights the button and raises this reaction's count and the
                                // total locally, without waiting on the callback. Example: counts
                                // a=2 and b=3 show a total of 5; tapping b shows 4 beside it and a
                                // total of 6.
                                holder.reaction_button1.setOnClickListener {
                                    if (!showResult) {
                                        config.reactionClick?.invoke(i.name)
                                        holder.reaction_button1.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                        // Changes the reaction object inside the message itself,
                                        // so the raised count carries into later binds of the same
                                        // item.
                                        i.count = i.count + 1
                                        showResult = true
                                        holder.reaction_button_count1.visibility = View.VISIBLE
                                        holder.reaction_button_count1.text = i.count.toString()
                                        rateCount += 1
                                        holder.rate_count.text = rateCount.toString()
                                    }
                                }
                                // Uses showResult as it stands at bind time: counts appear up
                                // front only when the user had already reacted.
                                if (showResult) {
                                    holder.reaction_button_count1.visibility = View.VISIBLE
                                    holder.reaction_button_count1.text = i.count.toString()
                                }
                                if(selected == i.name) {
                                    holder.reaction_button1.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                }
                            }
                            // Cases 2 to 5 repeat case 1 for their own button and count label;
                            // only that pair of views differs.
                            2 -> {
                                holder.reaction_button2.visibility = View.VISIBLE
                                holder.reaction_button2.text = i.name
                                holder.reaction_button2.setOnClickListener {
                                    if (!showResult) {
                                        config.reactionClick?.invoke(i.name)
                                        holder.reaction_button2.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                        i.count = i.count + 1
                                        showResult = true
                                        holder.reaction_button_count2.visibility = View.VISIBLE
                                        holder.reaction_button_count2.text = i.count.toString()
                                        rateCount += 1
                                        holder.rate_count.text = rateCount.toString()
                                    }
                                }
                                if (showResult) {
                                    holder.reaction_button_count2.visibility = View.VISIBLE
                                    holder.reaction_button_count2.text = i.count.toString()
                                }
                                if(selected == i.name) {
                                    holder.reaction_button2.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                }
                            }
                            3 -> {
                                holder.reaction_button3.visibility = View.VISIBLE
                                holder.reaction_button3.text = i.name
                                holder.reaction_button3.setOnClickListener {
                                    if (!showResult) {
                                        config.reactionClick?.invoke(i.name)
                                        holder.reaction_button3.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                        i.count = i.count + 1
                                        showResult = true
                                        holder.reaction_button_count3.visibility = View.VISIBLE
                                        holder.reaction_button_count3.text = i.count.toString()
                                        rateCount += 1
                                        holder.rate_count.text = rateCount.toString()
                                    }
                                }
                                if (showResult) {
                                    holder.reaction_button_count3.visibility = View.VISIBLE
                                    holder.reaction_button_count3.text = i.count.toString()
                                }
                                if(selected == i.name) {
                                    holder.reaction_button3.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                }
                            }
                            4 -> {
                                holder.reaction_button4.visibility = View.VISIBLE
                                holder.reaction_button4.text = i.name
                                holder.reaction_button4.setOnClickListener {
                                    if (!showResult) {
                                        config.reactionClick?.invoke(i.name)
                                        holder.reaction_button4.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                        i.count = i.count + 1
                                        showResult = true
                                        holder.reaction_button_count4.visibility = View.VISIBLE
                                        holder.reaction_button_count4.text = i.count.toString()
                                        rateCount += 1
                                        holder.rate_count.text = rateCount.toString()
                                    }
                                }
                                if (showResult) {
                                    holder.reaction_button_count4.visibility = View.VISIBLE
                                    holder.reaction_button_count4.text = i.count.toString()
                                }
                                if(selected == i.name) {
                                    holder.reaction_button4.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                }
                            }
                            5 -> {
                                holder.reaction_button5.visibility = View.VISIBLE
                                holder.reaction_button5.text = i.name
                                holder.reaction_button5.setOnClickListener {
                                    if (!showResult) {
                                        config.reactionClick?.invoke(i.name)
                                        holder.reaction_button5.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                        i.count = i.count + 1
                                        showResult = true
                                        holder.reaction_button_count5.visibility = View.VISIBLE
                                        holder.reaction_button_count5.text = i.count.toString()
                                        rateCount += 1
                                        holder.rate_count.text = rateCount.toString()
                                    }
                                }
                                if (showResult) {
                                    holder.reaction_button_count5.visibility = View.VISIBLE
                                    holder.reaction_button_count5.text = i.count.toString()
                                }
                                if(selected == i.name) {
                                    holder.reaction_button5.setBackgroundResource(R.drawable.button_background_reaction_select_blue_gradient)
                                }
                            }
                        }
                        // Decremented after the branch, so the next reaction goes to the next
                        // lower button.
                        reaction_size -= 1
                        // Added after the listener was set. The listener reads rateCount only when
                        // tapped, by which time it holds the full sum.
                        rateCount += i.count
                    }
                    // Written once after the loop, so the label shows the sum of all counts; with
                    // an empty reactions list it shows 0.
                    holder.rate_count.text = rateCount.toString()
                } else {
                    holder.item_reaction_counters.visibility = View.INVISIBLE
                    holder.item_reaction_buttons.visibility = View.INVISIBLE
                    holder.msg.visibility = View.VISIBLE
                    holder.ic_comment.visibility = View.VISIBLE
                    holder.answer_total.visibility = View.VISIBLE
                }
            }
        }
    }

    // Returns every view that bindView may change to a base state, so a recycled holder does not
    // carry another message's privacy, author, comment or reaction state into its next bind.
    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)

        with(holder.itemView) {
            holder.question.text = null
            holder.question_user.text = null
            holder.answer.text = null
            holder.answer_date.text = null
            holder.answer_total.text = null
            holder.answer_user.text = null
            holder.question_picture.setImageDrawable(null)
            holder.answer_picture.setImageDrawable(null)
            holder.tv_self_private.visibility = View.GONE
            holder.tv_self_private.text = null
            // Restores the placeholder text because the best-friends-only branch of bindView
            // overwrites it with QLF.
            holder.tv_private.text = "Private"
            holder.self_lock.visibility = View.GONE
            holder.message_container.visibility = View.VISIBLE
            holder.private_message.visibility = View.GONE
            holder.reveal.visibility = View.GONE

            // Reaction containers go to GONE here, while bindView switches them between VISIBLE
            // and INVISIBLE, so each bind decides them again.
            holder.item_reaction_counters.visibility = View.GONE
            holder.item_reaction_buttons.visibility = View.GONE
            holder.msg.visibility = View.GONE
            holder.reaction_button1.text = null
            holder.reaction_button2.text = null
            holder.reaction_button3.text = null
            holder.reaction_button4.text = null
            holder.reaction_button5.text = null
            holder.reaction_button_count1.text = null
            holder.reaction_button_count2.text = null
            holder.reaction_button_count3.text = null
            holder.reaction_button_count4.text = null
            holder.reaction_button_count5.text = null
            holder.rate_count.text = null
            // Setting the background to null removes the selected gradient from a previously
            // highlighted button. bindView then shows only the buttons the next message uses.
            listOf(holder.reaction_button1, holder.reaction_button2, holder.reaction_button3, holder.reaction_button4,
                    holder.reaction_button5).forEach { it.visibility = View.GONE; it.background = null }
            listOf(holder.reaction_button_count1, holder.reaction_button_count2, holder.reaction_button_count3,
                    holder.reaction_button_count4, holder.reaction_button_count5).forEach { it.visibility = View.GONE }
        }
    }


    companion object {
        /**
         * The hook is attached to the adapter rather than to one item. On each tap it reads the
         * tapped item's own Config, so a single registration serves every QuestionItem in the
         * list.
         */
        fun bindClickEvents(fastAdapter: FastAdapter<IItem<*, *>>) {

            fastAdapter.withEventHook(object : ClickEventHook<IItem<*, *>>() {
                // Lists the five tappable views of a QuestionItem holder. Other holder types
                // return null, so rows of other item types get no listener from this hook.
                override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? {
                    return if (viewHolder is ViewHolder) {
                        arrayOf(viewHolder.base_layout, viewHolder.question_picture,
                                viewHolder.answer_picture, viewHolder.btn_more,
                                viewHolder.reveal).asList()
                    } else {
                        null
                    }
                }

                // Dispatches on the tapped view's id. The position passed on to revealClick is the
                // one the adapter supplies for this click, not config.position.
                override fun onClick(v: View, position: Int, adapter: FastAdapter<IItem<*, *>>, item: IItem<*, *>) {
                    if (item !is QuestionItem) return

                    val config = item.config
                    config.feedMessage?.also { feedMessage ->
                        when (v.id) {
                            R.id.btn_more -> {
                                // isMe covers the author or the recipient. isListed also admits
                                // public messages and, for best-friends-only ones, the recipient's
                                // bestfriends; a third party there throws if the recipient or its
                                // bestfriends list is null. A plain private message counts as
                                // listed only for the author and the recipient, even when the
                                // viewer is a bestfriend.
                                val isMe = feedMessage.created_by?._id == Session.userId || feedMessage.created_for?._id == Session.userId
                                val isListed = !feedMessage.is_private || (feedMessage.created_by?._id == Session.userId ||
                                        feedMessage.created_for?._id == Session.userId || ((feedMessage.is_only_bestfriends &&
                                                feedMessage.created_for!!.bestfriends?.map { it._id }?.contains(Session.userId)
                                                ?: throw NullPointerException())))
                                // When the message is not listed, the notification state goes to
                                // the sheet as null instead of the flag.
                                BottomSheet.showFeedBottomSheet(v.context, isMe, isNotifEnabled = if (isListed) feedMessage.notif_enabled else null, isBlocked = feedMessage.created_by?.is_blocked, listener = object : BottomSheet.Companion.OnClickListener {
                                    override fun onNotif() {
                                        notif(feedMessage)
                                    }

                                    override fun onReport(kind: String) {
                                        report(feedMessage, v.context, kind)
                                    }

                                    override fun onDelete() {
                                        delete(feedMessage, v.context)
                                    }

                                    // blocked is handled as the state before the toggle: true
                                    // shows the unblocked toast and stores is_blocked false, and
                                    // false does the reverse. The message is read again from
                                    // config.feedMessage, and nothing happens when the author or
                                    // its id is null.
                                    override fun onBlock(blocked: Boolean) {
                                        config.feedMessage?.let { feedMessage ->
                                            feedMessage.created_by?.let {
                                                it._id?.let { user_id ->
                                                    Toast.makeText(v.context, v.context.getString(if (blocked) R.string.USER_UNBLOCKED else R.string.USER_BLOCKED), Toast.LENGTH_LONG).show()

                                                    config.feedMessage?.created_by?.is_blocked = !blocked

                                                    // For an anonymous message the request goes by
                                                    // message id through blockNotif, and user_id is not
                                                    // sent; otherwise blockUser gets the author's id.
                                                    if (feedMessage.is_anonymous) {
                                                        feedMessage._id?.let { m_id ->
                                                            ServiceGenerator.blockNotif(ServiceGenerator.header, m_id, blocked)
                                                        }
                                                    } else {
                                                        ServiceGenerator.blockUser(ServiceGenerator.header, blocked, user_id, null)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                })
                            }
                            // The anonymous check comes first, so an anonymous, unrevealed,
                            // non-web message does not open the author's profile. Example: for
                            // such a message, the recipient gets revealClick and anyone else gets
                            // itemClick.
                            R.id.question_picture -> {
                                when {
                                    feedMessage.is_anonymous && !feedMessage.is_reveal && !feedMessage.is_web -> {
                                        if (feedMessage.created_for?._id == Session.userId) {
                                            config.revealClick?.invoke(feedMessage, position)
                                        } else {
                                            config.itemClick?.invoke(feedMessage)
                                        }
                                    }
                                    feedMessage.created_by == null -> config.itemClick?.invoke(feedMessage)
                                    else -> config.questionUserClick?.invoke(feedMessage)
                                }
                            }
                            R.id.answer_picture -> {
                                config.answerUserClick?.invoke(feedMessage)
                            }
                            // Only an unrevealed message responds. A press runs two 50 ms
                            // animation steps, to 0.95 and back to 1, and revealClick runs only
                            // after the second step ends, about 100 ms after the tap.
                            R.id.reveal -> {
                                if (!feedMessage.is_reveal) {
                                    v.animate().scaleXY(0.95f).setDuration(50).withEndAction {
                                        v.animate().scaleXY(1f).setDuration(50).withEndAction {
                                            config.revealClick?.invoke(feedMessage, position)
                                        }
                                    }
                                }
                            }
                            else -> {
                                // base_layout, the one listed view without its own case, lands
                                // here and opens the item.
                                config.itemClick?.invoke(feedMessage)
                            }
                        }
                    }
                }
            })
        }

        /**
         * Sends enableNotifs for the message id with false as its flag and flips the local
         * notif_enabled only on success, so a failed request leaves the stored flag unchanged. A
         * message without an id sends nothing.
         */
        internal fun notif(feedMessage: FeedMessage) {
            feedMessage._id?.let {
                ServiceGenerator.enableNotifs(ServiceGenerator.header, it, false, object : ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
                                override fun succeed(success: Boolean?) {
                                    feedMessage.notif_enabled = !feedMessage.notif_enabled
                                }
                                override fun failed() {
                                }
                            })
            }
        }

        /**
         * The confirmation toast shows before the request and whatever its outcome, and with a
         * null callback the result is ignored. A message without an id still shows the toast but
         * sends nothing.
         */
        internal fun report(feedMessage: FeedMessage, context: Context, kind: String) {
            Toast.makeText(context, context.getString(R.string.MSG_REPORTED), Toast.LENGTH_SHORT).show()
            feedMessage._id?.let {
                ServiceGenerator.reportMessage(ServiceGenerator.header, it, kind, null)
            }
        }

        /**
         * Removes the message in the app through an RxBus DeleteMessage event without waiting for
         * the server, since deleteMessage gets a null callback. A null id gives the error toast
         * instead.
         */
        internal fun delete(feedMessage: FeedMessage, context: Context) {
            feedMessage._id?.let {
                // Posting to the main looper runs the publish and the toast on the main thread,
                // whatever thread calls delete. They run after the current main-thread work, so
                // when delete runs on the main thread the deleteMessage call below is made first.
                Handler(Looper.getMainLooper()).post {
                    RxBus.publish(DeleteMessage(it))
                    Toast.makeText(context, context.getString(R.string.MESSAGES_DELETED), Toast.LENGTH_SHORT).show()
                }
                ServiceGenerator.deleteMessage(ServiceGenerator.header, it, null)
            } ?: Toast.makeText(context, context.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
        }
    }
}

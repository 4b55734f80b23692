/*
 * Shows one feed message, passed in as JSON under the FEED_MESSAGE intent extra, together with its
 * comments and an input for replying, optionally anonymously and with @mentions. onCreate parses
 * the message, then bindFeedMessage copies its id into messageId and fills the header; getComments
 * fetches the list and bindComments loads it into a CommentAdapter. Each edit of the input runs
 * checkTag, which finds the word under the cursor and calls search for @words; picking the
 * suggestion, or an RxBus UserTag event, adds to taggedUsers, which sendMessage prunes with
 * cleanTags before posting. The RxBus listeners exist only between onResume and onPause, and the
 * clickOnReply flag couples programmatic text edits to the next checkTag.
 */
package com.galdaza.yiim.activities

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.gson.Gson
import com.jakewharton.rxbinding2.widget.textChanges
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.CommentAdapter
import com.galdaza.yiim.model.Comment
import com.galdaza.yiim.model.CommentBody
import com.galdaza.yiim.model.DeleteMessage
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.model.User
import com.galdaza.yiim.model.UserTag
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.base.BaseActivity
import com.galdaza.yiim.utils.components.BottomSheet
import com.galdaza.yiim.utils.components.ChatTextView
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.FFHeader
import com.galdaza.yiim.utils.extensions.KauException
import com.galdaza.yiim.utils.extensions.loadImgCircle
import com.galdaza.yiim.utils.objects.ActivityUtils
import com.galdaza.yiim.utils.objects.KeyboardUtils
import com.galdaza.yiim.utils.objects.RxBus
import com.galdaza.yiim.utils.prefs.Session
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import timber.log.Timber

class AskActivity:
		BaseActivity(),
		OnRefreshListener
{
	// Whether the next comment is posted anonymously; changed only through switchAnonymous and
	// sent inside CommentBody by sendMessage.
	private var isAnonymous = false
	// Empty until bindFeedMessage copies feedMessage._id into it; getComments, sendMessage and the
	// CommentAdapter all use this id.
	private var messageId = ""
	internal var feedMessage: FeedMessage?= null
	private var deleteCommentDisposable: Disposable? = null
	// Set to true whenever a comment is deleted or sent, which changes comments_count on
	// feedMessage.
	internal var feedIsUpdated = false
	// True only while a pull-to-refresh started by onRefresh is in progress, so stopRefresh ends
	// the header animation just for that case.
	private var refreshing = false
	private var tagDisposable: Disposable? = null
	// Set by checkTag; when true, a search result that arrives afterwards hides the suggestion row
	// instead of showing it.
	internal var canceledTag = false
	// Set just before the input text is changed in code, so that the checkTag run triggered by
	// that change skips the search; checkTag always resets it to false.
	private var clickOnReply = false
	// Word under the cursor as found by the last checkTag; the tag click handler replaces it with
	// the chosen username.
	private var currentWord: String? = null
	// Mentions collected for the next comment; cleanTags rebuilds it so only users whose @username
	// is still in the text are sent.
	private var taggedUsers = ArrayList<UserTag>()
	// Last user returned by search and shown in the suggestion row.
	internal var currentTag: User? = null
	internal val activity = this

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_discussion)
		val baseLayout = findViewById<RelativeLayout>(R.id.base_layout)
		setUpStatusBar(baseLayout,R.color.yiim_background,true)

		findViewById<ImageView>(R.id.button_left)?.visibility = View.VISIBLE

		// When the extra is absent Gson yields null, and onCreate and bindFeedMessage then skip
		// all message-specific setup.
		feedMessage = Gson().fromJson(intent.getStringExtra("FEED_MESSAGE"), FeedMessage::class.java)
		if (feedMessage != null) {
			// if this is a reaction message
			if (feedMessage!!.type != null && feedMessage!!.type!!.contains("reactions")) {
				// hide the comment input and counters
				findViewById<View>(R.id.chat_bar).visibility = View.INVISIBLE
				findViewById<CustomTextView>(R.id.tv_total_msg).visibility = View.INVISIBLE
				findViewById<ImageView>(R.id.ic_comment).visibility = View.INVISIBLE
				findViewById<View>(R.id.msg).visibility = View.GONE
			}
			// Only the author sees and can toggle their own anonymity; every other viewer starts
			// non-anonymous with the hidden_state icon removed.
			if (feedMessage!!.created_by?._id == Session.userId) {
				switchAnonymous(feedMessage!!.is_anonymous)
				if (!feedMessage!!.is_anonymous) {
					findViewById<ImageView>(R.id.hidden_state).visibility = View.GONE
				} else {
					findViewById<ImageView>(R.id.hidden_state).visibility = View.VISIBLE
				}
			} else {
				switchAnonymous(false)
				findViewById<ImageView>(R.id.hidden_state).visibility = View.GONE
			}
		}
		findViewById<CustomTextView>(R.id.tv_title).text = getString(R.string.COMMENTS_TITLE)

		// The input is wired before bindFeedMessage runs; textChanges emits the current, empty
		// text right away, so checkTag runs once and hides the send button and the tag row.
		setUpRecyclerView()
		setUpChatInput()
		setUpListeners()

		bindFeedMessage()
	}

	// Passing false keeps the progress bar hidden, since the refresh header already shows
	// activity; refreshing lets bindComments or the failure path finish the header.
	override fun onRefresh(refreshLayout: RefreshLayout) {
		refreshing = true
		getComments(false)
	}

	// Any RxBus listener for FeedMessage receives this instance with the comment count and
	// notification flag as changed here.
	override fun onBackPressed() {
		// publish the current message back on the bus
		if (feedMessage != null) {
			RxBus.publish(feedMessage!!)
		}
		super.onBackPressed()
	}

	// Both subscriptions are made on every resume and disposed in onPause, so events are handled
	// only while the screen is in the foreground and listeners do not pile up.
	override fun onResume() {
		super.onResume()

		// if user delete a comment
		deleteCommentDisposable = RxBus.listen(Comment::class.java).subscribe(
				object : Consumer<Comment> {
					@Throws(Exception::class)
					override fun accept(comment: Comment) {
						val adapter = findViewById<RecyclerView>(R.id.recycler_view).adapter as CommentAdapter
						adapter.deleteItem(comment)
						adapter.notifyDataSetChanged()

						feedMessage?.let {
							// The local count is adjusted without refetching; the removed item was
							// already taken out of the adapter above.
							it.comments_count = it.comments_count - 1
							runOnUiThread {
								findViewById<CustomTextView>(R.id.tv_total_msg).text = it.comments_count.toString()
							}
						}
						feedIsUpdated = true
					}
				}
		)

		// if user tag someone
		tagDisposable = RxBus.listen(UserTag::class.java).subscribe(
				object : Consumer<UserTag> {
					@Throws(Exception::class)
					override fun accept(t: UserTag) {
						// The user is added before the text changes; if the @username is later
						// deleted from the input, cleanTags drops it when sending.
						taggedUsers.add(t)

						val str = findViewById<EditText>(R.id.message_input).text.toString()
						// Keeps the checkTag triggered by the following setText from searching for
						// the name just inserted.
						clickOnReply = true
						// A space is added only when the text is non-empty and does not already
						// end with one: "hi" becomes "hi @bob", while "" and "hi " become "@bob"
						// and "hi @bob".
						if (!str.endsWith(" ") && str.isNotEmpty()) {
							findViewById<EditText>(R.id.message_input).setText(str + " @" + t.username)
						} else {
							findViewById<EditText>(R.id.message_input).setText(str + "@" + t.username)
						}
						findViewById<EditText>(R.id.message_input).setSelection(findViewById<EditText>(R.id.message_input).text.length)
						if (!KeyboardUtils.isKeyboardVisible(this@AskActivity)) {
							showKeyboard()
						}
					}
				}
		)
	}


	override fun onPause() {
		super.onPause()
		deleteCommentDisposable?.dispose()
		tagDisposable?.dispose()
	}

	// The two avatar views swap roles: when anonymous, current_state shows the anonymous icon and
	// hidden_state the user's thumbnail, and the reverse when not. The hint follows the mode for
	// public messages, while private messages keep prompt_private in both modes.
	private fun switchAnonymous(anonymous: Boolean) {
		isAnonymous = anonymous
		if (isAnonymous) {
			findViewById<ImageView>(R.id.current_state).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_anonymous)
				?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
			Session.user?.thumbnail?.let {
				findViewById<ImageView>(R.id.hidden_state).loadImgCircle(
					it,
					R.drawable.default_user
				)
			}

			if (feedMessage != null) {
				if (feedMessage?.is_private == false) findViewById<EditText>(R.id.message_input).hint = getString(R.string.prompt_anonymous)
				else findViewById<EditText>(R.id.message_input).hint = getString(R.string.prompt_private)
			}

		} else {
			findViewById<ImageView>(R.id.hidden_state).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_anonymous)
				?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
			Session.user?.thumbnail?.let {
				findViewById<ImageView>(R.id.current_state).loadImgCircle(
					it,
					R.drawable.default_user
				)
			}

			if (feedMessage != null) {
				if (feedMessage?.is_private == false) findViewById<EditText>(R.id.message_input).hint = String.format(getString(R.string.prompt_public), Session.user?.username)
				else findViewById<EditText>(R.id.message_input).hint = getString(R.string.prompt_private)
			}
		}
	}

	private fun setUpListeners() {
		findViewById<ImageView>(R.id.button_left)?.setOnClickListener {
			onBackPressed()
		}
		findViewById<ImageView>(R.id.btn_more)?.setOnClickListener {
			if (feedMessage != null) {
				// True for both the author and the recipient of the message.
				val isMe = feedMessage!!.created_by?._id == Session.userId || feedMessage!!.created_for?._id == Session.userId

				// Because of operator precedence the last argument is created_by.is_blocked when
				// an author exists; with no author it is false for an anonymous message and null
				// otherwise.
				BottomSheet.showFeedBottomSheet(it.context, isMe, feedMessage!!.notif_enabled, feedMessage!!.created_by?.is_blocked ?: false.takeIf { feedMessage!!.is_anonymous }, object : BottomSheet.Companion.OnClickListener{
					override fun onNotif() {
						val id = feedMessage!!._id
						if (id != null)  {
							// The local notif_enabled flag flips only after the server reports
							// success; on failure nothing changes.
							ServiceGenerator.enableNotifs(ServiceGenerator.header,id,false, object :
								ServiceGenerator.Companion.RetrofitCallBack<Boolean?> {
								override fun succeed(data: Boolean?) {
									feedMessage!!.notif_enabled = ! feedMessage!!.notif_enabled
								}
								override fun failed() {}
							})
						}
					}

					override fun onReport(kind: String) {
						// The confirmation shows before the request is made, and no callback is
						// passed, so the outcome of the report is not observed.
						Toast.makeText(this@AskActivity, getString(R.string.MSG_REPORTED), Toast.LENGTH_SHORT).show()
						feedMessage?._id?.let { id ->
							ServiceGenerator.reportMessage(ServiceGenerator.header, id, kind, null)
						}
					}

					override fun onDelete() {
						deleteDiscussion()
					}

					override fun onBlock(unblock: Boolean) {
						// The author of an anonymous question is hidden (no created_by), so the message stands for it.
						feedMessage?.let { message ->
							(message.created_by?._id ?: message._id.takeIf { message.is_anonymous })?.let {
								// The local blocked flag is updated straight away; an anonymous
								// message is blocked by message id through blockNotif, any other
								// by the author's id through blockUser.
								Toast.makeText(this@AskActivity, getString(if (unblock) R.string.USER_UNBLOCKED else R.string.USER_BLOCKED), Toast.LENGTH_LONG).show()
								feedMessage?.created_by?.is_blocked = !unblock
								if (feedMessage!!.is_anonymous) {
									feedMessage!!._id?.let { id ->
										ServiceGenerator.blockNotif(ServiceGenerator.header, id, unblock)
									}
								} else {
									ServiceGenerator.blockUser(ServiceGenerator.header, unblock, it, null)
								}

							}
						}

					}
				})
			}
		}

		// Picking the suggestion stores the user and replaces the partial word, e.g. "hi @bo" with
		// currentWord "@bo" and username bob becomes "hi @bob ", with the cursor moved to the end.
		findViewById<LinearLayout>(R.id.tag).setOnClickListener {
			if (currentTag != null) {
				val user = currentTag!!
				taggedUsers.add(UserTag(user._id, user.username))
				findViewById<LinearLayout>(R.id.tag).visibility = View.GONE

				// Stops the checkTag caused by the setText below from searching again for the
				// completed name.
				clickOnReply = true
				if (currentWord != null) {
					findViewById<EditText>(R.id.message_input).setText(findViewById<EditText>(R.id.message_input).text.toString().replace(currentWord!!,"@" + user.username + " "))
				}
				findViewById<EditText>(R.id.message_input).setSelection(findViewById<EditText>(R.id.message_input).text.length)
			}
		}
	}

	private fun setUpRecyclerView() {
		findViewById<SmartRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)
		findViewById<SmartRefreshLayout>(R.id.swipe_refresh).setRefreshHeader(FFHeader(this))

		val mList = findViewById<RecyclerView>(R.id.recycler_view)
		mList.setHasFixedSize(true)

		val llm = LinearLayoutManager(mList.context)
		mList.layoutManager = llm

		// Animations are turned off so that the full notifyDataSetChanged rebinds in bindComments
		// and on deletion redraw the list without item animations.
		mList.clearOnScrollListeners()

		mList.itemAnimator = null
		mList.isNestedScrollingEnabled = false
	}

	// Fires on every change, including setText calls made in code, so each one runs checkTag and
	// then shows the send button for non-empty text or hides it for empty text.
	private fun setUpChatInput() {
		findViewById<EditText>(R.id.message_input)
			.textChanges()
			.subscribe(object :
				Consumer<CharSequence> {
				@Throws(Exception::class)
				override fun accept(text: CharSequence) {
					checkTag()
					if (text.count() > 0) {
						if (findViewById<ImageButton>(R.id.send_button).visibility == View.GONE) {
							findViewById<ImageButton>(R.id.send_button).visibility = View.VISIBLE
						}
					} else if (text.isEmpty()) {
						findViewById<ImageButton>(R.id.send_button).visibility = View.GONE
					}
				}

			}, object :
				Consumer<Throwable> {
				@Throws(Exception::class)
				override fun accept(throwable: Throwable) {
					// Only the activity's toString is logged; the throwable itself is not written
					// out.
					Timber.e(this@AskActivity.toString())
				}

			}
			)

		// Returning false lets the EditText handle the touch and move its cursor; checkTag runs 50
		// ms later so it reads the new cursor position instead of the old one.
		findViewById<EditText>(R.id.message_input).setOnTouchListener { v, _ ->
			findViewById<EditText>(R.id.message_input).isCursorVisible = true
			findViewById<EditText>(R.id.message_input).requestFocus()

			Handler().postDelayed({ checkTag() }, 50)

			false
		}

		// When the keyboard closes, the input loses focus and the send button hides unless there
		// is text to send.
		KeyboardUtils.registerEventListener(this, object : KeyboardUtils.VisibilityListener {
			override fun onVisibilityChanged(isKeyboardVisible: Boolean) {
				if (!isKeyboardVisible) {
					findViewById<EditText>(R.id.message_input).isCursorVisible = false
					findViewById<EditText>(R.id.message_input).clearFocus()
					if (findViewById<EditText>(R.id.message_input).text.isEmpty()) {
						findViewById<ImageButton>(R.id.send_button).visibility = View.GONE
					}
				}
			}
		})

		// sendMessage runs before the input is cleared because cleanTags reads the current text to
		// decide which mentions to keep; clearing then triggers textChanges and checkTag with
		// empty text.
		findViewById<ImageButton>(R.id.send_button)?.setOnClickListener {
			if (findViewById<EditText>(R.id.message_input).text.count() > 0) {
				dismissKeyboard(findViewById<EditText>(R.id.message_input))
				sendMessage(findViewById<EditText>(R.id.message_input).text.toString())
				findViewById<EditText>(R.id.message_input).text.clear()
			} else {
				Toast.makeText(this, getString(R.string.too_short_answer), Toast.LENGTH_SHORT).show()
			}
		}

		// Toggling is allowed only for the author of an anonymous message, the same case in which
		// onCreate restored the anonymous state.
		findViewById<FrameLayout>(R.id.self).setOnClickListener {
			feedMessage?.let { feedMessage ->
				if (feedMessage.is_anonymous && feedMessage.created_by?._id == Session.userId) {
					switchAnonymous(!isAnonymous)
				}
			}
		}
	}

	private fun dismissKeyboard(view: View) {
		findViewById<EditText>(R.id.message_input).clearFocus()
		findViewById<EditText>(R.id.message_input).isCursorVisible = false
		findViewById<ImageButton>(R.id.send_button).visibility = View.GONE
		val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(view.windowToken, 0)
	}

	private fun showKeyboard() {
		findViewById<EditText>(R.id.message_input).requestFocus()
		findViewById<EditText>(R.id.message_input).isCursorVisible = true
		findViewById<ImageButton>(R.id.send_button).visibility = View.VISIBLE
		val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// SHOW_FORCED is used so the keyboard opens even when the tag event arrives without the
		// input having been touched.
		imm.toggleSoftInputFromWindow(findViewById<RelativeLayout>(R.id.base_layout).applicationWindowToken,InputMethodManager.SHOW_FORCED,0)
	}

	// A successful response with a null list does nothing further; failure finishes any
	// pull-to-refresh and hides the progress bar.
	internal fun getComments(showLoader: Boolean) {
		if (showLoader) {
			runOnUiThread { findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE }
		}
		ServiceGenerator.getUsersMessagesCommentList(ServiceGenerator.header, messageId, object:
			ServiceGenerator.Companion.RetrofitCallBack<ArrayList<Comment>?> {
			override fun succeed(data: ArrayList<Comment>?) {
				if (data != null) {
					bindComments(data)
				}
			}
			override fun failed() {
				stopRefresh()
				hideProgress()
			}
		})
	}

	// Mentions are sent only when the list is still non-empty after cleanTags, e.g. tags [ann,
	// bob] with text "hi @bob" send just [bob].
	private fun sendMessage(message: String) {
		Amplitude.getInstance().logEvent("[DETAIL] Click On Send Comment")
		cleanTags()

		if (taggedUsers.isNotEmpty()) {
			Answers.getInstance().logCustom(CustomEvent("[POST/MSG] Mention"))
		}

		val commentBody = CommentBody(message, isAnonymous, taggedUsers)
		ServiceGenerator.commentUsersMessages(ServiceGenerator.header, messageId,commentBody, object:
			ServiceGenerator.Companion.RetrofitCallBack<Any?> {
			override fun succeed(data: Any?) {
				feedMessage?.let {
					// On success the count is raised by one locally and the whole list is fetched
					// again, so the new comment appears in the server's order.
					it.comments_count = it.comments_count + 1
					runOnUiThread {
						findViewById<CustomTextView>(R.id.tv_total_msg).text = it.comments_count.toString()
					}
				}
				getComments(false)
				feedIsUpdated = true
			}
			override fun failed() {
				errorOccured(getString(R.string.cant_send_message))
				// The input was cleared when sending, so the unsent text is put back.
				runOnUiThread { findViewById<EditText>(R.id.message_input).setText(message) }
			}
		})
	}

	// Does nothing without a message or id; both callbacks post to the main looper, and on success
	// a DeleteMessage with this id is published on RxBus before the activity finishes.
	internal fun deleteDiscussion() {
		if (feedMessage != null) {
			val discussionId = feedMessage!!._id
			if (discussionId != null) {
				ServiceGenerator.deleteMessage(ServiceGenerator.header,discussionId, object:
					ServiceGenerator.Companion.RetrofitCallBack<Any?> {
					override fun succeed(data: Any?) {
						Handler(Looper.getMainLooper()).post {
							RxBus.publish(DeleteMessage(discussionId))
							Toast.makeText(this@AskActivity, getString(R.string.MESSAGES_DELETED), Toast.LENGTH_SHORT).show()
							finish()
						}
					}
					override fun failed() {
						Handler (Looper.getMainLooper()).post {
							Toast.makeText(activity, getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
						}
					}
				})
			}
		}
	}

	// The result is applied only if canceledTag is still false when it arrives; otherwise, or on a
	// null user or failure, the suggestion row is hidden.
	private fun search(query: String) {
		ServiceGenerator.searchUser(ServiceGenerator.header, query, object: ServiceGenerator.Companion.RetrofitCallBack<User?> {
			override fun succeed(user: User?) {
				runOnUiThread {
					if (user != null && !canceledTag) {
						currentTag = user
						findViewById<ImageView>(R.id.tag_photo).loadImgCircle(user.thumbnail, 0)
						findViewById<CustomTextView>(R.id.tag_name).text = user.username
						findViewById<LinearLayout>(R.id.tag).visibility = View.VISIBLE
					} else {
						findViewById<LinearLayout>(R.id.tag).visibility = View.GONE
					}
				}
			}
			override fun failed() {
				runOnUiThread {
					findViewById<LinearLayout>(R.id.tag).visibility = View.GONE
				}
			}
		})
	}


	private fun bindFeedMessage() {
		if (feedMessage != null) {
			// The message must carry an id here, because the !! throws when _id is null.
			messageId = feedMessage!!._id!!

			// Comments are fetched with the progress bar only when the message reports at least
			// one; otherwise the bar is hidden and no request is made.
			if (feedMessage!!.comments_count > 0) {
				getComments(true)
				findViewById<CustomTextView>(R.id.tv_total_msg).text = feedMessage!!.comments_count.toString()
			} else {
				hideProgress()
			}

			findViewById<ChatTextView>(R.id.tv_question).text = feedMessage!!.text ?: ""
			findViewById<ChatTextView>(R.id.tv_message).text = feedMessage!!.answer ?: ""

			feedMessage!!.created_for?.let { taggedFor ->
				findViewById<ChatTextView>(R.id.tv_message_user).text = taggedFor.fullname ?: ""
				findViewById<ImageView>(R.id.iv_message_user).loadImgCircle(taggedFor.thumbnail, R.drawable.ic_anonymous)

				findViewById<ImageView>(R.id.iv_message_user)?.setOnClickListener {
					if (taggedFor._id != null && taggedFor._id != Session.userId) {
						ActivityUtils.openUserActivity(activity, taggedFor)
					}
				}
			}

			// True only when the current user is in the recipient's best-friend list; a null
			// recipient or list gives false.
			val bestfriendsMsg = feedMessage!!.created_for?.bestfriends?.map { it._id }
			val isBestFriends = bestfriendsMsg?.contains(Session.userId) == true

			// if message is private and not for bestfriends
			if (feedMessage!!.is_private && !feedMessage!!.is_only_bestfriends) {
				// hide other user layout and set question of me / tagged
				// if message not for me or from me hide question and cachlock
				if (feedMessage!!.created_for?._id != Session.userId && feedMessage!!.created_by?._id != Session.userId && !isBestFriends) {
					// A viewer who is neither recipient, author nor best friend sees the
					// private_message placeholder in place of the content.
					findViewById<RelativeLayout>(R.id.message_container).visibility = View.GONE
					findViewById<ConstraintLayout>(R.id.private_message).visibility = View.VISIBLE
				} else {
					findViewById<ImageView>(R.id.self_lock).visibility = View.VISIBLE
					findViewById<ChatTextView>(R.id.tv_self_private).visibility = View.VISIBLE
				}
			}

			// if message is only for bestfriends
			try {
				// When the recipient or its best-friend list is null, the !! below throws and the
				// empty catch leaves the views as they are.
				if (feedMessage!!.is_only_bestfriends) {
					// hide other user layout and set question of me / tagged
					// if message not for me or from me hide question and cachlock
					if (feedMessage!!.created_for?._id != Session.userId && feedMessage!!.created_by?._id != Session.userId) {
						val bestfriendsMsg = feedMessage!!.created_for?.bestfriends?.map { it._id }
						if (!bestfriendsMsg!!.contains(Session.userId)) {
							findViewById<RelativeLayout>(R.id.message_container).visibility = View.GONE
							findViewById<ConstraintLayout>(R.id.private_message).visibility = View.VISIBLE
						} else {
							findViewById<ImageView>(R.id.self_lock).visibility = View.VISIBLE
							findViewById<ChatTextView>(R.id.tv_self_private).setText(R.string.QLF)
							findViewById<ChatTextView>(R.id.tv_self_private).visibility = View.VISIBLE
						}
					} else {
						findViewById<ImageView>(R.id.self_lock).visibility = View.VISIBLE
						findViewById<ChatTextView>(R.id.tv_self_private).visibility = View.VISIBLE
						findViewById<ChatTextView>(R.id.tv_self_private).setText(R.string.QLF)
					}
				}
			} catch (e: Exception) { }
			// The author stays hidden unless the message is revealed and the viewer is its
			// recipient, e.g. anonymous with is_reveal true viewed by the recipient shows the real
			// name and avatar.
			if (feedMessage!!.created_by == null || feedMessage!!.is_anonymous) {
				if (!feedMessage!!.is_reveal || feedMessage!!.created_for?._id != Session.userId) {
					findViewById<CustomTextView>(R.id.tv_question_user).text = getString(R.string.ANONYMOUS)
					findViewById<ImageView>(R.id.iv_question_user).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_anonymous)
						?: throw KauException("Drawable with id ${R.drawable.ic_anonymous} not found"))
				} else {
					findViewById<CustomTextView>(R.id.tv_question_user).text = feedMessage!!.created_by?.fullname ?: ""
					findViewById<ImageView>(R.id.iv_question_user).loadImgCircle(feedMessage!!.created_by?.thumbnail, R.drawable.default_user)

					findViewById<ImageView>(R.id.iv_question_user)?.setOnClickListener {
						feedMessage!!.created_by?.let { createdBy ->
							if (createdBy._id != null && createdBy._id != Session.userId) {
								ActivityUtils.openUserActivity(activity, createdBy)
							}
						}
					}
				}
			} else {
				findViewById<CustomTextView>(R.id.tv_question_user).text = feedMessage!!.created_by?.fullname ?: ""
				findViewById<ImageView>(R.id.iv_question_user).loadImgCircle(feedMessage!!.created_by?.thumbnail, R.drawable.default_user)

				findViewById<ImageView>(R.id.iv_question_user)?.setOnClickListener {
					feedMessage!!.created_by?.let { createdBy ->
						if (createdBy._id != null && createdBy._id != Session.userId) {
							ActivityUtils.openUserActivity(activity, createdBy)
						}
					}
				}
			}

			findViewById<CustomTextView>(R.id.tv_date).text = feedMessage!!.dateShort

			findViewById<CustomTextView>(R.id.tv_total_msg).text = feedMessage!!.comments_count.toString()
			// A count of zero or less shows the grey icon and text, any positive count the pink
			// ones.
			if (feedMessage!!.comments_count <= 0) {
				findViewById<CustomTextView>(R.id.tv_total_msg).setTextColor(ContextCompat.getColor(this, R.color.yiim_grey_dark))
				findViewById<ImageView>(R.id.ic_comment).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_message)
					?: throw KauException("Drawable with id ${R.drawable.ic_message} not found"))
			} else {
				findViewById<CustomTextView>(R.id.tv_total_msg).setTextColor(ContextCompat.getColor(this, R.color.yiim_pink))
				findViewById<ImageView>(R.id.ic_comment).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_message_pink)
					?: throw KauException("Drawable with id ${R.drawable.ic_message_pink} not found"))
			}
		}
	}

	// The adapter is created on the first non-empty result and its contents are replaced on every
	// later one; an empty result only hides the progress bar and keeps any items already shown.
	private fun bindComments(comments: ArrayList<Comment>) {
		stopRefresh()

		if (comments.isNotEmpty()) {
			runOnUiThread {
				findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
				if (findViewById<RecyclerView>(R.id.recycler_view).adapter == null) {
					// The third argument tells the adapter whether the current user is the
					// message's recipient.
					findViewById<RecyclerView>(R.id.recycler_view).adapter = CommentAdapter(this,messageId, feedMessage?.created_for?._id == Session.userId, "messages")
				}

				(findViewById<RecyclerView>(R.id.recycler_view).adapter as CommentAdapter).clear()
				(findViewById<RecyclerView>(R.id.recycler_view).adapter as CommentAdapter).addItems(comments)
				(findViewById<RecyclerView>(R.id.recycler_view).adapter as CommentAdapter).notifyDataSetChanged()
			}
		} else {
			hideProgress()
		}
	}

	private fun stopRefresh() {
		if (refreshing) {
			findViewById<SmartRefreshLayout>(R.id.swipe_refresh).finishRefresh()
			refreshing = false
		}
	}

	private fun hideProgress() {
		runOnUiThread { findViewById<ProgressBar>(R.id.progress).visibility = View.GONE }
	}

	// With "hi @bo" and the cursor at the end, currentWord is "@bo" and search receives "bo";
	// every "@" in the word is removed, not only the first.
	internal fun checkTag() {
		currentWord = getCurrentWord()
		if (!clickOnReply) {
			if (currentWord != null && currentWord!!.startsWith("@")) {
				canceledTag = false
				search(currentWord!!.replace("@",""))
			} else {
				canceledTag = true
				findViewById<LinearLayout>(R.id.tag).visibility = View.GONE
			}
		}

		clickOnReply = false
	}

	// Each word adds its length plus one for the separating space, and the first word whose
	// running total passes the cursor is returned. For "hi @bo": cursor 2 gives 3 > 2, so "hi";
	// cursor 6 gives 3 and then 7 > 6, so "@bo".
	private fun getCurrentWord(): String {
		val pos = findViewById<EditText>(R.id.message_input).selectionStart
		var c = 0
		for (word in findViewById<EditText>(R.id.message_input).text.toString().split(" ")) {
			c += word.length + 1
			if (c > pos) {
				return word
			}
		}
		return ""
	}

	// Uses a substring check, so a tag is kept whenever "@" plus its username appears anywhere in
	// the input, e.g. [ann, bob] with "hi @bob" leaves [bob].
	private fun cleanTags() {
		val tempTags = ArrayList<UserTag>()
		for (tag in taggedUsers) {
			if (findViewById<EditText>(R.id.message_input).text.contains("@" + tag.username)) {
				tempTags.add(tag)
			}
		}
		taggedUsers = tempTags
	}

}

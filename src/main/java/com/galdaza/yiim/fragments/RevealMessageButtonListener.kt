/*
 * Handles the confirmation dialog for revealing an anonymous message's sender. The left button
 * does nothing. The right button logs an analytics event and asks the server to reveal the
 * message, but only when the message has an id. On success, the question row at the stored
 * position gets the returned message and is redrawn, and the session user is refreshed. On
 * failure, an error toast is shown.
 */
package com.galdaza.yiim.fragments

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.galdaza.yiim.R
import com.galdaza.yiim.adapters.QuestionItem
import com.galdaza.yiim.model.FeedMessage
import com.galdaza.yiim.net.ServiceGenerator
import com.galdaza.yiim.utils.objects.CustomDialog
import com.galdaza.yiim.utils.prefs.Session

class RevealMessageButtonListener(
    private val hostActivity: FragmentActivity,
    private val fragment: ProfileFragment,
    private val feedMessage: FeedMessage,
    private val position: Int
) : CustomDialog.ButtonListener {

    override fun onClickLeftBtn() {}

    override fun onClickRightBtn() {
        feedMessage._id?.let {
            Answers.getInstance()
                .logCustom(CustomEvent("[REVEAL] Reveal anonymous user")
                    .putCustomAttribute("Type", "UserVC"))
            ServiceGenerator.revealMessage(ServiceGenerator.header, it, object : ServiceGenerator.Companion.RetrofitCallBack<FeedMessage> {
                override fun succeed(result: FeedMessage) {
                    // Position must still point at a QuestionItem when this runs, or the cast
                    // throws.
                    fragment.activity?.runOnUiThread {
                        val questionItem = fragment.fastAdapter.getItem(position) as QuestionItem
                        questionItem.config.feedMessage = (result)
                        fragment.fastAdapter.notifyItemChanged(position)
                    }
                    // Runs outside the UI-thread block, so the session refresh does not wait for
                    // the redraw.
                    Session.userUpdate()
                }

                override fun failed() {
                    fragment.activity?.runOnUiThread {
                        Toast.makeText(fragment.activity, hostActivity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
}

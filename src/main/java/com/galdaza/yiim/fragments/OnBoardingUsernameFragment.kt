/*
 * Shows an onboarding step where the user types a username and passes it to an OnBoardingListener
 * for validation. newInstance attaches the listener. onViewCreated styles and focuses the single
 * input field. onResume installs the editor-action handler, which reads the text through
 * getUsername. The listener is nullable, so a fragment built without newInstance ignores
 * submissions.
 */
package com.galdaza.yiim.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener

class OnBoardingUsernameFragment : BaseFragment() {
    var onBoardingListener: OnBoardingListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_username, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val customFont = Typeface.createFromAsset(
            activity()?.assets, "fonts/Gotham Rounded Medium.otf"

        )
        requireView().findViewById<EditText>(R.id.et_username)
            .setTypeface(customFont)
        requireView().findViewById<EditText>(R.id.et_username).imeOptions = EditorInfo.IME_ACTION_DONE
        // Single-line mode makes the keyboard show the done action set above instead of inserting
        // a newline.
        requireView().findViewById<EditText>(R.id.et_username).setSingleLine()
        requireView().findViewById<EditText>(R.id.et_username).requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Submitting the keyboard's "done" action validates the entered username
        requireView().findViewById<EditText>(R.id.et_username)
            .setOnEditorActionListener(
                TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        val username = getUsername()
                        if (username !== null)
                            onBoardingListener?.validateUsername(username)
                        // Returning true marks the action as handled, so TextView skips its
                        // default done handling.
                        return@OnEditorActionListener true
                    }
                    // Any other action is left to the default handling.
                    false
                })
    }

    fun getUsername(): String? {
        val usernameField = requireView().findViewById<EditText>(R.id.et_username)
        // This is null only when the layout lacks et_username.
        if (usernameField == null)
            return null
        // An empty field yields an empty string, not null, so empty input still reaches
        // validateUsername.
        return usernameField.text?.toString()
    }


    companion object {
        fun newInstance(onBoardingListener: OnBoardingListener) : OnBoardingUsernameFragment {
            return OnBoardingUsernameFragment().also {
                it.onBoardingListener = onBoardingListener
            }
        }
    }
}

/*
 * Onboarding step where the user may type a sponsor username. onViewCreated sets up the text
 * field's font, Done action, single-line mode and focus, and onResume attaches the handlers.
 * Pressing Done on the keyboard sends the typed text to the listener's validateGodFather. The next
 * button sends the fixed name "Yiim" and ignores the field.
 */
package com.galdaza.yiim.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.base.BaseFragment
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.interfaces.listeners.OnBoardingListener

class OnBoardingGodFatherFragment : BaseFragment() {

    companion object {
        fun newInstance(
            onBoardingListener: OnBoardingListener
        ): OnBoardingGodFatherFragment {
            val fragment = OnBoardingGodFatherFragment()
            fragment.onBoardingListener = onBoardingListener
            return fragment
        }
    }

    var onBoardingListener: OnBoardingListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_godfather, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The font is read from the activity's assets by file path, so the path must match the
        // bundled font file exactly.
        val fontText = Typeface.createFromAsset(
            activity()?.assets,
            "fonts/Gotham Rounded Medium.otf"
        )
        requireView().findViewById<EditText>(R.id.et_username).typeface =
            fontText
        requireView().findViewById<EditText>(R.id.et_username).imeOptions =
            EditorInfo.IME_ACTION_DONE
        // In single-line mode the keyboard offers the Done action set above instead of inserting a
        // newline.
        requireView().findViewById<EditText>(R.id.et_username).setSingleLine()
        requireView().findViewById<EditText>(R.id.et_username).requestFocus()
    }


    override fun onResume() {
        super.onResume()

        // Returning true consumes the Done action. Any other action returns false and is left to
        // default handling. An empty field yields "" rather than null, so validateGodFather still
        // gets called, with an empty string.
        requireView().findViewById<EditText>(R.id.et_username)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getGodFatherUsername()?.let {
                        onBoardingListener?.validateGodFather(it)
                    }
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

        // Skips validation of the typed text and always passes "Yiim".
        requireView().findViewById<CustomTextView>(R.id.next_button).setOnClickListener {
            onBoardingListener?.validateGodFather("Yiim")
        }
    }

    /**
     * Returns null only if the layout has no et_username. Otherwise it returns the field's current
     * text, possibly empty.
     */
    fun getGodFatherUsername(): String? =
        requireView().findViewById<EditText>(R.id.et_username)?.text?.toString()

}

/*
 * Builds and shows a new Dialog from the custom_dialog layout on each call; the class keeps no
 * state between calls. Each nullable argument switches part of the layout on or off. The secondary
 * text appears only if given. Each button appears only if its string resource id is given, and its
 * optional color resource applies only then. A tap runs the matching listener method and then
 * dismisses the dialog. ButtonListener methods default to empty, so callers override only what
 * they need.
 */
package com.galdaza.yiim.utils.objects

import android.app.ActionBar
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.galdaza.yiim.R
import com.galdaza.yiim.utils.components.CustomTextView
import com.galdaza.yiim.utils.components.NoEmojiTextView

class CustomDialog {

    interface ButtonListener {
        fun onClickLeftBtn() {}
        fun onClickRightBtn() {}
    }

    fun show(context: Context,
             textPrimary: String,
             textSecondary: String?,
             textBtnLeft: Int?,
             textBtnRight: Int?,
             colorLeft: Int?,
             colorRight: Int?,
             listener: ButtonListener?) {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.custom_dialog)
        dialog.window?.let {

            // Full width, height fitted to content.
            it.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
            // A transparent window background lets the layout's own background define the dialog's
            // visible shape.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val mBtnLeft = dialog.findViewById<CustomTextView>(R.id.button_left)
        val mBtnRight = dialog.findViewById<CustomTextView>(R.id.button_right)
        val mPrimaryText = dialog.findViewById<NoEmojiTextView>(R.id.primary_text)
        val mSecondaryText = dialog.findViewById<NoEmojiTextView>(R.id.secondary_txt)
        val mDivider = dialog.findViewById<View>(R.id.divider)

        mPrimaryText.text = textPrimary

        textSecondary?.let {

            mSecondaryText.text = it
            mSecondaryText.visibility = View.VISIBLE
        }

        textBtnLeft?.let {

            mBtnLeft.text = context.getString(it)

            colorLeft?.let {
                mBtnLeft.setTextColor(ContextCompat.getColor(context, colorLeft))
            }

            mBtnLeft.setOnClickListener {

                listener?.onClickLeftBtn()
                dialog.dismiss()
            }

        } ?: run {
            // A null text id hides the button, so colorLeft is ignored and no click handler is
            // set.
            mBtnLeft.visibility = View.GONE
        }

        textBtnRight?.let {

            mBtnRight.text = context.getString(it)

            colorRight?.let {
                mBtnRight.setTextColor(ContextCompat.getColor(context, colorRight))
            }

            mBtnRight.setOnClickListener {

                listener?.onClickRightBtn()
                dialog.dismiss()
            }

        } ?: run {
            mBtnRight.visibility = View.GONE
        }

        // The divider separates two buttons, so one button or none hides it.
        if (textBtnLeft == null || textBtnRight == null) mDivider.visibility = View.GONE

        dialog.show()
    }
}

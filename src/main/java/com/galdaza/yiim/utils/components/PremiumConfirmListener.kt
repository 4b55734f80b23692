/*
 * Begins the confirm press animation by shrinking the tapped view to 0.95 over 50 ms.
 * PremiumConfirmAnimListener then restores it, and PremiumConfirmEndListener dismisses and reports
 * the pack. The dialog and listener are public so that chain can reach them.
 */
package com.galdaza.yiim.utils.components

import android.app.Dialog
import android.content.Context
import android.view.View

import com.galdaza.yiim.utils.extensions.scaleXY

internal class PremiumConfirmListener(val dialog : Dialog,
                                       private val context : Context?,
                                       private val fromMessage : Boolean,
                                       val listener : DialogHelper.Companion.PremiumListener?)
    : View.OnClickListener {

    override fun onClick(view: View) {
        view.animate().scaleXY(0.95f).setDuration(50).withEndAction(PremiumConfirmAnimListener(this, view))
    }
}

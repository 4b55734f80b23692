/*
 * Click handler for pack 15 in the premium dialog. It greys out and shrinks packs 5 and 10,
 * highlights and enlarges pack 15, and records 15 in DialogHelper.selectedPricing. The confirm
 * chain reads that shared value when it finishes and hands it to onProceed. The handler holds all
 * twelve pack views because each tap must reset the other two packs; no record of the previous
 * selection is kept.
 */
package com.galdaza.yiim.utils.components

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class PremiumSelect15Listener(private val tv5 : TextView,
                                       private val tv5price : TextView,
                                       private val tv5coins : TextView,
                                       private val pack5 : LinearLayout,
                                       private val tv10 : TextView,
                                       private val tv10price : TextView,
                                       private val tv10coins : TextView,
                                       private val pack10 : LinearLayout,
                                       private val tv15 : TextView,
                                       private val tv15price : TextView,
                                       private val tv15coins : TextView,
                                       private val pack15 : LinearLayout,
                                       private val context : Context?,
                                       private val fromMessage : Boolean,
                                       private val listener : DialogHelper.Companion.PremiumListener?)
    : View.OnClickListener {
    /**
     * The view argument is not read. With a null context the restyling is skipped, yet
     * selectedPricing is still set to 15, so the stored choice and the visible highlight can
     * differ.
     */
    override fun onClick(view: View?) {
        DialogHelper.unselectPrice(context, tv5, tv5price, tv5coins, pack5)
        DialogHelper.unselectPrice(context, tv10, tv10price, tv10coins, pack10)
        DialogHelper.selectPrice(context, tv15, tv15price, tv15coins, pack15)
        DialogHelper.selectedPricing = 15
    }
}

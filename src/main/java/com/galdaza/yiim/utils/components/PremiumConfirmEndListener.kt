/*
 * Last confirm step: closes the premium dialog, then passes selectedPricing to onProceed.
 */
package com.galdaza.yiim.utils.components

internal class PremiumConfirmEndListener(val anim: PremiumConfirmAnimListener) : Runnable {
    override fun run() {
        anim.confirm.dialog.dismiss()
        anim.confirm.listener?.onProceed(DialogHelper.selectedPricing)
    }
}

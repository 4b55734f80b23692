/*
 * Turns a premium dialog's proceed choice into a Billing event on the event bus, carrying the
 * chosen pack number.
 */
package com.galdaza.yiim.fragments

import com.galdaza.yiim.model.Billing
import com.galdaza.yiim.utils.components.DialogHelper
import com.galdaza.yiim.utils.objects.RxBus

class BillingPremiumListener : DialogHelper.Companion.PremiumListener {

    override fun onProceed(pack: Int) {
        RxBus.publish(Billing(pack))
    }
}

// Test-only replacement of the stand-in com.gen.rxbilling.connection.BillingClientFactory (stubs/libs, RxBilling 0.9.2): while
// [paid] is false (the default) it connects the same unpaid stand-in BillingClient; a test that sets [paid] gets a store that
// prices the reveal packs and buys the product a purchase flow asks for, reporting the purchase to the listener.
package com.gen.rxbilling.connection

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

open class BillingClientFactory(protected val context: Context) {

    fun createBillingFlowable(listener: PurchasesUpdatedListener): Flowable<BillingClient> =
        Flowable.create({ emitter ->
            val client = if (paid) PaidClient(context, listener) else BillingClient(context, listener)
            emitter.setCancellable(client::endConnection)
            emitter.onNext(client)
        }, BackpressureStrategy.LATEST)

    private class PaidClient(context: Context, listener: PurchasesUpdatedListener) : BillingClient(context, listener) {
        override fun querySkuDetails(skuType: String, skus: List<String>): List<SkuDetails> =
            skus.map { SkuDetails(it, prices[it]) }

        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
            bought.add(params.sku)
            listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, listOf(Purchase("order-${bought.size}", params.sku, "token-${bought.size}")))
            return BillingClient.BillingResponse.OK
        }

        override fun consumePurchase(purchaseToken: String): Int = BillingClient.BillingResponse.OK
    }

    companion object {
        /** Set by a test to make the store paid; tests set it back to false when they end. */
        @JvmStatic var paid = false
        /** The products bought while paid. */
        @JvmStatic val bought = ArrayList<String>()
        val prices = mapOf("pack_coins_5" to "1,99 €", "pack_coins_10" to "2,99 €", "pack_coins_15" to "3,99 €")
    }
}

// Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing 1.x, not served): which SKU a purchase flow buys.
package com.android.billingclient.api;

/**
 * Keeps only the SKU and type; Play Billing's builder also offers further purchase options.
 */
public class BillingFlowParams {
    private final String sku;
    private final String skuType;

    BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String skuType;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}

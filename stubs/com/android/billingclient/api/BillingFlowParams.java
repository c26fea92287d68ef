// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails details) {
            // The details are ignored, unlike the real builder, which uses them to choose the
            // product to buy.
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }
}

// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    // the price text
    public String b() {
        return price;
    }
}

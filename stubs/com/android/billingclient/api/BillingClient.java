// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.ConnectionListener;
import billing.PurchaseQueryListener;
import billing.PurchaseUpdateListener;
import billing.SkuQueryListener;

public class BillingClient {
    // what the store holds: no purchase and no price unless a test's own call adds one
    public static final List<Purchase> purchases = new ArrayList<>();
    public static final Map<String, String> prices = new HashMap<>();

    private static final BillingResult OK = new BillingResult(0, "");

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(ConnectionListener listener) {
        // Calls back at once on the caller's thread with code 0, while the real client binds to
        // the store service and reports setup later.
        listener.onSetupFinished(OK);
    }

    public void queryPurchasesAsync(String type, PurchaseQueryListener listener) {
        listener.onPurchasesQueried(OK, new ArrayList<>(purchases));
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeListener listener) {
        for (Purchase purchase : purchases) {
            if (purchase.c().equals(params.token)) purchase.acknowledged = true;
        }
        listener.onAcknowledged(OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuQueryListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (prices.containsKey(sku)) details.add(new SkuDetails(prices.get(sku)));
        }
        listener.onSkuDetails(OK, details);
    }

    // the user never pays here
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(1, "unpaid");
    }

    public static class Builder {
        public Builder setListener(PurchaseUpdateListener listener) {
            // The listener is dropped, so onPurchasesUpdated never fires; the real client reports
            // purchase changes to it.
            return this;
        }

        // enables pending purchases
        public Builder b() {
            return this;
        }

        // builds
        public BillingClient a() {
            return new BillingClient();
        }
    }
}

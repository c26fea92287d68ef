// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

public class Purchase {
    private final String sku;
    private final String token;
    private final int state;
    /**
     * Flipped in place by acknowledgePurchase; a real Purchase is immutable and shows
     * acknowledgement only after a new query.
     */
    boolean acknowledged;

    // state 1 is purchased
    public Purchase(String sku, String token, int state) {
        this.sku = sku;
        this.token = token;
        this.state = state;
    }

    // the purchase state
    public int b() {
        return state;
    }

    // the token
    public String c() {
        return token;
    }

    // the SKUs
    public List<String> e() {
        return Arrays.asList(sku);
    }

    // whether it is acknowledged
    public boolean f() {
        return acknowledged;
    }
}

// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    // the response code; 0 is OK
    public int b() {
        return responseCode;
    }

    // the debug message
    public String a() {
        return debugMessage;
    }
}

// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConnectionListener {
    void onDisconnected();
    void onSetupFinished(BillingResult billingResult);
}

// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseQueryListener {
    void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases);
}

// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface SkuQueryListener {
    void onSkuDetails(BillingResult billingResult, List<SkuDetails> details);
}

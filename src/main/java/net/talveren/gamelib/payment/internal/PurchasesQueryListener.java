/*
 * Gathers owned purchases in two steps: this listener takes the in-app reply, and when
 * subscriptions are supported it sends a second query whose reply appends to the same list. The
 * pending operation stays open across both queries and is ended on every exit. On success the
 * handler gets the result given to the constructor and every collected record; on either failure
 * it gets the error and a null list.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import net.talveren.gamelib.core.MainThreadInvoker;

public class PurchasesQueryListener implements PurchasesResponseListener {

    public final BillingHelper helper;
    public final BillingHelper.PurchasesQueryCallback callback;
    public final List<PurchaseRecord> purchases;
    public final PaymentResult result;

    public PurchasesQueryListener(BillingHelper helper,
                                  BillingHelper.PurchasesQueryCallback callback,
                                  List<PurchaseRecord> purchases,
                                  PaymentResult result) {
        this.helper = helper;
        this.callback = callback;
        this.purchases = purchases;
        this.result = result;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        // handleQueryResult has already told the callback about the failure.
        if(!BillingHelper.handleQueryResult(helper, result, callback)) {
            helper.endAsync();
            return;
        }

        BillingHelper.addPurchases(helper, purchases, purchaseList);

        if (!BillingHelper.supportsSubscriptions(helper)) {
            helper.endAsync();
            MainThreadInvoker.runAsync(new PurchasesCallbackTask(helper, callback, this.result, purchases));
            return;
        }

        // The second query reuses the helper's client and the pending operation; if this reply
        // fails, the handler sees only the error, not the in-app records already collected.
        helper.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse (BillingResult result,
                                                          List<Purchase> purchaseList) {
                        helper.endAsync();
                        if (!BillingHelper.handleQueryResult(helper, result, callback)) {
                            return;
                        }
                        BillingHelper.addPurchases(helper, purchases, purchaseList);
                        MainThreadInvoker.runAsync(new PurchasesCallbackTask(helper, callback,
                                PurchasesQueryListener.this.result, purchases));
                    }
                });
    }

}

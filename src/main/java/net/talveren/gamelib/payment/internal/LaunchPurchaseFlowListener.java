/*
 * Receives the product-detail reply that launchPurchaseFlow requested and either ends the
 * launchPurchaseFlow operation with an error or passes the details to a LaunchBillingFlowTask on
 * the main thread. Each failure branch calls endAsync before the callback, so the callback can
 * start a new operation without beginAsync throwing.
 */
package net.talveren.gamelib.payment.internal;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;

public class LaunchPurchaseFlowListener implements SkuDetailsResponseListener {

    /**
     * Kept for LaunchBillingFlowTask, which reads the helper, activity and callback through this
     * listener.
     */
    public final BillingHelper helper;
    public final Activity activity;
    public final BillingHelper.PurchaseFlowCallback callback;

    public LaunchPurchaseFlowListener(BillingHelper helper, BillingHelper.PurchaseFlowCallback callback,
                                      Activity activity) {
        this.helper = helper;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        if (billingResult == null) {
            GLog.i(BillingHelper.TAG, "querySkuDetailsAsync result is null in launchPurchaseFlow.");
            helper.endAsync();
            if (callback != null) {
                ((PurchaseFlowHandler) callback).handle(new PaymentResult(BillingClient.BillingResponseCode.ERROR,
                        "BillingResult is null in launchPurchaseFlow."), null);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GLog.i(BillingHelper.TAG, "querySkuDetailsAsync result error in launchPurchaseFlow.");
            helper.endAsync();
            if (callback != null) {
                ((PurchaseFlowHandler) callback).handle(new PaymentResult(billingResult.getResponseCode(),
                        billingResult.getDebugMessage()), null);
            }
        } else {
            // An OK reply with no details is still an error; without this check the get(0) in
            // LaunchBillingFlowTask would throw.
            if (skuDetails == null || skuDetails.size() == 0) {
                GLog.i(BillingHelper.TAG, "querySkuDetailsAsync success but return empty sku list.");
                helper.endAsync();
                if (callback != null) {
                    ((PurchaseFlowHandler) callback).handle(new PaymentResult(
                            BillingClient.BillingResponseCode.ERROR, "Cannot get sku detail in launchPurchaseFlow"), null);
                }
                return;
            }
            // The operation stays pending; from here LaunchBillingFlowTask decides whether it
            // ends.
            MainThreadInvoker.runAsync(
                new LaunchBillingFlowTask(this, skuDetails)
            );
        }
    }

}

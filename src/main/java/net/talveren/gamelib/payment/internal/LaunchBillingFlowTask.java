/*
 * Opens the purchase screen for the product found by LaunchPurchaseFlowListener, which queues this
 * task on the main thread. A failed launch ends the pending operation and reports the code; a
 * successful one leaves launchPurchaseFlow pending and parks the callback in pendingFlowCallback,
 * where onPurchasesUpdated or ForceCancelTask picks it up.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import net.talveren.gamelib.core.GLog;

public class LaunchBillingFlowTask implements Runnable {

    public final LaunchPurchaseFlowListener listener;
    public final List<SkuDetails> skuDetails;

    public LaunchBillingFlowTask(LaunchPurchaseFlowListener listener,
                          List<SkuDetails> skuDetails) {
        this.listener = listener;
        this.skuDetails = skuDetails;
    }

    @Override
    public void run() {
        GLog.i(BillingHelper.TAG, "Start launchBillingFlow.");
        // Only the first detail is used; the listener hands over only non-empty lists, each from a
        // query for a single product.
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails.get(0))
                .setObfuscatedAccountId(listener.helper.obfuscatedAccountId)
                .build();

        BillingResult result = listener.helper.billingClient
                .launchBillingFlow(listener.activity, purchaseParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GLog.i(BillingHelper.TAG, "launchBillingFlow result error.");
            listener.helper.endAsync();
            if (listener.callback != null) {
                ((PurchaseFlowHandler) listener.callback).handle(
                        new PaymentResult(result.getResponseCode(), result.getDebugMessage()), null);
            }
        } else {
            listener.helper.pendingFlowCallback = listener.callback;
        }
    }

}

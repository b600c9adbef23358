/*
 * Cancels a purchase flow from outside: when the pending operation is launchPurchaseFlow, it ends
 * that operation so a new one can start and reports a user-cancel result to the waiting flow
 * callback; otherwise it does nothing.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;

import net.talveren.gamelib.core.GLog;

public class ForceCancelTask implements Runnable {

    public final BillingHelper helper;

    public ForceCancelTask(BillingHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        if (!"launchPurchaseFlow".equals(helper.asyncOperationName)) {
            return;
        }

        GLog.i(BillingHelper.TAG, "Forcibly canceling the current payment.");
        helper.endAsync();
        if (helper.pendingFlowCallback != null) {
            ((PurchaseFlowHandler)helper.pendingFlowCallback).handle(
                    new PaymentResult(BillingClient.BillingResponseCode.USER_CANCELED,
                            "Forced cancellation."), null);
        }
    }

}

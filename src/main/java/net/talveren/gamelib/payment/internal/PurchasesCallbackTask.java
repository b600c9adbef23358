/*
 * Delivers the collected purchase records, with the result given to PurchasesQueryListener, to the
 * query handler; PurchasesQueryListener queues it on the main thread. The callback must be a
 * PurchasesQueryHandler, and a null one is skipped.
 */
package net.talveren.gamelib.payment.internal;

import java.util.List;

public class PurchasesCallbackTask implements Runnable {

    public final BillingHelper.PurchasesQueryCallback callback;
    public final PaymentResult result;
    public final List<PurchaseRecord> purchases;

    public PurchasesCallbackTask(BillingHelper helper,
                                 BillingHelper.PurchasesQueryCallback callback,
                                 PaymentResult result, List<PurchaseRecord> purchases) {
        this.callback = callback;
        this.result = result;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        if (callback != null) {
            ((PurchasesQueryHandler) callback).handle(result, purchases);
        }
    }

}

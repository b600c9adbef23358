/*
 * Reports success with null data to the shop listener; it is the completion step of order
 * processing and runs even when no order could be made.
 */
package net.talveren.gamelib.payment.internal;

public class NotifySuccessTask implements Runnable {

    public final OrderPurchaseListener purchaseListener;

    public NotifySuccessTask(OrderPurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void run() {
        if (purchaseListener.parent.shopCallback.listener != null) {
            purchaseListener.parent.shopCallback.listener.onSuccess(null);
        }
    }

}

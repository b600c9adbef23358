/*
 * Delivers one payment event to the helper's event listener; the listener is read when the task
 * runs, so one cleared during the 100 ms delay gets nothing.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.payment.PaymentEvent;
import net.talveren.gamelib.payment.PaymentEventListener;

public class PaymentEventTask implements Runnable {

    public final BillingHelper helper;
    public final PaymentEvent event;

    public PaymentEventTask(BillingHelper helper, PaymentEvent event) {
        this.helper = helper;
        this.event = event;
    }

    @Override
    public void run() {
        PaymentEventListener listener = helper.eventListener;
        if (listener != null) {
            listener.onEvent(event);
        }
    }

}

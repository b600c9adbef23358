/*
 * Picks the Shop implementation that matches whichever Payment singleton is currently active.
 */
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentGLS;

class ShopFactory {
    public static Shop create() {
        Payment payment = Payment.getInstance();
        // A PaymentGLS payment gets ShopGLS, which adds an age group to purchase parameters.
        if (payment instanceof PaymentGLS) {
            return new ShopGLS((PaymentGLS)payment);
        } else {
            return new Shop(payment);
        }
    }
}

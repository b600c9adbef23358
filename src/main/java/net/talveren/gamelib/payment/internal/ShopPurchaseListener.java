/*
 * First step of the shop chain after a purchase: the success data is a PurchaseRecord, which goes
 * to the shop's processPurchase with an OrderPurchaseListener for the next step; errors go
 * straight to the shop listener.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

public class ShopPurchaseListener implements PaymentListener {
    public final Shop.PurchaseHandler shopCallback;
    public ShopPurchaseListener(Shop.PurchaseHandler shopCallback) {
        this.shopCallback = shopCallback;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (shopCallback.listener != null) {
            shopCallback.listener.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object data) {
        PurchaseRecord purchase = (PurchaseRecord)data;
        shopCallback.shop.processPurchase(purchase, new OrderPurchaseListener(this, purchase));
    }
}

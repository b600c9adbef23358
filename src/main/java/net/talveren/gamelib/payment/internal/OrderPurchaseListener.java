/*
 * Second step of the shop chain: once the shop accepts a purchase, it turns the record into an
 * order and hands a one-element list to processOrders, with OrderCreationListener finishing the
 * chain. Errors from processPurchase go straight to the shop listener.
 */
package net.talveren.gamelib.payment.internal;

import java.util.ArrayList;
import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Order;

import org.json.JSONException;

public class OrderPurchaseListener implements PaymentListener {
    public final ShopPurchaseListener parent;
    public final PurchaseRecord purchase;

    public OrderPurchaseListener(ShopPurchaseListener parent, PurchaseRecord purchase) {

        this.parent = parent;
        this.purchase = purchase;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (parent.shopCallback.listener != null) {
            parent.shopCallback.listener.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(Object data) {
        NotifySuccessTask task = new NotifySuccessTask(this);
        try {
            Order order = parent.shopCallback.shop.createOrder(purchase);
            List<Order> orderList = new ArrayList<Order>();
            orderList.add(order);
            OrderCreationListener listener = new OrderCreationListener(this, task, order);
            parent.shopCallback.shop.processOrders(orderList, listener);
        } catch (JSONException e) {
            GLog.i("Shop", "Create order error from purchase.");
            task.run();
        }
    }
}

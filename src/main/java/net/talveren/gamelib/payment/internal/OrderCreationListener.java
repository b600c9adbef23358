/*
 * Listener for processing the single order made from a purchase. Both outcomes run the completion
 * task, which reports success to the shop listener, so order errors are not passed on; on success
 * the order is then marked complete through completeOrder.
 */
package net.talveren.gamelib.payment.internal;

import java.util.List;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Order;

public class OrderCreationListener implements PaymentListener {
    public final OrderPurchaseListener orderOwner;
    public final Runnable completion;
    public final Order order;

    public OrderCreationListener(OrderPurchaseListener orderOwner, Runnable completion, Order order) {
        this.orderOwner = orderOwner;
        this.completion = completion;
        this.order = order;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        completion.run();
    }

    @Override
    public void onSuccess(Object data) {
        List<Order> orders = (List<Order>)data;
        completion.run();
        orderOwner.parent.shopCallback.shop.completeOrder(order);
    }
}

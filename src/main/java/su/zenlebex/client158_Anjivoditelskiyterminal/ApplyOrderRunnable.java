/*
 * Applies an order sent by the service to the main screen as a task posted by
 * ServiceCallback.onCurrentOrder: stores it, shows it and sets the order indicator.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

class ApplyOrderRunnable implements Runnable {
    final ServiceCallback callback;
    final Order order;

    ApplyOrderRunnable(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        this.callback.activity.setCurrentOrder(this.order);
        // This reads currentOrder after setCurrentOrder runs, so lastOrder gets whatever the
        // setter stored.
        this.callback.activity.lastOrder = this.callback.activity.currentOrder;
        this.callback.activity.orderView.showOrder(this.callback.activity.currentOrder);
        this.callback.activity.orderIndicator.setActive(this.callback.activity.currentOrder != null);
    }
}

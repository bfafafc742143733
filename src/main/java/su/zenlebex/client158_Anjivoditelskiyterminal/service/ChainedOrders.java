/*
 * Keeps at most one attached order for the service, guarded by this object's lock so attach, read
 * and decline don't interleave.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/**
 * The one order attached to follow the current one ("заказ вдогонку").
 */
class ChainedOrders {
    private final SkatService service;
    private Order order;

    ChainedOrders(SkatService service) {
        this.service = service;
    }

    synchronized void attach(int id) {
        // An id the data store doesn't know still gets an order that holds only that id, so
        // hasOrder becomes true either way; a second attach replaces the first.
        order = service.dataStore.orders.getById(id);

        if (order == null) {
            order = new Order();
            order.setId(id);
        }
    }

    synchronized boolean hasOrder() {
        return order != null;
    }

    synchronized Order getOrder() {
        return order;
    }

    synchronized void decline() {
        order = null;
    }
}

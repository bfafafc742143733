package su.zenlebex.client158_Anjivoditelskiyterminal.model;

/** A reserved order waiting in the driver's queue. */
public class PendingOrder {
    private final Order order;

    public PendingOrder(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}

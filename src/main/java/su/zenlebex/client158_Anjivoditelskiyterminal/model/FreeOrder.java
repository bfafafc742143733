/*
 * Wraps an Order for the free list and sends it through a Parcel as that order's JSON text:
 * writeToParcel hands the Parcel to Order, and CREATOR parses the text back into a new Order.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

/** An order offered to every driver (free list). */
public class FreeOrder implements Parcelable {
    public static final Parcelable.Creator<FreeOrder> CREATOR =
        Json.creator(o -> new FreeOrder(new Order(o)), FreeOrder[]::new);

    private final Order order;

    public FreeOrder(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        order.writeToParcel(out, flags);
    }
}

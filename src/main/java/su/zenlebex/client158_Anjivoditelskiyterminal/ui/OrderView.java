/*
 * Renders an order as multi-line text. describe builds the first line from the number and route,
 * and showOrder appends the comment and the formatted price when they are present. For a null
 * order it clears the text instead.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import su.zenlebex.client158_Anjivoditelskiyterminal.R;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/**
 * The order the driver works on: number, route, comment and price.
 */
public class OrderView extends TextView {

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One line for an order: its number and route. */
    public static String describe(Order order) {
        // A null source leaves nothing after the colon. The arrow part is added only when there is
        // a destination, so without one the line ends right after the source.
        String text = "№" + order.getId() + ": " + (order.getSource() != null ? order.getSource() : "");
        return order.getDestination() != null ? text + " → " + order.getDestination() : text;
    }

    public void showOrder(Order order) {
        if (order == null) {
            setText("");
            return;
        }
        StringBuilder text = new StringBuilder(describe(order));
        if (order.getComment() != null) {
            text.append('\n').append(order.getComment());
        }
        if (order.getPrice() != null) {
            text.append('\n').append(getContext().getString(R.string.order_price, order.getPrice().toPlainString()));
        }
        setText(text);
    }
}

package su.zenlebex.client158_Anjivoditelskiyterminal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows whether the driver has a current order: its background colour follows the activated state.
 */
public class OrderIndicator extends TextView {

    public OrderIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActive(boolean active) {
        setActivated(active);
    }
}

/*
 * Resets the main screen when the service reports a finished order: it may show a payment message,
 * hides the priority indicator and clears the current order.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.util.Log;
import android.view.View;

class OrderCompletedRunnable implements Runnable {
    final ServiceCallback callback;
    final boolean paymentReceived;

    OrderCompletedRunnable(ServiceCallback callback, boolean paymentReceived) {
        this.callback = callback;
        this.paymentReceived = paymentReceived;
    }

    @Override
    public void run() {
        Log.d("taxidriver", "Order completed2");

        // The payment message appears only when the service reports that payment was received.
        if(this.paymentReceived) {
            this.callback.activity.showMessage(this.callback.activity.getString(R.string.payment_received));
        }

        this.callback.activity.findViewById(R.id.priorityIndicator).setVisibility(View.GONE);
        // The view and the indicator read currentOrder back after clearing, so they follow
        // whatever setCurrentOrder(null) leaves in it.
        this.callback.activity.setCurrentOrder(null);
        this.callback.activity.orderView.showOrder(this.callback.activity.currentOrder);
        this.callback.activity.orderIndicator.setActive(this.callback.activity.currentOrder != null);
    }
}

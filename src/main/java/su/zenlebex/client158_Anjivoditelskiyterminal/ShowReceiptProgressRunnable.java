/*
 * Shows the shared progress dialog while the service generates a receipt, and arms a timeout task
 * that cancels the dialog if it is still up 20 s later.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.os.Handler;
import android.os.SystemClock;

class ShowReceiptProgressRunnable implements Runnable {
    final ServiceCallback callback;

    ShowReceiptProgressRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // This uses the activity's single progressDialog, the same one ReceiptTimeoutRunnable
        // checks and cancels.
        this.callback.activity.progressDialog.setMessage("Генерируем чек...");
        this.callback.activity.progressDialog.show();
        // The screen's handler runs the timeout 20 s later; a new receipt drops the earlier one's.
        Handler handler = this.callback.activity.handler;
        handler.removeCallbacksAndMessages(ReceiptTimeoutRunnable.class);
        handler.postAtTime(new ReceiptTimeoutRunnable(this), ReceiptTimeoutRunnable.class, SystemClock.uptimeMillis() + 20000);
    }
}

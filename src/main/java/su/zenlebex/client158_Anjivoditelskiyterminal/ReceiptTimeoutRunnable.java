/*
 * Ends a receipt wait that ShowReceiptProgressRunnable scheduled 20 s after showing the progress
 * dialog: it cancels the dialog and shows a long failure toast.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.widget.Toast;

class ReceiptTimeoutRunnable implements Runnable{
    final ShowReceiptProgressRunnable progressRunnable;

    ReceiptTimeoutRunnable(ShowReceiptProgressRunnable progressRunnable) {
        this.progressRunnable = progressRunnable;
    }

    @Override
    public void run() {
        // If the dialog has already closed by then, there is no cancel and no toast.
        if (this.progressRunnable.callback.activity.progressDialog.isShowing()) {
            this.progressRunnable.callback.activity.progressDialog.cancel();
            Toast.makeText(this.progressRunnable.callback.activity, this.progressRunnable.callback.activity.getString(R.string.check_register_fail), Toast.LENGTH_LONG).show();
        }
    }
}

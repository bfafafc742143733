package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.os.Handler;

class ShowReceiptProgressRunnable implements Runnable {
    final ServiceCallback callback;

    ShowReceiptProgressRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.progressDialog.setMessage("Генерируем чек...");
        this.callback.activity.progressDialog.show();
        // A Handler created here binds to the looper of the thread running this runnable. 20000 ms
        // means the timeout fires 20 s later.
        new Handler().postDelayed(new ReceiptTimeoutRunnable(this), 20000);
    }
}

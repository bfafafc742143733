/*
 * Runs the driver's screen: on create it binds to the service, registers a ServiceCallback with it
 * and asks it to sync, then turns callback events into view updates. The current order is held in
 * currentOrder and drawn by updateScreen into the order view and indicator. Other orders live as
 * one TextView each in orderList, tagged with the order id, so later events can rewrite or remove
 * that line. Short states go to statusText, figures to messageText, timers to secondsText and the
 * timer rows, and anything to acknowledge to an AlertDialog; onDestroy undoes the binding, timer
 * and queued handler work.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import status.OrderStatus;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatService;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.SkatService;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.TaxometrResult;
import su.zenlebex.client158_Anjivoditelskiyterminal.ui.OrderIndicator;
import su.zenlebex.client158_Anjivoditelskiyterminal.ui.OrderView;

/**
 * The driver's screen: shows what the service reports through {@link ServiceCallback}.
 */
public class MainActivity extends Activity {
    /**
     * Main-thread handler; onDestroy drops everything still queued on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<RegionPolygon> regionPolygons = new ArrayList<>();
    /**
     * Daemon timer for the button countdown; once onDestroy cancels it, schedule throws
     * IllegalStateException.
     */
    final Timer timer = new Timer(true);
    /**
     * Only one countdown runs: startButtonTimer cancels the previous task first.
     */
    ServiceCallback.ButtonTimerTask buttonTask;
    /**
     * Null until the service connects and again after it disconnects; refreshOrders returns early
     * meanwhile.
     */
    ISkatService skat;
    ServiceCallback callback;
    OrderView orderView;
    OrderIndicator orderIndicator;
    Order currentOrder;
    Order lastOrder;
    ProgressDialog progressDialog;
    boolean pauseAllowed;
    CurrencyInfo currencyInfo;
    /**
     * volatile so a write on one thread is seen by reads on others.
     */
    volatile int taxometerId;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ISkatService s = ISkatService.Stub.asInterface(binder);
            // A null interface leaves skat unset and registers nothing.
            if (s == null) {
                return;
            }
            skat = s;
            try {
                // Registering before syncData lets events sent during the sync reach callback.
                skat.registerServiceCallback(callback);
                skat.syncData();
            } catch (RemoteException e) {
                Log.d("taxidriver", "Не удалось подписаться на службу", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection drops without unbinding; later refreshOrders calls then do
            // nothing.
            skat = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        orderView = findViewById(R.id.orderView);
        orderIndicator = findViewById(R.id.orderIndicator);
        progressDialog = new ProgressDialog(this);
        // callback must exist before bindService, since onServiceConnected registers it.
        callback = new ServiceCallback(this);
        // Needs the content view, because it writes the currency symbol into R.id.currency.
        reloadSettings();
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, SkatService.class), connection, BIND_AUTO_CREATE);
        // without it GPS stays off on a device and the taximeter measures no distance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Before API 23 location permission comes with installation, hence the version check.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its task no longer touches this activity's views.
        timer.cancel();
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
        // After a disconnect, skat is null and there is nothing to unregister from.
        if (skat != null) {
            try {
                skat.unregisterServiceCallback(callback);
            } catch (RemoteException e) {
                Log.d("taxidriver", "Не удалось отписаться от службы", e);
            }
        }
        // Unbinding comes after unregistering, which still needs the live binder.
        unbindService(connection);
        super.onDestroy();
    }

    private void text(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void status(String text) {
        text(R.id.statusText, text);
    }

    private void info(String text) {
        text(R.id.messageText, text);
    }

    private void putLine(Order order, String text) {
        LinearLayout list = findViewById(R.id.orderList);
        // Lines are found by the order id tag; findViewWithTag compares with equals, so Integer
        // ids match by value and repeated events for one order rewrite a single line.
        TextView line = list.findViewWithTag(order.getId());
        if (line == null) {
            line = new TextView(this);
            line.setTag(order.getId());
            list.addView(line);
        }
        line.setText(text);
    }

    private void removeLine(Integer id) {
        LinearLayout list = findViewById(R.id.orderList);
        list.removeView(list.findViewWithTag(id));
    }

    private void applyOrder(Order order) {
        setCurrentOrder(order);
        updateScreen();
    }

    void setCurrentOrder(Order order) {
        currentOrder = order;
        // The priority indicator is visible exactly while an order is current.
        findViewById(R.id.priorityIndicator).setVisibility(order != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws from currentOrder, so it must run after setCurrentOrder, as applyOrder does.
     */
    void updateScreen() {
        orderView.showOrder(currentOrder);
        orderIndicator.setActive(currentOrder != null);
    }

    void refresh() {
        updateScreen();
        refreshOrders();
    }

    void showMessage(String text) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    void showNotice(String title, String text, boolean urgent) {
        // An urgent notice is not cancelable, so only its OK button closes it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setCancelable(!urgent)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    void showServerMessage(String msg) {
        showMessage(msg);
    }

    void showAlert(String msg) {
        showMessage(msg);
    }

    void showTypedMessage(String text, int type) {
        // Closes a running progress dialog before the message appears.
        progressDialog.dismiss();
        showMessage(text);
    }

    void showTextResource(int resId) {
        showMessage(getString(resId));
    }

    void showPreorder(int type, String preorder) {
        showMessage(preorder);
    }

    void showPhoneNumber(String phoneNumber) {
        showMessage(getString(R.string.phone, phoneNumber));
    }

    void showStatus() {
        showMessage(((TextView) findViewById(R.id.statusText)).getText().toString());
    }

    void showLoginDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText login = new EditText(this);
        login.setHint(R.string.login_hint);
        EditText password = new EditText(this);
        password.setHint(R.string.password_hint);
        form.addView(login);
        form.addView(password);
        // Fields are read only when OK is pressed and sent to the service as plain strings.
        new AlertDialog.Builder(this).setTitle(R.string.login_title).setView(form)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    try {
                        skat.login(login.getText().toString(), password.getText().toString());
                    } catch (RemoteException e) {
                        Log.d("taxidriver", "Вход не передан службе", e);
                    }
                }).show();
    }

    void showGreeting(boolean b, String hello) {
        text(R.id.headerText, hello);
    }

    void showHeaderInfo(String title, String subtitle, String details) {
        List<String> parts = new ArrayList<>();
        // Null and empty parts are dropped, e.g. ("Shift", "", "Car 5") gives "Shift\nCar 5" with
        // no blank line.
        for (String s : new String[] {title, subtitle, details}) {
            if (!TextUtils.isEmpty(s)) {
                parts.add(s);
            }
        }
        text(R.id.headerText, TextUtils.join("\n", parts));
    }

    void updateDriverStatus(boolean hasOrder, String name) {
        status(getString(hasOrder ? R.string.driver_busy : R.string.driver_free, name));
    }

    void setState(int state) {
        status(getString(R.string.state, state));
    }

    void setShiftState(int state) {
        status(getString(R.string.shift_state, state));
    }

    void handleRegistered() {
        status(getString(R.string.registered));
    }

    void handleUnregister() {
        status(getString(R.string.unregistered));
    }

    void setQueuePosition(int position) {
        status(getString(R.string.queue_position, position));
    }

    void showConnectionLost() {
        status(getString(R.string.connection_lost));
    }

    void setAvailable(boolean available) {
        status(getString(available ? R.string.available : R.string.unavailable));
    }

    void setTaxometr(int taxometr) {
        status(getString(R.string.taxometr, taxometr));
    }

    void updateRegions() {
        status(getString(R.string.regions_loaded));
    }

    void showPosition(String position) {
        status(position);
    }

    void showAmount(String label, double amount) {
        // %.2f follows the default locale, e.g. 12.5 shows as "12,50" in a Russian locale.
        info(String.format("%s %.2f", label, amount));
    }

    void showPaymentInfo(String text, String s, double amount) {
        info(String.format("%s: %.2f %s", text, amount, s));
    }

    void showAmountWithCode(String s, double amount, int code) {
        // e.g. ("RUB", 150.0, 3) shows "150.00 RUB (3)" where the locale uses a point.
        info(String.format("%.2f %s (%d)", amount, s, code));
    }

    void showCountMessage(String text, int count) {
        info(text + ": " + count);
    }

    void setCounter(int count) {
        info(getString(R.string.counter, count));
    }

    void updateOpo(int n, int opoId) {
        // The string gets opoId first and n second, the reverse of the parameter order.
        info(getString(R.string.opo, opoId, n));
    }

    void updateClients(int n, int client) {
        info(getString(R.string.clients, n, client));
    }

    void setGlobalExtras(List<GlobalExtra> extraList) {
        List<String> names = new ArrayList<>();
        for (GlobalExtra e : extraList) {
            names.add(e.getName());
        }
        // An empty list joins to "" and clears the text.
        info(TextUtils.join(", ", names));
    }

    void showCheckedActions(List<String> checkedActions) {
        info(TextUtils.join(", ", checkedActions));
    }

    void updateCheckedActions(List<String> checkedActions) {
        showCheckedActions(checkedActions);
    }

    void openOrderLog(String orderLogId) {
        showOrderLog(orderLogId, true);
    }

    void showOrderLog(String orderLogId, boolean b) {
        info(getString(R.string.order_log, orderLogId));
    }

    void showNewOrder(int i) {
        info(getString(R.string.new_order, i));
    }

    void updateSecondsLeft(int seconds) {
        text(R.id.secondsText, getString(R.string.seconds_left, seconds));
    }

    void setTimes(int t, int n, int res) {
        // Integer division, e.g. t = 90500 shows as 90; res is passed unchanged.
        text(R.id.secondsText, getString(R.string.times, t / 1000, n / 1000, res));
    }

    void setWaitTimes(int t, int n) {
        text(R.id.secondsText, getString(R.string.wait_times, t / 1000, n / 1000));
    }

    void setPeriod(int period) {
        text(R.id.secondsText, getString(R.string.period, period));
    }

    void updateTimers(boolean timerRed, boolean timerPaused, int timerSeconds, boolean arrivalRed, boolean arrivalRunning) {
        TextView t1 = findViewById(R.id.timerText);
        int seconds = Math.abs(timerSeconds);
        // A negative value gets a leading minus, e.g. -75 shows "-01:15"; minutes are not wrapped,
        // so 3725 shows "62:05".
        String time = String.format("%s%02d:%02d", timerSeconds < 0 ? "-" : "", seconds / 60, seconds % 60);
        // a paused timer with no arrival timer running: no timer runs, the row stays blank
        t1.setText(timerPaused && !arrivalRunning ? "" : time + (timerPaused ? " " + getString(R.string.pause) : ""));
        t1.setTextColor(timerRed ? Color.RED : Color.BLACK);
        TextView t2 = findViewById(R.id.timer2Text);
        // Only the visibility and color of the second row change here.
        t2.setVisibility(arrivalRunning ? View.VISIBLE : View.GONE);
        t2.setTextColor(arrivalRed ? Color.RED : Color.BLACK);
    }

    void startButtonTimer(int delaySeconds) {
        if (buttonTask != null) {
            buttonTask.cancel();
        }
        Button button = findViewById(R.id.timerButton);
        button.setVisibility(View.VISIBLE);
        // ButtonTimerTask is an inner class of ServiceCallback, so it is created through the
        // callback instance.
        buttonTask = callback.new ButtonTimerTask(button);
        // After delaySeconds, widened to long before multiplying, the task runs and then repeats
        // every second until cancelled.
        timer.schedule(buttonTask, delaySeconds * 1000L, 1000);
    }

    void setStandingActivateEnabled(boolean enabled) {
        findViewById(R.id.standActivateButton).setEnabled(enabled);
    }

    void startOrder(Order order) {
        applyOrder(order);
    }

    void assignOrder(Order order) {
        applyOrder(order);
    }

    void acceptOrder(Order order) {
        removeLine(order.getId());
        // Accepting moves the order from the list to the current slot.
        applyOrder(order);
    }

    void rejectOrder(Order order) {
        removeLine(order.getId());
    }

    void hideOrder() {
        // Only the view is cleared; currentOrder and the indicator stay, so the next updateScreen
        // shows the order again.
        orderView.showOrder(null);
    }

    void showOrderInfo(Order order) {
        orderView.showOrder(order);
    }

    void showOrderDetails(Order order) {
        orderView.showOrder(order);
    }

    void updateOrderDetails(Order order) {
        orderView.showOrder(order);
    }

    void updateOrder(Order order, boolean notify) {
        // Objects.equals compares the boxed ids by value and tolerates a null id.
        boolean current = currentOrder != null && Objects.equals(currentOrder.getId(), order.getId());

        // Three cases: a running current order is redrawn; any ended order loses its list line
        // and, if current, empties the current slot; any other running order gets or updates its
        // line. E.g. current id 7 arriving with COMPLETED ends with currentOrder null.
        if (current && !OrderStatus.isFinal(order.getStatus())) {
            applyOrder(order);
        } else if (OrderStatus.isFinal(order.getStatus())) {
            removeLine(order.getId());

            if (current) {
                applyOrder(null);
            }
        } else {
            receiveOrder(order, notify);
        }
    }

    void showOrderOffer(Order order) {
        receiveOrder(order, true);
    }

    void receiveOrder(Order order, boolean notify) {
        // notify does not change the display; each call writes the order's one-line description.
        putLine(order, OrderView.describe(order));
    }

    void addPreorder(Order order) {
        putLine(order, getString(R.string.preorder, OrderView.describe(order)));
    }

    void cancelPreorder(int id) {
        removeLine(id);
    }

    void closePreorder(int id) {
        removeLine(id);
    }

    void showCurrentOrders() {
        refreshOrders();
    }

    void refreshOrders() {
        if (skat == null) {
            return;
        }
        // The list is cleared before the call, so a RemoteException leaves it empty; preorder
        // lines are dropped too unless the service returns them.
        try {
            ((LinearLayout) findViewById(R.id.orderList)).removeAllViews();
            for (Object o : skat.getReservedOrders()) {
                // Elements arrive as Object, so the service must return Order instances or the
                // cast fails.
                receiveOrder((Order) o, false);
            }
        } catch (RemoteException e) {
            Log.d("taxidriver", "Список заказов не получен", e);
        }
    }

    void reloadSettings() {
        // pause_allowed counts as false when the setting is missing.
        pauseAllowed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pause_allowed", false);
        currencyInfo = CurrencyInfo.get(this);
        text(R.id.currency, currencyInfo.symbol);
    }

    void resetTaxometr() {
        text(R.id.priceLabel, "0");
        text(R.id.distanceTextView, "0.00 km");
        text(R.id.totalTimeTextView, "00:00:00");
        text(R.id.standTimeTextView, "00:00:00");
    }

    void showTaxometrResult(TaxometrResult result, int code, Order order) {
        if (result != null) {
            // toPlainString avoids exponent form, e.g. 1E+3 shows as 1000; a null result leaves
            // the price unchanged.
            text(R.id.priceLabel, result.getPayable().toPlainString());
        }
    }
}

/*
 * Exercises MainActivity under Robolectric, either by calling its callback object directly or by
 * binding it to a StubConnection, then reading views, dialogs and toasts. setUp builds a resumed
 * activity and keeps its callback in cb. The tests drain the main looper with idle() before each
 * check, so they read callback effects only after queued work has run. Tests that bind wait on
 * background traffic with c.await and move the looper clock with idleFor for timers and timeouts,
 * and tearDown closes any connection a test opened.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatService;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.StubConnection;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.SkatService;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.TaxometrResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceCallback cb;
    /**
     * A flat record of proxy calls: each method name followed by its arguments, in call order.
     */
    final List<Object> calls = new ArrayList<>();
    /**
     * Set only by bind, and null in tests that never bind.
     */
    StubConnection c;

    @Before
    public void setUp() {
        // Set before the activity exists, so dot-decimal expectations such as 150.50 and 1.23 km
        // hold on any host locale.
        Locale.setDefault(Locale.US);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        cb = activity.callback;
    }

    @After
    public void tearDown() {
        if (c != null) {
            c.close();
        }
    }

    void idle() {
        // Runs the tasks due on the main looper now without moving its clock; delayed work needs
        // idleFor.
        shadowOf(getMainLooper()).idle();
    }

    /** Binds the screen to a service logged in to the server stand-in. */
    ISkatService bind() throws Exception {
        c = new StubConnection();
        // Delivers the binder as onServiceConnected would, with a null component name. The
        // returned skat is whatever the activity set from it.
        activity.connection.onServiceConnected(null, c.binder);
        return activity.skat;
    }

    String text(int id) {
        // Every id passed in must name a TextView or a subclass such as a Button, or the cast
        // fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Order order(int id, String dest) throws Exception {
        // Builds an order with price 250, a comment, a full source and a destination street only.
        // describe then gives the number, the source address and an arrow with that street.
        return new Order(new JSONObject("{\"id\":" + id + ",\"price\":250,\"comment\":\"у подъезда\","
                + "\"source\":{\"city\":\"Омск\",\"street\":\"Ленина\",\"house\":\"1\"},"
                + "\"destination\":{\"street\":\"" + dest + "\"}}"));
    }

    String lines() {
        LinearLayout list = activity.findViewById(R.id.orderList);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A bar follows every line, so an empty list gives an empty string and a single line
            // ends in a bar.
            s.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return s.toString();
    }

    AlertDialog dialog() {
        // Returns the latest AlertDialog Robolectric saw, which may be the progress dialog itself,
        // or null when none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void fakeService(List<Order> reserved) {
        // Replaces the bound service with a proxy that records each call. It returns the given
        // list from getReservedOrders and null from every other method.
        activity.skat = (ISkatService) Proxy.newProxyInstance(ISkatService.class.getClassLoader(),
                new Class<?>[] {ISkatService.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    if (a != null) {
                        calls.addAll(Arrays.asList(a));
                    }
                    return m.getName().equals("getReservedOrders") ? reserved : null;
                });
    }

    @Test
    public void currentOrderIsShownAndClearedOnCompletion() throws Exception {
        Order o = order(7, "Мира");
        cb.onCurrentOrder(o);
        idle();
        assertSame(o, activity.lastOrder);
        assertEquals("№7: Омск, Ленина, 1 → Мира\nу подъезда\nЦена: 250", text(R.id.orderView));
        assertTrue(activity.orderIndicator.isActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.priorityIndicator).getVisibility());

        // Completion without payment clears the view and both indicators and shows no dialog.
        cb.onOrderCompleted(false);
        idle();
        assertNull(activity.currentOrder);
        assertEquals("", text(R.id.orderView));
        assertFalse(activity.orderIndicator.isActivated());
        assertEquals(View.GONE, activity.findViewById(R.id.priorityIndicator).getVisibility());
        assertNull(dialog());

        cb.onCurrentOrder(o);
        // Both callbacks come before a single idle; the completion with true ends with the payment
        // dialog and the indicator off.
        cb.onOrderCompleted(true);
        idle();
        assertEquals("Оплата получена", shadowOf(dialog()).getMessage().toString());
        assertFalse(activity.orderIndicator.isActivated());

        // a finished taximeter trip leaves the screen too
        ISkatService skat = bind();
        skat.requestRates();
        // Waits until the binder reports ready after the rate request before starting the
        // taximeter.
        c.await(c.binder::isReady);
        skat.startTaximeter(1);
        idle();
        assertEquals(c.binder.getCurrentOrder().getId(), activity.currentOrder.getId());
        // After estimateFare with these arguments, the screen is expected to hold no current
        // order.
        skat.estimateFare(0, true, false);
        idle();
        assertNull(activity.currentOrder);
    }

    @Test
    public void meterReadingResultAndReset() throws Exception {
        // The settings are committed synchronously, then onSettingsChanged makes the screen pick
        // them up; the currency setting gives the dollar sign below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("pause_allowed", true).putString("currency", "usd").commit();
        cb.onSettingsChanged();
        cb.onCurrentOrder(order(7, "Мира"));
        // Worked numbers: 1234 divided by 1000 gives 1.23 km, 15050 hundredths give 150.50, 3725 s
        // give 01:02:05 and 65 s give 00:01:05. The values 2 and 40f give "2 (40 km/h)".
        cb.onTaxometrUpdate(true, 1234f, 15050, 3725, 2, "-10%", 40f, 0, 65, true, "Город", "25", "5");
        idle();
        assertEquals("Омск, Ленина, 1 → Мира", text(R.id.taxRoutePointsView));
        assertEquals("150.50", text(R.id.priceLabel));
        assertEquals("$", text(R.id.currency));
        assertEquals("01:02:05", text(R.id.standTimeTextView));
        assertEquals("00:01:05", text(R.id.totalTimeTextView));
        assertEquals("1.23 km", text(R.id.distanceTextView));
        assertEquals("2 (40 km/h)", text(R.id.stopPauseTextView));
        assertEquals("-10%", text(R.id.discountTextView));
        assertEquals("Город", text(R.id.rateName));
        assertEquals("Км: 25", text(R.id.kmCostLabel));
        assertEquals("Простой: 5", text(R.id.standCostLabel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.standActivateButton).getVisibility());
        View pause = activity.findViewById(R.id.taxometrPauseButton);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertTrue(pause.isSelected());
        assertEquals("Старт", text(R.id.taxometrPauseButton));
        assertFalse(activity.findViewById(R.id.taxometrBg).isEnabled());

        // A result total of 150.50 shows as 151, the half-up rounding to whole units that
        // getPayable gives.
        cb.onTaxometrResult(null, new TaxometrResult(new BigDecimal("150.50"), new ArrayList<>()), 0);
        idle();
        assertEquals("151", text(R.id.priceLabel));

        cb.onTaxometrReset();
        idle();
        assertEquals("0", text(R.id.priceLabel));
        assertEquals("0.00 km", text(R.id.distanceTextView));
        assertEquals("00:00:00", text(R.id.totalTimeTextView));
    }

    @Test
    public void timersCountDown() throws Exception {
        // 125 s shows as 02:05 followed by the pause word, in red.
        cb.onTimerUpdate(true, true, false, 125, false, true);
        cb.onTimesWithResult(5, 10, 1);
        // Standing state 1 is expected to disable the stand button.
        cb.onStandingChanged(1);
        idle();
        TextView timer = activity.findViewById(R.id.timerText);
        assertEquals("02:05 Пауза", timer.getText().toString());
        assertEquals(Color.RED, timer.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer2Text).getVisibility());
        assertEquals("5 / 10 с (1)", text(R.id.secondsText));
        assertFalse(activity.findViewById(R.id.standActivateButton).isEnabled());

        cb.onButtonTimer(0);
        idle();
        // The button text appears only after some real time, so this polls up to 100 times at 20
        // ms, draining the looper each time, before checking the bracketed value.
        for (int i = 0; i < 100 && text(R.id.timerButton).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("[60]", text(R.id.timerButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timerButton).getVisibility());
    }

    @Test
    public void messagesDialogsAndReceiptTimeout() throws Exception {
        cb.onServerMessage("Смена закрыта");
        idle();
        assertEquals("Смена закрыта", shadowOf(dialog()).getMessage().toString());

        // A notice with true is expected to be non-cancelable, with its title and message set.
        cb.onNotice("Внимание", "Проверьте документы", true);
        idle();
        assertEquals("Внимание", shadowOf(dialog()).getTitle().toString());
        assertEquals("Проверьте документы", shadowOf(dialog()).getMessage().toString());
        assertFalse(shadowOf(dialog()).isCancelable());

        // a receipt answered in time leaves no timeout behind for the next one
        cb.onReceiptGenerating();
        idle();
        cb.onTypedMessage(0, "Чек");
        idle();
        // Moves the clock 15 s with nothing pending. The second receipt below must then still show
        // at 6 s and be closed with the failure toast by 20 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        cb.onReceiptGenerating();
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.progressDialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(activity.getString(R.string.check_register_fail), ShadowToast.getTextOfLatestToast());

        // a screen that goes leaves no progress behind
        cb.onReceiptGenerating();
        idle();
        // Tearing the screen down while progress is showing must leave the dialog closed.
        controller.pause().stop().destroy();
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void receiptProgressEndsWithTheCheckOrItsError() throws Exception {
        ISkatService skat = bind();
        // Check 1001 should end in a second dialog with the receipt text, while the progress
        // dialog is hidden but keeps its message.
        skat.requestCheck(1001, true);
        c.await(() -> dialog() != null && dialog() != activity.progressDialog);
        assertEquals("Генерируем чек...", shadowOf(activity.progressDialog).getMessage().toString());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Заказ №501: Баумана, 10 - Пушкина, 5, оплата наличными, итого 250",
                shadowOf(dialog()).getMessage().toString());

        // An unknown order number gives the server's error text as the dialog message.
        skat.requestCheck(9999, true);
        c.await(() -> shadowOf(dialog()).getMessage().toString().equals("ORDER_NOT_FOUND"));

        // Without the rq.ordercheck feature and after a resync, the check for 1002 still arrives,
        // and 20 s later neither progress nor a failure toast remains.
        c.server.features.remove("rq.ordercheck");
        skat.resync();
        c.await(() -> c.binder.isConnected());
        skat.requestCheck(1002, false);
        c.await(() -> shadowOf(dialog()).getMessage().toString().startsWith("Заказ №502"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(activity.progressDialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionIsShown() throws Exception {
        bind();
        // Dropped clients show the lost-connection status; checkConnection brings the status line
        // back to 0.
        c.server.dropClients();
        c.await(() -> text(R.id.statusText).equals("Нет связи с сервером"));
        c.binder.checkConnection();
        c.await(() -> text(R.id.statusText).equals("Состояние: 0"));
    }

    @Test
    public void timerRowCountsDownOverdueAndClears() throws Exception {
        ISkatService skat = bind();
        skat.updateOrder(order(7, "Мира"));
        idle();
        // Confirming starts a 07:00 countdown. After 541 s it reads 420 − 541 = −121 s, shown as
        // -02:01, so it keeps counting past zero.
        skat.confirmOrder(7);
        idle();
        assertEquals("07:00", text(R.id.timerText));
        assertEquals("Состояние: 2", text(R.id.statusText));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(541));
        assertEquals("-02:01", text(R.id.timerText));

        // Starting the trip empties the timer and hides the second timer row.
        skat.startTrip();
        idle();
        assertEquals("", text(R.id.timerText));
        assertEquals(View.GONE, activity.findViewById(R.id.timer2Text).getVisibility());

        // the status line follows the current order, down to none when the dispatcher ends it
        c.await(() -> text(R.id.statusText).equals("Состояние: 4"));
        // A pushed status 95 for order 7 takes the status line down to 0.
        c.server.push("$ORDSTATUS;7;95");
        c.await(() -> text(R.id.statusText).equals("Состояние: 0"));
    }

    @Test
    public void driverStatusHeaderAndInfo() throws Exception {
        cb.onDriverStatus("Иванов", true);
        // The null middle part is left out, giving two header lines.
        cb.onHeaderInfo("Смена 5", null, "Баланс 100");
        // 12.5 is shown with two decimals, as 12.50 after the label.
        cb.onAmount("Баланс", 12.5);
        idle();
        assertEquals("Иванов: на заказе", text(R.id.statusText));
        assertEquals("Смена 5\nБаланс 100", text(R.id.headerText));
        assertEquals("Баланс 12.50", text(R.id.messageText));

        cb.onConnectionLost();
        idle();
        assertEquals("Нет связи с сервером", text(R.id.statusText));
    }

    @Test
    public void orderAndPreorderListLines() throws Exception {
        // The update for order 2 replaces its line in place rather than adding one.
        cb.onOrderOffered(order(1, "Мира"));
        cb.onOrderReceived(order(2, "Мира"), true);
        cb.onOrderUpdated(order(2, "Садовая"), false);
        idle();
        assertEquals("№1: Омск, Ленина, 1 → Мира|№2: Омск, Ленина, 1 → Садовая|", lines());

        // Rejecting 1 and accepting 2 take both off the list. The accepted order moves to the
        // order view, where its later update shows, and preorder 3 gets its own prefixed line.
        cb.onOrderRejected(order(1, "Мира"));
        cb.onOrderAccepted(order(2, "Садовая"));
        cb.onPreorderAccepted(order(3, "Мира"));
        cb.onOrderUpdated(order(2, "Лесная"), false);
        idle();
        assertEquals("Предварительный №3: Омск, Ленина, 1 → Мира|", lines());
        assertTrue(text(R.id.orderView).startsWith("№2: Омск, Ленина, 1 → Лесная"));

        cb.onPreorderCancelled(3);
        idle();
        assertEquals("", lines());

        // With the proxy service, onOrdersChanged rebuilds the list from getReservedOrders,
        // leaving only order 4.
        fakeService(Arrays.asList(order(4, "Мира")));
        cb.onOrdersChanged();
        idle();
        assertEquals("№4: Омск, Ленина, 1 → Мира|", lines());
    }

    @Test
    public void finalAndRejectedOrdersLeaveTheList() throws Exception {
        ISkatService skat = bind();
        skat.requestReservedOrders();
        c.await(() -> lines().startsWith("№1003"));
        // also when it is the current order
        skat.arriveForReservedOrder(1003);
        idle();
        c.server.push("$ORDSTATUS;1003;95");
        c.await(() -> lines().isEmpty());

        // Waits until the binder knows free order 1002 before reserving it. Once reserved it is
        // listed, and rejecting it removes the line.
        skat.requestFreeOrders();
        c.await(() -> c.binder.getOrder(1002) != null);
        skat.reserveOrder(1002);
        c.await(() -> lines().startsWith("№1002"));
        skat.rejectOrder(1002);
        c.await(() -> lines().isEmpty());
    }

    @Test
    public void loginDialogHandsCredentialsToService() throws Exception {
        fakeService(null);
        cb.onShowLoginDialog();
        idle();
        AlertDialog d = dialog();
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText("driver1");
        ((EditText) form.getChildAt(1)).setText("secret");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // calls holds exactly the method name and the two typed values, so the positive button
        // makes no other service call.
        assertEquals(Arrays.asList("login", "driver1", "secret"), calls);

        cb.unregister();
        idle();
        assertEquals("Вы вышли из системы", text(R.id.statusText));
    }

    @Test
    public void asksForLocationAtStartAndServiceIsOfLocationType() throws Exception {
        // Startup asks for fine location only, the service is declared with the location
        // foreground type, and the package requests the matching foreground-service permission.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        PackageManager pm = activity.getPackageManager();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, pm.getServiceInfo(new ComponentName(activity, SkatService.class), 0).getForegroundServiceType());
        assertTrue(Arrays.asList(pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.FOREGROUND_SERVICE_LOCATION));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission already granted, a freshly built activity requests nothing.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }
}

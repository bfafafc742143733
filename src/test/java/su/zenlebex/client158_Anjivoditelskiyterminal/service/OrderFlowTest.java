/*
 * Drives whole order lifecycles through SkatServiceBinder against a StubServer. Each test starts
 * from a logged-in StubConnection with rates loaded. Orders come in through updateOrder or are
 * saved straight into the service's data store, and the tests then call binder methods and wait
 * for the protocol lines the server receives. A recording IServiceCallback appends every callback
 * as text to screen, so tests check what the UI hears by matching those strings. Tests cross-check
 * order state in three places: the binder's current order and status, the stored Order rows in
 * dataStore, and whether the taxometr is running.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.RemoteException;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback;
import su.zenlebex.client158_Anjivoditelskiyterminal.R;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/** The driver works orders through the binder against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    private StubConnection c;
    private SkatServiceBinder binder;
    /**
     * Holds the text of every recorded callback in the form the assertions match, such as
     * "onStateChanged [1]"; it is cleared mid-test where only later calls matter.
     */
    private final List<String> screen = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        c = new StubConnection();
        binder = c.binder;
        binder.registerServiceCallback(StubConnection.recorder(IServiceCallback.class, screen));
        // Offered orders carry rate 1 and later steps look up rate 2, so setup waits until the
        // binder reports ready after the rate request.
        binder.requestRates();
        c.await(binder::isReady);
    }

    @After
    public void close() {
        c.close();
    }

    /** An order as the server offers it to the driver (status 1). */
    private static Order offered(int id) throws Exception {
        // Rate 1 here charges a landing of 100, 25.5 per km and 5 per minute, with 3 free minutes;
        // the fare assertions below are built from these figures. The single-quoted keys rely on
        // org.json's lenient parser.
        return new Order(new JSONObject("{'id':" + id + ",'status':1,'comment':'Подъезд 2','source':{'city':'Казань','street':'Баумана','house':'10'},"
            + "'destination':{'street':'Пушкина','house':'5'},'rate':{'id':1,'name':'Город','landing':100,'km':25.5,'minute':5,'freeWait':3}}"));
    }

    @Test
    public void orderFromConfirmationToClose() throws Exception {
        // The order arrives with status 1 and becomes the current one, so the status stays 1 until
        // the driver confirms.
        binder.updateOrder(offered(1001));
        binder.syncOrder();
        assertEquals(1001, (int) binder.getCurrentOrder().getId());
        assertEquals(1, binder.getStatus());

        // The 7 passed to confirmOrder goes into the $CFRM line after the order id, and the status
        // moves to 2.
        binder.confirmOrder(7);
        c.awaitSent("$CFRM;1001;7");
        assertEquals(2, binder.getStatus());

        // Arrival sends $ONPLACE, moves the order to status 3 and starts the waiting clock.
        binder.arriveAtOrder(1001);
        c.awaitSent("$ONPLACE;1001");
        assertEquals(3, binder.getStatus());
        assertTrue(c.service.orderState.waiting);
        // the free wait of rate 1 counts down from 3 minutes
        c.await(() -> screen.stream().anyMatch(s -> s.startsWith("onTimerUpdate") && s.contains(", 180, ")));

        binder.startTrip();
        c.awaitSent("$ORDST;1001;4");
        // The summary joins source, destination and comment with semicolons, each address being
        // its given parts joined by comma and space; the destination has no city, so it reads
        // "Пушкина, 5".
        assertEquals("Казань, Баумана, 10;Пушкина, 5;Подъезд 2", binder.getCurrentOrderSummary());

        binder.completeOrder(1001);
        // No distance was passed, so the total in the $CMPLT line equals the landing of 100; the
        // completion is also written to the order journal file.
        c.await(() -> c.server.received().stream().anyMatch(l -> l.startsWith("$CMPLT;1001;100;")));
        assertTrue(new String(Files.readAllBytes(c.service.orderJournal.file.toPath())).contains("COMPLETED;1001;100;"));
        // Field 7 of a $CMPLT line is the receipt text, as in the other tests
        // ("$CMPLT;id;total;…;text"). Its first comma-separated part, the rate part, must also
        // appear in the check text.
        String receipt = c.server.received().stream().filter(l -> l.startsWith("$CMPLT;1001;")).findFirst().get().split(";")[7];
        assertTrue(receipt, receipt.contains("100"));
        assertTrue(binder.getCheckText(true).contains(receipt.split(", ")[0]));
        // Completion sets the stored order's status to 100, leaves no active order and stops the
        // foreground service.
        assertEquals(100, (int) binder.getOrder(1001).getStatus());
        assertFalse(c.service.hasActiveOrder());
        assertTrue(shadowOf(c.service).isForegroundStopped());

        // With the order completed, paying returns 0 and sends status 100 again. Closing also
        // returns 0 because no other unfinished order is stored; a later test shows closeOrder
        // returning the next order's id instead.
        assertEquals(0, binder.payOrder(1001));
        c.awaitSent("$ORDST;1001;100");
        assertEquals(0, binder.closeOrder(1001));
        assertEquals(1, binder.getCompletedOrders().size());
        assertTrue(screen.contains("onOrderCompleted [false]"));
    }

    @Test
    public void eachOrderStartsTheMeterAfreshOnItsOwnRate() throws Exception {
        binder.updateOrder(offered(1001));
        binder.reportOnPlace();
        binder.startTrip();
        // A second service instance created now reads the saved state: it reports status 4 and its
        // meter is running, so the trip carries over into a new instance.
        SkatService restarted = Robolectric.buildService(SkatService.class).create().get();
        assertEquals(4, ((SkatServiceBinder) restarted.onBind(new Intent())).getStatus());
        assertTrue(restarted.taxometr.isRunning());
        restarted.onDestroy();
        // Traced fare for 7 idled minutes and 5000 m: landing 100, plus 5 km × 25.5 = 127.50, plus
        // (7 − 3 free) × 5 = 20, for a total of 247.50. The line shows that total rounded to 248,
        // and 420 is the 7 minutes in seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(7));
        binder.calculateRate(5000, true);
        c.awaitSent("$CMPLT;1001;248;420;5000;0;420;Тариф: Город, Посадка: 100.00, Путь 5.00 км: 127.50, Простой 4 мин: 20.00, Итого: 247.50");

        // Order 1002 takes rate 2 from the meter's own list. That rate charges a fixed 900
        // whatever the 1000 m distance, and the time fields are 0 because no looper time passed.
        Order airport = offered(1002);
        airport.setRate(c.service.taxometr.findRate(2));
        binder.updateOrder(airport);
        binder.reportOnPlace();
        binder.startTrip();
        binder.calculateRate(1000, true);
        c.awaitSent("$CMPLT;1002;900;0;1000;0;0;Тариф: Аэропорт, Фиксированная цена: 900.00, Итого: 900.00");

        // a rate chosen before the trip holds
        binder.updateOrder(offered(1003));
        // Order 1003 arrives on rate 1 and is switched before its trip starts; the fare below
        // matches order 1002's fixed price, not rate 1.
        binder.changeRate(2);
        binder.startTrip();
        binder.calculateRate(1000, true);
        c.awaitSent("$CMPLT;1003;900;0;1000;0;0;Тариф: Аэропорт, Фиксированная цена: 900.00, Итого: 900.00");
    }

    @Test
    public void closingMovesToTheNextUnfinishedOrder() throws Exception {
        binder.updateOrder(offered(1001));

        try {
            // Order 1001 is current and its stored status is still 1, so closing must throw
            // RemoteException; the fail line is reached only if it does not.
            binder.closeOrder(1001);
            fail("an active order whose stored status is not final was closed");
        } catch (RemoteException expected) {
        }

        // A second unfinished order is stored and the status is set to 100 so that 1001 counts as
        // final. Closing then returns 1002, which becomes current.
        c.service.dataStore.orders.save(offered(1002));
        c.service.setStatus(100);

        assertEquals(1002, binder.closeOrder(1001));
        assertEquals(1002, (int) binder.getCurrentOrder().getId());
        // Both orders remain stored after the close; cleanupOrders then removes one of them.
        assertEquals(2, binder.getAllOrders().size());

        binder.cleanupOrders();
        assertEquals(1, binder.getAllOrders().size());
    }

    @Test
    public void rejectWithoutServerConfirmationDropsTheOrder() throws Exception {
        // Order 1002 is stored first so that there is another order to fall back on after the
        // rejection.
        c.service.dataStore.orders.save(offered(1002));
        binder.updateOrder(offered(1001));
        // Without the cmd.rjct.response feature, rejecting deletes the order row at once. The
        // screen number becomes 1, the next stored order becomes current, and the foreground
        // notification text names that order.
        binder.rejectCurrentOrder();
        c.awaitSent("$RJCT;1001;MANUAL");
        assertNull(c.service.dataStore.orders.getById(1001));
        assertEquals(1, c.service.screen);
        assertTrue(screen.stream().anyMatch(s -> s.startsWith("onOrderRejected")));
        assertEquals(1002, (int) binder.getCurrentOrder().getId());
        assertEquals(c.service.getString(R.string.order_in_progress, 1002),
            shadowOf(shadowOf(c.service).getLastForegroundNotification()).getContentText());

        // In exchange mode the rejection goes out with the EXCHANGEORDER prefix. With no order
        // left, the saved state_order_id key is removed and the foreground service stops.
        c.service.exchangeMode = true;
        binder.rejectOrder(1002);
        c.awaitSent("$EXCHANGEORDERRJCT;1002;MANUAL");
        assertNull(c.service.dataStore.orders.getById(1002));
        assertNull(binder.getCurrentOrder());
        assertFalse(c.service.settings.contains("state_order_id"));
        assertTrue(shadowOf(c.service).isForegroundStopped());
        // no trip, so no fare
        assertFalse(screen.stream().anyMatch(s -> s.startsWith("onTaxometrResult")));
    }

    @Test
    public void rejectWithServerConfirmationKeepsTheOrder() throws Exception {
        // With cmd.rjct.response enabled, the order stays stored and current after $RJCT, with its
        // incoming flag cleared.
        c.service.enabledFeatures.add("cmd.rjct.response");
        binder.updateOrder(offered(1001));
        binder.rejectCurrentOrder();
        c.awaitSent("$RJCT;1001;MANUAL");

        Order stored = c.service.dataStore.orders.getById(1001);
        assertFalse(stored.data.incoming);
        assertEquals(1001, (int) binder.getCurrentOrder().getId());
    }

    @Test
    public void reservedOrderFromQueueToTrip() throws Exception {
        // The free-order request fills getAllOrders with two orders. Reserving 1001 plus the
        // reserved-orders request then leave two reserved orders, with 1003 second.
        binder.requestFreeOrders();
        c.await(() -> binder.getAllOrders().size() == 2);
        binder.requestReservedOrders();
        binder.reserveOrder(1001);
        c.await(() -> binder.getReservedOrders().size() == 2);
        assertEquals(1003, (int) ((Order) binder.getReservedOrders().get(1)).getId());

        // A pending order id makes getQueuedOrder return that order; clearing the id makes it
        // return null.
        binder.setPendingOrderId(1003);
        assertEquals(1003, (int) binder.getQueuedOrder().getOrder().getId());
        binder.clearPendingOrderId();
        assertNull(binder.getQueuedOrder());

        // Accepting sends CFRMRESORD with 1; declining later sends the same command with 0.
        binder.acceptReservedOrder(1003);
        c.awaitSent("$CFRMRESORD;1003;1");

        // Arriving for 1001 returns that order and starts rate 1's free wait: 3 × 60 = 180 seconds
        // in the timer update.
        assertEquals(1001, (int) binder.arriveForReservedOrder(1001).getId());
        // 180 s, or 179 when the clock moved a millisecond before the first tick
        c.await(() -> screen.stream().anyMatch(call -> call.matches("onTimerUpdate \\[false, false, true, 1(80|79), false, false]")));
        // the server's list of reserved orders leaves the current one's row alone
        binder.requestReservedOrders();
        // Status 3 is the arrival status set by arriveForReservedOrder.
        assertEquals(3, (int) c.service.dataStore.orders.getById(1001).getStatus());
        // Arriving for 1003 makes it the current order at status 3. It has no destination or
        // comment, so both trailing summary fields are empty.
        assertEquals(3, (int) binder.arriveForReservedOrder(1003).getStatus());
        c.awaitSent("$ONPLACE;1003");
        assertEquals(3, binder.getStatus());
        assertEquals("Казань, Кремлёвская, 1;;", binder.getCurrentOrderSummary());

        // startReservedTrip returns the order, sends status 4 and starts the meter; for an unknown
        // id, 9999 here, it returns null.
        assertNotNull(binder.startReservedTrip(1003));
        c.awaitSent("$ORDST;1003;4");
        assertTrue(c.service.taxometr.isRunning());
        assertEquals(4, (int) binder.getOrder(1003).getStatus());
        assertEquals(4, (int) c.service.dataStore.orders.getById(1003).getStatus());
        assertNull(binder.startReservedTrip(9999));
        // Switching to rate 2 during the trip also gives the fixed 900.
        binder.changeRate(2);
        binder.calculateRate(1000, true);
        c.awaitSent("$CMPLT;1003;900;0;1000;0;0;Тариф: Аэропорт, Фиксированная цена: 900.00, Итого: 900.00");
        assertEquals(100, (int) binder.getOrder(1003).getStatus());

        // With 1003 completed, the current order goes back to 1001, which the final decline
        // removes.
        assertEquals(1001, (int) binder.getCurrentOrder().getId());
        binder.declineReservedOrder(1001);
        c.awaitSent("$CFRMRESORD;1001;0");
        assertNull(c.service.dataStore.orders.getById(1001));
        assertNull(binder.getCurrentOrder());
    }

    @Test
    public void chainedAndNextOrders() throws Exception {
        // Rejecting the order attached as chained clears the chain.
        binder.attachChainedOrder(1001, 1002);
        binder.rejectOrder(1002);
        assertFalse(c.service.chainedOrders.hasOrder());

        // declineChainedOrder clears the chain without any RJCT line for 1002 reaching the server.
        binder.attachChainedOrder(1001, 1002);
        binder.declineChainedOrder();
        assertFalse(c.service.chainedOrders.hasOrder());
        assertFalse(c.server.received().stream().anyMatch(l -> l.contains("RJCT;1002")));

        // Before a trip starts, a next-order request is refused with a typed message whose first
        // argument is 100, carrying the next_order_only_on_process text. Once the trip runs, the
        // request goes out as $FORD.
        binder.updateOrder(offered(1001));
        binder.requestNextOrder(1002);
        c.await(() -> screen.contains("onTypedMessage [100, " + c.service.getString(R.string.next_order_only_on_process) + "]"));

        binder.startTrip();
        binder.requestNextOrder(1002);
        c.awaitSent("$FORD;1002");
    }

    @Test
    public void waitingPauseResumeAndCompletionWithoutFare() throws Exception {
        binder.updateOrder(offered(1001));
        binder.arriveAtOrder(1001);
        // startWaiting sends status 7 and runs the meter during the wait.
        binder.startWaiting();
        c.awaitSent("$ORDST;1001;7");
        assertTrue(c.service.taxometr.isRunning());

        // Pausing emits a taxometer update whose arguments contain true followed by the rate name
        // Город.
        binder.pauseOrder(1001);
        assertTrue(screen.stream().anyMatch(s -> s.startsWith("onTaxometrUpdate") && s.contains("true, Город")));

        // Resuming sends status 4 again.
        binder.resumeOrder(1001);
        c.awaitSent("$ORDST;1001;4");

        binder.syncOrder();
        c.await(() -> screen.stream().anyMatch(s -> s.startsWith("onOrderUpdated")));

        // sendComplete(2) sends $CMPLT with 2 and clears the current order; getOrder still finds
        // 1001 afterwards.
        binder.sendComplete(2);
        c.awaitSent("$CMPLT;1001;2");
        assertNull(binder.getCurrentOrder());
        // the completed order, read while the meter still runs
        assertEquals(100, (int) binder.getOrder(1001).getStatus());
        assertTrue(screen.contains("onOrderCompleted [false]"));
        assertTrue(screen.contains("onCurrentOrder [null]"));

        // The list is cleared so that only calls after the reset are checked. A status recorder
        // writes to the same list, and resetOrder makes the stored 1002 current at status 1.
        screen.clear();
        c.service.dataStore.orders.save(offered(1002));
        binder.registerStatusCallback(StubConnection.recorder(StatusCallback.class, screen));
        binder.resetOrder();
        assertEquals(1002, (int) binder.getCurrentOrder().getId());
        assertEquals(1, binder.getStatus());
        assertTrue(screen.contains("onStateChanged [1]"));
    }

    @Test
    public void dispatcherEndsTheCurrentOrderAndTheNextStaysShown() throws Exception {
        c.service.dataStore.orders.save(offered(1002));
        binder.updateOrder(offered(1001));
        binder.startTrip();
        // A dispatcher status of 95 for the current order ends it: the meter stops and the stored
        // 1002 becomes current, which returns the status line to 1.
        c.server.push("$ORDSTATUS;1001;95");
        // the screen's status line goes to the next order's stage
        c.await(() -> screen.stream().filter(s -> s.startsWith("onStateChanged")).reduce((a, b) -> b).orElse("").equals("onStateChanged [1]"));
        assertEquals(1002, (int) binder.getCurrentOrder().getId());
        assertFalse(c.service.taxometr.isRunning());

        // Closing the ended order still returns the next id, but an order ended this way raises no
        // onOrderCompleted.
        assertEquals(1002, binder.closeOrder(1001));
        assertFalse(screen.contains("onOrderCompleted [false]"));

        screen.clear();
        // Ending the last order the same way leaves no current order and no fare result, as 1002
        // never started a trip.
        c.server.push("$ORDSTATUS;1002;95");
        c.await(() -> binder.getCurrentOrder() == null);
        assertFalse(screen.stream().anyMatch(s -> s.startsWith("onTaxometrResult")));
    }

    @Test
    public void directOrderFromTheTaximeterIsKeptForSync() throws Exception {
        // With block_offline_taxometr set, a direct start is refused on API level 1 and refused
        // again while offline; the third attempt, on level 2 and online, is accepted.
        c.service.settings.edit().putString("block_offline_taxometr", "1").commit();
        c.service.apiLevel = 1;
        assertFalse(binder.startTaximeter(1));
        c.service.apiLevel = 2;
        c.service.offline = true;
        assertFalse(binder.startTaximeter(1));

        c.service.offline = false;
        assertTrue(binder.startTaximeter(1));
        // The direct order is sent as $DORD with JSON naming the tariff id. It keeps a local id of
        // 0 or below and starts at status 4, which is why the next-order request is sent right
        // away.
        c.awaitSent("$DORD;{\"attributes\":{\"tariff\":{\"id\":1}}}");
        int id = binder.getCurrentOrder().getId();
        assertTrue(id <= 0);
        assertTrue(screen.contains("onStateChanged [4]"));
        binder.requestNextOrder(1002);
        c.awaitSent("$FORD;1002");

        binder.changeRate(2);
        // The rate change carries the local id.
        c.awaitSent("$CHRATE;" + id + ";2");
        // Rate 2's fixed price makes the estimate 900 for zero distance.
        assertEquals(900.0, binder.estimateFare(0, true, false), 0.001);

        // cleanupOrders keeps the direct order, flagged needsSync and priced at the fixed 900, and
        // no $CMPLT line was ever sent for it.
        binder.cleanupOrders();
        Order kept = c.service.dataStore.orders.getById(id);
        assertTrue(kept.data.needsSync);
        assertEquals(0, new BigDecimal(900).compareTo(kept.getRate().getFixedPrice()));
        assertFalse(c.server.received().stream().anyMatch(l -> l.startsWith("$CMPLT")));
    }

    @Test
    public void extrasGoToTheServerOnlyForSyncedOrders() throws Exception {
        // getExtras returns two extras; the first, converted to an order extra, is used for both
        // setExtras calls.
        List extras = binder.getExtras();
        assertEquals(2, extras.size());
        List chosen = new ArrayList();
        chosen.add(((GlobalExtra) extras.get(0)).toOrderExtra());

        // an unregistered direct order is not the server's
        assertTrue(binder.startTaximeter(1));
        // Extras set on the unregistered direct order produce no server line, and calculateRate(0,
        // true) is called to finish that trip.
        binder.setExtras(chosen);
        binder.calculateRate(0, true);

        binder.requestReservedOrders();
        // Fetching reserved orders stores 1003 and resetOrder makes it current, so the second
        // setExtras targets a server order.
        binder.resetOrder();
        binder.setExtras(chosen);

        c.await(() -> c.server.received().stream().anyMatch(l -> l.startsWith("$SETEXTRAS;1003;[") && l.contains("Детское кресло")));
        // Only that second call sends $SETEXTRAS, and the stored 1003 then holds one extra.
        assertEquals(1, c.server.received().stream().filter(l -> l.startsWith("$SETEXTRAS")).count());
        assertEquals(1, binder.getOrder(1003).getExtras().size());
        assertNull(binder.getPreliminaryOrder());
    }
}

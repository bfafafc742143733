/*
 * Checks how SkatService talks to a StubServer over its line protocol: login, free and reserved
 * orders, distance requests, fiscal checks, unhandled lines and reconnection. Each test logs in
 * through a StubConnection, optionally changing the server first. It then registers proxy
 * callbacks that append {method name, arguments} to calls. Callbacks arrive from threads other
 * than the test's, so calls is a copy-on-write list. Tests wait on it with awaitCall, or advance
 * the main looper so timed work runs.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.FreeOrder;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.SkatCommand;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private StubConnection c;
    private StubServer server;
    private SkatService service;
    private SkatServiceBinder binder;

    /**
     * Stores a result as {"result", {code, bundle}} so that awaitCall("result") finds it like any
     * callback; with a null handler, the receiver runs on the thread that sends the result.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            calls.add(new Object[] {"result", new Object[] {code, data}});
        }
    };

    @After
    public void close() {
        if (c != null) {
            c.close();
        }
    }

    /**
     * The setup consumer lets a test change the server, for example by removing a feature, while
     * the connection is built. The method then blocks until the service is both logged in and
     * connected.
     */
    private void logIn(Consumer<StubServer> setup) throws Exception {
        c = new StubConnection("driver1", setup);
        server = c.server;
        service = c.service;
        binder = c.binder;
        c.await(() -> service.loggedIn && service.connected);
    }

    private void logIn() throws Exception {
        logIn(s -> { });
    }

    /** A callback that records every call as {method name, arguments}. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Each proxy owns one Binder token. Object methods such as equals and hashCode are
        // answered by the token, and asBinder returns it, so the service sees one fixed binder per
        // recorder.
        Binder token = new Binder();

        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.invoke(token, args);
            }

            if (m.getName().equals("asBinder")) {
                return token;
            }

            // A call with no arguments is stored with an empty array instead of null, so index
            // lookups need no null check.
            calls.add(new Object[] {m.getName(), args == null ? new Object[0] : args});

            return null;
        });
    }

    /**
     * Returns the arguments of the first recorded call with this name, so a test clears calls
     * before waiting for the same method again.
     */
    private Object[] call(String method) {
        for (Object[] e : calls) {
            if (e[0].equals(method)) {
                return (Object[]) e[1];
            }
        }

        return null;
    }

    private Object[] awaitCall(String method) throws Exception {
        c.await(() -> call(method) != null);

        return call(method);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);

        return l;
    }

    @Test
    public void goodLoginTakesDriverState() throws Exception {
        logIn();

        // The first line the server receives is the login with the configured name and password.
        assertEquals("$LOGIN;driver1;secret", server.received().get(0));
        assertEquals(7, service.user.getId());
        assertEquals("Иванов Иван", service.user.getName());
        assertEquals(2, binder.getApiLevel());
        assertEquals(500, service.balance);
        assertTrue(binder.hasFeature("rq.ordercheck"));
        assertFalse(service.offline);
    }

    @Test
    public void badLoginAsksForLogin() throws Exception {
        logIn();
        binder.registerStatusCallback(recorder(StatusCallback.class));

        // A wrong password makes the status callback hear onLoginRequired and leaves loggedIn
        // false.
        binder.login("driver1", "wrong");

        awaitCall("onLoginRequired");
        assertFalse(service.loggedIn);
    }

    @Test
    public void reservesFreeOrderOnce() throws Exception {
        logIn();
        binder.registerOrdersCallback(recorder(SkatOrdersCallback.class));
        binder.registerOrderCallback(recorder(SkatOrderCallback.class));

        binder.requestFreeOrders();
        List<Integer> ids = new ArrayList<>();

        // The first argument of onFreeOrdersUpdated is the list of free orders, whose ids are
        // compared in order.
        for (FreeOrder f : (List<FreeOrder>) awaitCall("onFreeOrdersUpdated")[0]) {
            ids.add(f.getOrder().getId());
        }

        assertEquals(Arrays.asList(1001, 1002), ids);

        // The first reservation is answered with the order at status 51, and the repeated one with
        // status 95.
        binder.reserveOrder(1001);
        assertEquals(51, ((Order) awaitCall("onOrderReceived")[0]).getStatus().intValue());

        // now reserved, so no longer free
        calls.clear();
        binder.reserveOrder(1001);
        assertEquals(95, ((Order) awaitCall("onOrderReceived")[0]).getStatus().intValue());
    }

    @Test
    public void attachedOrdersAreStoredAsReserved() throws Exception {
        logIn();

        binder.requestReservedOrders();

        // Orders from the reserved list are saved marked as reserved, with status 51.
        Order order = service.dataStore.orders.getById(1003);
        assertTrue(order.isReserved());
        assertEquals(51, order.getStatus().intValue());
    }

    @Test
    public void distanceComesFromServer() throws Exception {
        logIn();
        // The distance setting is switched on so that the request takes the server path.
        service.settings.edit().putString("request_distance_enable", "1").commit();

        // One degree of longitude on the equator is 2π × 6371 km / 360 ≈ 111195 m, checked to
        // within 1 m, with result code 0.
        binder.requestDistance(at(0, 0), at(0, 1), receiver);
        Object[] result = awaitCall("result");

        assertEquals(0, result[0]);
        assertEquals(111195, ((Bundle) result[1]).getDouble("d"), 1);

        calls.clear();
        // A missing end point fails with result code 1.
        binder.requestDistance(at(0, 0), null, receiver);
        assertEquals(1, awaitCall("result")[0]);
    }

    @Test
    public void distanceFailsWithoutFeature() throws Exception {
        // Without the rq.getdistance feature, the request fails with code 1 and no GETDISTANCE
        // line is sent.
        logIn(s -> s.features.remove("rq.getdistance"));
        service.settings.edit().putString("request_distance_enable", "1").commit();

        binder.requestDistance(at(0, 0), at(0, 1), receiver);

        assertEquals(1, awaitCall("result")[0]);
        assertFalse(server.received().toString().contains("GETDISTANCE"));
    }

    @Test
    public void checkComesAsJson() throws Exception {
        logIn();
        binder.registerFiscalCallback(recorder(SkatFiscalCallback.class));

        // With rq.ordercheck, the check comes as one onFiscalReport carrying the order id first
        // and the check text third.
        binder.requestCheck(1001, true);
        Object[] report = awaitCall("onFiscalReport");

        assertEquals(1001, report[0]);
        assertTrue(((String) report[2]).startsWith("Заказ №501"));
    }

    @Test
    public void legacyCheckTimesOutOnlyWithoutAnswer() throws Exception {
        // Without rq.ordercheck, the ORDERCHECK line is used and the wait for its answer is timed
        // on the main looper.
        logIn(s -> s.features.remove("rq.ordercheck"));
        binder.registerFiscalCallback(recorder(SkatFiscalCallback.class));

        // the server knows no order 999 and stays silent
        binder.requestCheck(999, true);
        c.awaitSent("$ORDERCHECK;999;0");
        // 21 idled seconds pass the timeout, so onFiscalMessage reports TIMEOUT as its second
        // argument.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("TIMEOUT", call("onFiscalMessage")[1]);

        calls.clear();
        // An answered request gets its report with an empty second argument. Idling past the
        // timeout again brings no message, so the answer ends the timer.
        binder.requestCheck(1001, false);
        Object[] report = awaitCall("onFiscalReport");
        assertEquals("", report[1]);
        assertTrue(((String) report[2]).startsWith("Заказ №501"));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(call("onFiscalMessage"));
    }

    @Test
    public void otherLinesBecomeCommands() throws Exception {
        logIn();
        binder.registerCommandCallback(recorder(SkatCommandCallback.class));

        // A line with no handler of its own reaches command callbacks, split on semicolons into
        // the name after $ and the arguments.
        server.push("$MSG;Проверка;1");
        SkatCommand command = (SkatCommand) awaitCall("onCommand")[0];

        assertEquals("MSG", command.getName());
        assertEquals(Arrays.asList("Проверка", "1"), Arrays.asList(command.getArgs()));
    }

    @Test
    public void watcherReconnectsAfterDrop() throws Exception {
        logIn();

        // After the drop, the service goes offline. 10 idled seconds let the watcher retry, and
        // the reconnect logs in again, so the login line is received twice.
        server.dropClients();
        c.await(() -> service.offline && !service.connected);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        c.await(() -> service.connected);
        assertEquals(2, server.received().stream().filter("$LOGIN;driver1;secret"::equals).count());
    }
}

/*
 * Exercises SkatServiceBinder calls outside the order and taximeter flow: callback registration,
 * regions, articles, chat, GPS status and location, generic requests and commands, and service
 * flags. Each test gets a fresh StubConnection and uses its binder, service and server directly.
 * Checks either wait for a sent line with awaitSent or poll calls, where StubConnection recorders
 * append each callback as text such as "onBalance [500]". calls is a copy-on-write list because
 * callbacks are added from other threads while the test reads it.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Article;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GpsSatellite;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.SkatCommand;
import utils.ServiceLog;

/** The binder's calls beside orders and the taximeter, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest {
    private StubConnection c;
    private SkatServiceBinder binder;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void logIn() throws Exception {
        c = new StubConnection();
        binder = c.binder;
    }

    @After
    public void close() {
        c.close();
    }

    private boolean heard(String call) {
        return calls.contains(call);
    }

    @Test
    public void callbacksRegisterAndHearTheService() throws Exception {
        // An order is stored before registering, so the first onStatus carries its source address.
        // Registering also yields the current connection, server and balance values.
        c.service.dataStore.orders.save(new Order(new JSONObject("{'id':5,'status':1,'source':{'city':'Казань','street':'Баумана','house':'10'}}")));
        StatusCallback status = StubConnection.recorder(StatusCallback.class, calls);
        binder.registerStatusCallback(status);
        c.await(() -> heard("onStatus [7, 0, true, Казань, Баумана, 10]"));
        assertTrue(calls.containsAll(List.of("onConnectionState [2]", "onServerState [1]", "onBalance [500]")));

        // After unregistering, a shown message must not reach the old callback.
        binder.unregisterStatusCallback(status);
        c.service.showMessage(1, "после отписки");
        assertFalse(calls.stream().anyMatch(s -> s.contains("после отписки")));

        SkatOrderCallback order = StubConnection.recorder(SkatOrderCallback.class, calls);
        // Registering the same callback twice keeps one entry, and a single unregister removes it.
        binder.registerOrderCallback(order);
        binder.registerOrderCallback(order);
        assertEquals(1, c.service.orderCallbacks.list.getRegisteredCallbackCount());
        binder.unregisterOrderCallback(order);
        assertEquals(0, c.service.orderCallbacks.list.getRegisteredCallbackCount());

        List<SkatCommand> commands = new CopyOnWriteArrayList<>();
        binder.registerCommandCallback(new SkatCommandCallback.SkatCommandCallbackStub() {
            @Override
            public void onCommand(SkatCommand command) {
                commands.add(command);
            }
        });
        // A line the service does not handle reaches command callbacks with its name and its
        // semicolon-split arguments.
        c.server.push("$DRIVERNOTE;завтра;смена");
        c.await(() -> !commands.isEmpty());
        assertEquals("DRIVERNOTE", commands.get(0).getName());
        assertArrayEquals(new String[] {"завтра", "смена"}, commands.get(0).getArgs());
    }

    @Test
    public void regions() throws Exception {
        binder.requestRegions();
        c.await(() -> binder.getRegions() != null);
        assertEquals(3, binder.getRegions().size());
        assertEquals(List.of("Центр", "Север", "Вокзал"), binder.getDistrictNames());

        // A callback registered after loading hears the state at once: first onNoRegion with no
        // arguments, then onRegionsLoaded.
        binder.registerRegionsCallback(StubConnection.recorder(SkatRegionCallback.class, calls));
        assertEquals("onNoRegion null", calls.get(0));
        assertTrue(calls.get(1).startsWith("onRegionsLoaded"));

        // setRegion calls back immediately with the id and the region name, here Север for 2.
        binder.setRegion(2);
        assertTrue(heard("onRegionSelected [2, Север]"));

        binder.registerInRegion(2);
        binder.requestRateRegions();
        binder.requestCars(5);
        // Registering in region 2 sends zero coordinates, as no fix has been given in this test.
        c.awaitSent("$REG;2;0.000000;0.000000");
        c.awaitSent("$GETRATEREGIONS");
        c.awaitSent("$CARLS;5");
    }

    @Test
    public void articles() throws Exception {
        // each answer of the server stores articles and is heard once: wait for it, so that none comes late
        binder.registerArticlesCallback(StubConnection.recorder(SkatArticleCallback.class, calls));
        binder.requestAds();
        c.await(() -> calls.size() == 2 && binder.getArticles().size() == 2);

        // findArticle looks an article up by a string key; "rules" is article 2.
        assertEquals(2, binder.findArticle("rules").id);
        // Marking an article read sets its flag at once, sends $ADSITEM with the id and brings a
        // third callback.
        binder.markArticleRead(1);
        Article first = binder.getArticle(1);
        assertTrue(first.read);
        c.awaitSent("$ADSITEM;1");
        c.await(() -> calls.size() == 3);

        // Deleting removes the article and brings a fourth callback; clearArticles then empties
        // the list.
        binder.deleteArticle(first);
        assertNull(binder.getArticle(1));
        c.await(() -> calls.size() == 4);
        binder.clearArticles();
        assertTrue(binder.getArticles().isEmpty());
    }

    @Test
    public void chatChannelsAndMessagesComeFromTheServer() throws Exception {
        // Channels are looked up by name; dispatch is of type private.
        ChatChannel all = binder.getChannel("all");
        ChatChannel dispatch = binder.getChannel("dispatch");
        assertEquals("private", dispatch.getType());

        ChatMessage message = new ChatMessage(new JSONObject("{'from':'7','text':'Еду'}"));
        // Sending with true puts 1 between the channel and the text in $CHATMSG, and the message
        // is added to that channel's list.
        binder.sendChatMessage(dispatch, message, true);
        c.awaitSent("$CHATMSG;dispatch;1;Еду");
        c.await(() -> binder.getChannelMessages(dispatch).size() == 1);
        // Server $CHATMSG lines carry channel, sender and text, and each is added only to its own
        // channel.
        c.server.push("$CHATMSG;dispatch;Диспетчер;Жду у подъезда");
        c.server.push("$CHATMSG;all;Диспетчер;Всем: пробка на мосту");
        c.await(() -> binder.getChannelMessages(dispatch).size() == 2 && binder.getChannelMessages(all).size() == 1);
        ChatMessage received = (ChatMessage) binder.getChannelMessages(dispatch).get(1);
        assertEquals("Диспетчер: Жду у подъезда", received.from + ": " + received.text);
        assertEquals("Всем: пробка на мосту", ((ChatMessage) binder.getChannelMessages(all).get(0)).text);

        binder.leaveChannel(dispatch);
        c.awaitSent("$CHATLEAVE;dispatch");
    }

    @Test
    public void gpsStatusFollowsTheReceiver() throws Exception {
        // The GPS provider is enabled in the shadow LocationManager before tracking starts.
        LocationManager manager = c.service.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        binder.setTracking(true);
        List<List<GpsSatellite>> satellites = new CopyOnWriteArrayList<>();
        SkatExtrasCallback recorder = StubConnection.recorder(SkatExtrasCallback.class, calls);
        // This proxy keeps each satellite list as objects, which the text recorder would lose, and
        // passes every call on to the recorder.
        binder.registerExtrasCallback((SkatExtrasCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SkatExtrasCallback.class}, (p, m, a) -> {
            if (m.getName().equals("onSatellitesUpdated")) {
                satellites.add((List<GpsSatellite>) a[0]);
            }
            return m.invoke(recorder, a);
        }));

        // Two GPS satellites, 5 and 12, with signal 31 and 18; only the first is marked as used in
        // the fix, so the status reads enabled, 1 used, 2 seen.
        shadowOf(manager).simulateGnssStatus(new GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 31f, 40f, 90f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 18f, 10f, 200f, true, true, false, false, 0f, false, 0f).build());
        c.await(() -> heard("onGpsStatusChanged [true, 1, 2]"));
        GpsSatellite first = satellites.get(satellites.size() - 1).get(0);
        assertEquals("5 31.0 true", first.prn + " " + first.snr + " " + first.usedInFix);
        assertFalse(satellites.get(satellites.size() - 1).get(1).usedInFix);

        // Turning tracking off reports no satellites. One more callback follows that status, which
        // is why it is second from the end.
        binder.setTracking(false);
        assertEquals("onGpsStatusChanged [false, 0, 0]", calls.get(calls.size() - 2));
    }

    @Test
    public void orderStateHoldsAfterRestart() throws Exception {
        // Rejecting the first order sets screen 1, and confirming the next keeps it. A service
        // created afterwards reads both the screen and the rate's free wait from saved state.
        binder.updateOrder(new Order(new JSONObject("{'id':9,'status':1}")));
        binder.rejectCurrentOrder();
        assertEquals(1, binder.getScreenNumber());
        binder.updateOrder(new Order(new JSONObject("{'id':10,'status':1,'rate':{'id':1,'freeWait':3}}")));
        binder.confirmOrder(5);

        SkatService restarted = Robolectric.buildService(SkatService.class).create().get();
        SkatServiceBinder restartedBinder = (SkatServiceBinder) restarted.onBind(new Intent());
        assertEquals(1, restartedBinder.getScreenNumber());
        // the restored order's free wait, and its arrival timer goes on
        assertEquals(3, restarted.waitMinutes);
        restartedBinder.registerServiceCallback(StubConnection.recorder(IServiceCallback.class, calls));
        // The expected timer fits 5 × 60 = 300 seconds from confirmOrder(5), less the one idled
        // second: 299.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the clock may move a few milliseconds between confirming and the restart: 299 or 298
        assertTrue(calls.toString(), calls.stream().anyMatch(call -> call.matches("onTimerUpdate \\[false, false, false, 29[89], false, true]")));
        restarted.onDestroy();
    }

    @Test
    public void requestsAndCommands() throws Exception {
        // sendRequest returns the server's JSON directly. A 0.01° latitude step is about 1112 m,
        // hence more than 1000.
        assertTrue(new JSONObject(binder.sendRequest("GETDISTANCE", "{'s':[55.75,37.61],'e':[55.76,37.61]}")).getDouble("d") > 1000);

        List<Bundle> answers = new CopyOnWriteArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                answers.add(data);
            }
        };
        // the reader thread is held in a command callback until the request has been removed
        CountDownLatch held = new CountDownLatch(1);
        binder.registerCommandCallback(new SkatCommandCallback.SkatCommandCallbackStub() {
            @Override
            public void onCommand(SkatCommand command) throws RemoteException {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new RemoteException(e.toString());
                }
            }
        });
        c.server.push("$HOLD");
        // enqueueRequest returns an id that removeRequest takes. The removal happens while the
        // reader is blocked, before any answer can be read.
        binder.removeRequest("GETFREERES", 0, binder.enqueueRequest("GETFREERES", 0, receiver));
        held.countDown();
        // Only this second request may be answered; the 200 ms sleep gives a late answer to the
        // removed request time to appear.
        binder.enqueueRequest("GETFREERES", 0, receiver);
        c.await(() -> !answers.isEmpty());
        Thread.sleep(200);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getString("response").contains("1001"));

        // Two calls for the same order must yield only one $CLIENTCALL line.
        binder.callClient(1001);
        binder.callClient(1001);
        binder.sendEvent("SHIFT", new String[] {"open"});
        binder.sendAlert();
        binder.setBusy(true);
        binder.logSms("+79001234567", "Выхожу");
        binder.requestMessageTemplates();
        binder.selectOption(2);
        binder.requestUpdate();
        binder.registerPromisedPaymentsCallback(StubConnection.recorder(SkatPromisedPaymentsCallback.class, calls));
        binder.requestOrderTimes();
        // Each expected line is awaited in turn. For example, setBusy(true) goes out as
        // $SETBUSYSTATE;3 and the SMS log as an EVENT;SMS line.
        for (String line : new String[] {"$CLIENTCALL;1001", "$EVENT;SHIFT;open", "$ALERT;0;0", "$SETBUSYSTATE;3", "$EVENT;SMS;+79001234567;Выхожу",
                "$GETSMSTMPLTS", "$SELECTOPTION;2", "$GETUPDATE;1.0.0", "$PROMISEDPAYMENTALLOWED"}) {
            c.awaitSent(line);
        }
        assertEquals(1, c.server.received().stream().filter("$CLIENTCALL;1001"::equals).count());
        // The SMS log renders as number, " > ", then text.
        assertEquals("+79001234567 > Выхожу", binder.getSmsLog());
        // The order-time choices arrive as 5, 10 and 15.
        c.await(() -> binder.getOrderTimeChoices().length == 3);
        assertArrayEquals(new int[] {5, 10, 15}, binder.getOrderTimeChoices());

        c.service.dataStore.orders.save(new Order(new JSONObject("{'id':1003,'status':1}")));
        // The status request updates the stored order 1003 from 1 to 51.
        binder.requestOrderStatus(1003);
        c.await(() -> c.service.dataStore.orders.getById(1003).getStatus() == 51);
    }

    @Test
    public void serviceState() throws Exception {
        binder.setPaused(true);
        assertTrue(binder.isPaused());
        binder.disablePreorderInMessage();
        assertFalse(c.service.showPreorderInMessage);
        assertEquals(0, binder.getScreenNumber());
        // The minimum supported version lies above 1.1.9 and at most 1.2.0.
        assertFalse(binder.isVersionSupported("1.1.9"));
        assertTrue(binder.isVersionSupported("1.2.0"));

        // The message text is the first log entry under ServiceLog.TAG.
        binder.showMessage("Смена открыта");
        assertEquals("Смена открыта", ShadowLog.getLogsForTag(ServiceLog.TAG).get(0).msg);

        shadowOf((LocationManager) c.service.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        binder.setTracking(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        // The fix is fed to the location monitor directly; the $GPS line gives longitude before
        // latitude, then two zero fields.
        c.service.locationMonitor.onLocationChanged(fix);
        c.awaitSent("$GPS;37.610000;55.750000;0.000000;0.000000");
        assertEquals(fix, binder.getLastLocation());
        // A newly registered extras callback hears the last location at once.
        binder.registerExtrasCallback(StubConnection.recorder(SkatExtrasCallback.class, calls));
        assertTrue(heard("onLocationChanged [55.75, 37.61, -1.0, 0.0, 0.0]"));

        // With an order in hand, updateForeground posts a foreground notification.
        binder.updateOrder(new Order(new JSONObject("{'id':9,'status':1}")));
        binder.updateForeground();
        assertNotNull(shadowOf(c.service).getLastForegroundNotification());

        c.server.dropClients();
        c.await(() -> !binder.isConnected());
        // a request with no connection is answered at once, with an error
        binder.enqueueRequest("GETFREERES", 0, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                calls.add("request " + code + " " + data.getString("error"));
            }
        });
        assertTrue(heard("request 1 NOT_CONNECTED"));
        // checkConnection brings the connection back, which the await then confirms.
        binder.checkConnection();
        c.await(binder::isConnected);

        binder.registerStatusCallback(StubConnection.recorder(StatusCallback.class, calls));
        binder.registerServiceCallback(StubConnection.recorder(IServiceCallback.class, calls));
        // With asklogin set and loggedIn forced false, syncData leads to both onLoginRequired and
        // onShowLoginDialog.
        c.service.settings.edit().putBoolean("asklogin", true).commit();
        c.service.loggedIn = false;
        binder.syncData();
        c.await(() -> heard("onLoginRequired null") && heard("onShowLoginDialog null"));
        binder.setDebugMode(true);
    }
}

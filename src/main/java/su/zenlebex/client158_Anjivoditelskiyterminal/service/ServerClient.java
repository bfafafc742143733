/*
 * Opens at most one connection at a time to the host and port in the settings, logs in with $LOGIN
 * and parses the server's lines. Lines of the form "#id;error;response" go to the callback kept
 * under that id; "$NAME;..." lines update the service and its data store and are broadcast to its
 * callback lists. Calls from the main thread hand their writes to one writer thread, and this
 * object's lock guards the connection fields and each write. The reader thread owns the
 * connection: when it ends, drop clears the fields, fails every pending request with NOT_CONNECTED
 * and schedules connectionWatcher.check after 10 s.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Looper;
import android.os.RemoteCallbackList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Article;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Region;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Server;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.SkatCommand;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.User;

import database.ArticleRecord;
import database.ChatChannelRecord;
import database.ExtraRecord;
import status.OrderStatus;

import utils.Logger;
import utils.ServiceCallback;

/**
 * Line connection to the dispatch server: UTF-8 lines over TCP, read on its own thread. Server lines
 * are handled on that thread, and request answers go to their callbacks there.
 */
public class ServerClient {
    private static final String TAG = "ServerClient";

    // Android refuses the network on the main thread: lines sent from it are written on this one
    private static final Executor WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ServerClient writer");
        t.setDaemon(true);
        return t;
    });

    private final SkatService service;
    /**
     * Ids start at 1 and keep counting across reconnects.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * ConcurrentHashMap.remove hands each callback to only one caller, either the answer in handle
     * or drop, so a callback runs at most once.
     */
    private final Map<Integer, ServiceCallback> pending = new ConcurrentHashMap<>();

    public String login;
    public String password;

    /**
     * reader is set from connect until drop, covering a connection that is still being opened; out
     * is set only once the socket is connected, and isConnected checks out.
     */
    private Thread reader;
    private Socket socket;
    private OutputStream out;

    public ServerClient(SkatService service) {
        this.service = service;
    }

    public Server getServer() {
        String host = service.settings.getString("server_host", "");
        // Read through getAll, so the port may be stored as a string or a number;
        // toString().trim() accepts both, so " 5000" gives 5000, while a value that is not a
        // number throws NumberFormatException.
        Object port = service.settings.getAll().get("server_port");

        // An empty host or a missing port gives null, so connect does nothing and getServers
        // returns an empty list.
        if (host.isEmpty() || port == null) {
            return null;
        }

        return new Server(host, Integer.parseInt(port.toString().trim()));
    }

    public List<Server> getServers() {
        List<Server> servers = new ArrayList<>();
        Server server = getServer();

        if (server != null) {
            servers.add(server);
        }

        return servers;
    }

    /** Starts connecting when a server is set and no connection is open or being opened. */
    public synchronized void connect() {
        final Server server = getServer();

        // A second connect while a connection is open or opening does nothing.
        if (server == null || reader != null) {
            return;
        }

        reader = new Thread(() -> run(server), "ServerClient");
        reader.setDaemon(true);
        reader.start();
    }

    public void reconnect() {
        // close clears reader first, so connect starts a fresh thread; the old thread then finds
        // it no longer owns the connection.
        close();
        connect();
    }

    public void close() {
        drop(null);
    }

    /** Forgets the connection (only while owner, when given, is still the reader) and marks the service offline. */
    private void drop(Thread owner) {
        Socket s;

        synchronized (this) {
            // An old reader thread, left over from close or reconnect, returns here, so it can
            // neither clear the newer connection nor schedule a retry.
            if (owner != null && reader != owner) {
                return;
            }

            s = socket;
            reader = null;
            socket = null;
            out = null;
        }

        // Closing the socket makes a reader blocked in readLine throw, which ends its loop.
        closeQuietly(s);
        // close() reaches this point too, so a deliberate close also marks the service offline,
        // but it schedules no retry and sends no lost event.
        service.connected = false;
        service.offline = true;

        // requests that no answer will reach any more
        for (Integer id : pending.keySet()) {
            // remove gives null when the answer arrived in the meantime, so no callback is called
            // twice.
            ServiceCallback cb = pending.remove(id);

            if (cb != null) {
                cb.onResult(null, "NOT_CONNECTED", null);
            }
        }

        // a connection that the reader lost or could not open is tried again
        if (owner != null) {
            service.handler.postDelayed(service.connectionWatcher::check, 10000);
        }

        // a live connection that the reader lost, not one closed on purpose
        if (owner != null && s != null) {
            service.broadcast(service.serviceCallbacks, cb -> cb.onConnectionLost());
        }
    }

    public synchronized boolean isConnected() {
        return out != null;
    }

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;

        if (isConnected()) {
            sendLogin();
        }
    }

    private void sendLogin() {
        String l = login != null ? login : service.settings.getString("login", "");
        String p = password != null ? password : service.settings.getString("password", "");

        send("$LOGIN;" + l + ";" + p);
    }

    public void send(String line) {
        // A call from the main thread runs send again on the writer thread, where this check fails
        // and the write goes ahead; lines from the main thread keep their order because the
        // executor has one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            WRITER.execute(() -> send(line));

            return;
        }

        // The same lock as run and drop, so out cannot be swapped or cleared in the middle of a
        // write.
        synchronized (this) {
            if (out != null) {
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();

                    return;
                } catch (Exception e) {
                    Logger.warning(TAG, "send failed: " + e);
                }
            }
        }

        // Reached with no connection or after a failed write; the line is dropped, not queued.
        Logger.debug(TAG, "Нет связи, не отправлено: " + line);
    }

    public void request(String cmd, String data, ServiceCallback cb) {
        int id = nextId.incrementAndGet();

        // Offline, a callback is answered at once on the caller's thread; with no callback the
        // line still goes to send, which drops it.
        if (cb != null && !isConnected()) {
            cb.onResult(null, "NOT_CONNECTED", null);

            return;
        }

        if (cb != null) {
            // Registered before the line is sent, so an answer cannot arrive before its callback
            // is in the map.
            pending.put(id, cb);
        }

        // For example request("GETRTS", null, cb) with id 7 sends "#7;GETRTS;".
        send("#" + id + ";" + cmd + ";" + (data == null ? "" : data));
    }

    public void requestWithId(String cmd, int id, ServiceCallback cb) {
        request(cmd, String.valueOf(id), cb);
    }

    /** Sends a request and waits up to 10 s; the answer also goes through the line handling. */
    public String requestAndWait(String cmd, String data) {
        // A one-element array lets the callback hand the answer back to this method.
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);

        request(cmd, data, new ServiceCallback() {
            @Override
            public void onResult(String response, String error, List args) {
                answer[0] = error == null ? response : null;
                done.countDown();
            }
        });

        try {
            // The answer is delivered on the reader thread, so a call from that thread would block
            // its own reading and always time out; on timeout the callback stays in pending and a
            // late answer only counts the latch down.
            if (!done.await(10, TimeUnit.SECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            return null;
        }

        if (answer[0] != null) {
            // Turns the command into the name of its server line: GETATTACHED becomes RESORDS,
            // GETRGNS becomes RGNS, and any other name is used as it is, so the answer is handled
            // here, on the caller's thread, like a pushed "$RGNS;..." line.
            String name = "GETATTACHED".equals(cmd) ? "RESORDS" : cmd.startsWith("GET") ? cmd.substring(3) : cmd;

            try {
                handle("$" + name + ";" + answer[0]);
            } catch (Exception e) {
                Logger.warning(TAG, cmd + " answer failed: " + e);
            }
        }

        // null for an error answer, a timeout or an interrupt.
        return answer[0];
    }

    public void sendEvent(String name, String[] args) {
        // For example sendEvent("A", new String[]{"1", "2"}) sends "$EVENT;A;1;2"; null args send
        // only the name.
        StringBuilder line = new StringBuilder("$EVENT;").append(name);

        if (args != null) {
            for (String arg : args) {
                line.append(';').append(arg);
            }
        }

        send(line.toString());
    }

    private void run(Server server) {
        Socket s = new Socket();

        try {
            // Waits up to 10 s for the connection; a failure goes to the catch below and then to
            // drop, which retries later.
            s.connect(new InetSocketAddress(server.getHost(), server.getPort()), 10000);

            synchronized (this) {
                // If close or reconnect came while this thread was connecting, the socket is
                // thrown away and the method returns without drop, so the newer connection is left
                // alone.
                if (reader != Thread.currentThread()) {
                    closeQuietly(s);

                    return;
                }

                socket = s;
                out = s.getOutputStream();
            }

            Logger.debug(TAG, "Соединение с " + server.getHost() + ":" + server.getPort());
            // Sent from the reader thread, so it is written directly; the login is the first line
            // on each connection.
            sendLogin();

            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;

            // readLine returns null when the server closes the connection, which ends the loop.
            while ((line = in.readLine()) != null) {
                try {
                    // Each bad line is logged and skipped, so one bad line does not end the
                    // connection.
                    handle(line);
                } catch (Exception e) {
                    Logger.warning(TAG, "line '" + line + "' failed: " + e);
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Соединение прервано: " + e);
        }

        // Closed here as well, because drop only closes the socket stored in the field, and that
        // field is still null when connecting failed.
        closeQuietly(s);
        drop(Thread.currentThread());
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception ignored) {
        }
    }

    void handle(String line) throws JSONException {
        if (line.startsWith("#")) {
            // A limit of 3 keeps semicolons inside the response: "#7;;a;b" gives id 7, no error
            // and the response "a;b".
            String[] parts = line.substring(1).split(";", 3);
            ServiceCallback cb = pending.remove(Integer.valueOf(parts[0]));

            if (cb != null) {
                // An empty error field means success.
                String error = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;

                // An answer with no response field gives an empty string.
                cb.onResult(parts.length > 2 ? parts[2] : "", error, null);
            }

            return;
        }

        // Lines starting with neither # nor $ are ignored.
        if (!line.startsWith("$")) {
            return;
        }

        int i = line.indexOf(';');
        // "$RTS;x" gives the name RTS and rest "x"; "$GETRTS", which has no semicolon, gives rest
        // "".
        String name = line.substring(1, i < 0 ? line.length() : i);
        String rest = i < 0 ? "" : line.substring(i + 1);

        switch (name) {
            case "STATE":
                onState(new JSONObject(rest));
                break;
            case "LOGINFAIL":
                Logger.info(TAG, "Вход не выполнен: " + rest);
                service.loggedIn = false;
                service.broadcast(service.statusCallbacks, StatusCallback::onLoginRequired);
                service.broadcast(service.serviceCallbacks, cb -> cb.onShowLoginDialog());
                break;
            case "RTS":
                // The rates text is kept in the settings as it came, before taxometr reloads its
                // rates.
                service.settings.edit().putString("rates", rest).apply();
                service.taxometr.reloadRates();
                break;
            case "RGNS":
                onRegions(new JSONArray(rest));
                break;
            case "ADS":
                JSONArray a = new JSONArray(rest);

                for (int k = 0; k < a.length(); k++) {
                    saveArticle(a.getJSONObject(k));
                }

                publishArticles();
                break;
            case "ADSITEM":
                saveArticle(new JSONObject(rest));
                publishArticles();
                break;
            case "RESORDS":
                JSONArray orders = new JSONArray(rest);

                for (int k = 0; k < orders.length(); k++) {
                    Order order = new Order(orders.getJSONObject(k));
                    order.setReserved(true);

                    // the current order's own row is the one being worked
                    if (!order.getId().equals(service.orderState.getOrderId())) {
                        // Every other order in the list is saved with its reserved flag set.
                        service.dataStore.orders.save(order);
                    }
                }

                service.loadReservedOrders();
                break;
            case "ORDSTATUS":
                String[] st = rest.split(";");
                // "$ORDSTATUS;12;3" sets status 3 on order 12; a missing field throws, and the
                // caller logs it.
                onOrderStatus(Integer.parseInt(st[0]), Integer.parseInt(st[1]));
                break;
            case "ORDERCHECK":
                String[] check = rest.split(";", 2);
                int orderId = Integer.parseInt(check[0]);
                String text = check.length > 1 ? check[1] : "";

                // the answer came: the check's timeout is dropped before the report goes out
                if (service.checkBinder != null) {
                    service.checkBinder.onActiveChanged(false);
                }

                service.broadcast(service.fiscalCallbacks, cb -> cb.onFiscalReport(orderId, "", text));
                service.showMessage(0, text);
                break;
            case "ORDERTIMES":
                service.settings.edit().putString("orderTimeChoose", rest).apply();
                break;
            case "CHATMSG":
                String[] msg = rest.split(";", 3);
                // A limit of 3 lets the message text contain semicolons; fewer than three fields
                // throw, and the line is logged and skipped.
                service.dataStore.chatMessages.add(new ChatMessage(new JSONObject().put("channel", msg[0]).put("from", msg[1]).put("text", msg[2])));
                break;
            default:
                // Unknown names go to the command callbacks; a limit of -1 keeps empty fields at
                // the end, so "A;;" gives ["A", "", ""], and a line with no semicolon gives no
                // arguments.
                broadcastCommand(new SkatCommand(name, i < 0 ? new String[0] : rest.split(";", -1)));
        }
    }

    private void onState(JSONObject state) throws JSONException {
        service.driverId = state.optInt("driverId");
        service.user = new User(service.driverId, state.optString("name"));
        service.apiLevel = state.optInt("apiLevel");
        service.balance = state.optInt("balance");
        service.serverState = state.optInt("serverState");
        service.exchangeMode = state.optBoolean("exchangeMode");

        Set<String> features = new HashSet<>();
        JSONArray f = state.optJSONArray("features");

        for (int k = 0; f != null && k < f.length(); k++) {
            features.add(f.getString(k));
        }

        // retainAll followed by addAll replaces the contents while keeping the same set object
        // that the service holds.
        service.enabledFeatures.retainAll(features);
        service.enabledFeatures.addAll(features);

        JSONArray extras = state.optJSONArray("extras");

        if (extras != null) {
            List<ExtraRecord> records = new ArrayList<>();

            for (int k = 0; k < extras.length(); k++) {
                records.add(new ExtraRecord(extras.getJSONObject(k)));
            }

            // Extras are saved only when the state carries the array; a state without it leaves
            // the stored extras untouched.
            service.dataStore.extras.saveAll(records);
        }

        JSONArray channels = state.optJSONArray("chatChannels");

        for (int k = 0; channels != null && k < channels.length(); k++) {
            JSONObject channel = channels.getJSONObject(k);
            service.dataStore.chatChannels.save(new ChatChannelRecord(channel.getString("name"), channel.getString("type")));
        }

        JSONObject preliminary = state.optJSONObject("preliminaryOrder");
        // A state without a preliminary order clears the one kept before.
        service.orderState.preliminaryOrder = preliminary != null ? new Order(preliminary) : null;

        // These flags are set only after the state has been parsed; drop resets connected and
        // offline.
        service.loggedIn = true;
        service.connected = true;
        service.offline = false;
        Logger.info(TAG, "Вход выполнен, водитель " + service.driverId);

        service.broadcast(service.statusCallbacks, cb -> {
            cb.onConnectionState(service.apiLevel);
            cb.onServerState(service.serverState);
            cb.onBalance(service.balance);
        });
        // the screen's status line leaves a lost connection behind
        service.broadcast(service.serviceCallbacks, cb -> cb.onStateChanged(service.orderState.getStage()));

        // Lists the service has asked for are fetched again after every login, so a reconnect
        // refreshes them.
        if (service.ratesRequested) {
            send("$GETRTS");
        }

        if (service.templatesRequested) {
            send("$GETSMSTMPLTS");
        }

        if (service.regionsRequested) {
            send("$GETRGNS");
        }

        if (service.orderTimesRequested) {
            send("$GETORDERTIMES");
        }

        if (service.rateRegionsRequested) {
            send("$GETRATEREGIONS");
        }
    }

    private void onRegions(JSONArray a) throws JSONException {
        Map<Integer, RegionInfo> regions = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        List<Region> list = new ArrayList<>();

        for (int k = 0; k < a.length(); k++) {
            JSONObject o = a.getJSONObject(k);
            Region region = new Region();
            // id is required and throws when absent, which fails the whole RGNS line; the other
            // fields fall back to empty or 0.
            region.id = o.getInt("id");
            region.name = o.optString("name");
            region.carCount = o.optInt("cars");
            region.orderCount = o.optInt("orders");

            // LinkedHashMap keeps the server's order, and names and list are filled in that same
            // order.
            regions.put(region.id, new RegionInfo(region.name, region.carCount, region.orderCount));
            names.add(region.name);
            list.add(region);
        }

        service.regions = regions;
        service.districtNames = names;

        service.broadcast(service.regionCallbacks, cb -> cb.onRegionsLoaded(list));
        service.broadcast(service.serviceCallbacks, cb -> cb.onRegionsLoaded());
    }

    private void saveArticle(JSONObject json) {
        ArticleRecord record = new ArticleRecord(json);
        ArticleRecord stored = service.dataStore.articles.find(record.id);

        // the server does not know what the driver has read
        if (stored != null) {
            // A stored record's read flag is carried over to the new record.
            record.read = stored.read;
        }

        service.dataStore.articles.save(record);
    }

    private void publishArticles() {
        List<Article> all = new ArrayList<>();

        for (ArticleRecord record : service.dataStore.articles.getAll()) {
            all.add(new Article(record));
        }

        // Every article change publishes the full stored list, not just the changed items.
        service.broadcast(service.articleCallbacks, cb -> cb.onArticlesLoaded(all));
    }

    private void onOrderStatus(int id, int status) {
        // Locks service.orderState, so the check for the active order and the status update refer
        // to the same order.
        synchronized (service.orderState) {
            boolean active = Integer.valueOf(id).equals(service.orderState.getOrderId());
            // The active order is taken from orderState, the copy being worked on; other orders
            // come from the data store.
            Order order = active ? service.orderState.order : service.dataStore.orders.getById(id);

            if (order == null) {
                Logger.debug(TAG, "Статус неизвестного заказа " + id);

                return;
            }

            order.setStatus(status);

            if (active) {
                service.updateStatus(status, true);
            }

            service.publishOrder(order);

            // A final status ends the current order only after the order has been published with
            // that status.
            if (active && OrderStatus.isFinal(status)) {
                service.endCurrentOrder();
            }
        }
    }

    private void broadcastCommand(SkatCommand command) {
        RemoteCallbackList<SkatCommandCallback> list = service.commandCallbacks;

        // RemoteCallbackList allows only one broadcast at a time, so the lock keeps two threads
        // from starting overlapping broadcasts.
        synchronized (list) {
            int n = list.beginBroadcast();

            try {
                for (int k = 0; k < n; k++) {
                    try {
                        list.getBroadcastItem(k).onCommand(command);
                    } catch (Exception e) {
                        Logger.warning(TAG, "onCommand failed: " + e);
                    }
                }
            } finally {
                // In finally, so the list is released even if the loop throws.
                list.finishBroadcast();
            }
        }
    }
}

// Stands in for the dispatch server: a loopback line server that answers from stubs/server/data.json.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the data file's drivers, rates, regions, articles, extras and orders in memory, answers the
 * client's `$` commands and `#id;CMD;data` requests from them, applies the status-changing commands
 * to its orders and records every line it receives. Tests may change {@link #features} and
 * {@link #apiLevel} before the client logs in.
 */
public class StubServer {
    public final Set<String> features = ConcurrentHashMap.newKeySet();
    public volatile int apiLevel;

    private final JSONObject data;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public StubServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        apiLevel = data.optInt("apiLevel", 2);

        JSONArray f = data.optJSONArray("features");

        if (f == null) {
            features.addAll(Arrays.asList("rq.reservlists", "rq.getdistance", "rq.ordercheck"));
        } else {
            for (int i = 0; i < f.length(); i++) {
                features.add(f.getString(i));
            }
        }
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::accept, "StubServer");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }

        dropClients();
    }

    /** Every line received so far, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Sends a line to every connected client. */
    public void push(String line) {
        for (Client c : clients) {
            c.send(line);
        }
    }

    /** Closes every client connection. */
    public void dropClients() {
        for (Client c : clients) {
            c.close();
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                Client c = new Client(serverSocket.accept());
                clients.add(c);
                daemon(c::run, "StubServer client");
            }
        } catch (IOException stopped) {
            // the server socket was closed
        }
    }

    private class Client {
        final Socket socket;
        JSONObject driver;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;

                while ((line = in.readLine()) != null) {
                    received.add(line);

                    try {
                        String answer = answer(this, line);

                        if (answer != null) {
                            send(answer);
                        }
                    } catch (Exception e) {
                        System.err.println("StubServer: '" + line + "' failed: " + e);
                    }
                }
            } catch (IOException ignored) {
                // connection dropped
            } finally {
                close();
            }
        }

        synchronized void send(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {
                // the client is gone
            }
        }

        void close() {
            clients.remove(this);

            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A request that the server refuses; the message is the error field. */
    private static class Failure extends Exception {
        Failure(String error) {
            super(error);
        }
    }

    private synchronized String answer(Client c, String line) throws JSONException {
        if (line.startsWith("#")) {
            String[] p = line.substring(1).split(";", 3);

            try {
                return "#" + p[0] + ";;" + request(c, p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "");
            } catch (Failure f) {
                return "#" + p[0] + ";" + f.getMessage() + ";";
            }
        }

        String[] a = line.split(";", -1);
        JSONObject o = a.length > 1 && a[1].matches("\\d+") ? find(data.getJSONArray("orders"), Integer.parseInt(a[1])) : null;

        switch (a[0]) {
            case "$LOGIN":
                return login(c, a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : "");
            case "$GETRTS":
                return "$RTS;" + data.getJSONArray("rates");
            case "$GETRGNS":
                return "$RGNS;" + data.getJSONArray("regions");
            case "$GETADS":
            case "$ADSLIST":
                return "$ADS;" + data.getJSONArray("articles");
            case "$ADSITEM":
                JSONObject article = find(data.getJSONArray("articles"), Integer.parseInt(a[1]));
                return article == null ? null : "$ADSITEM;" + article;
            case "$GETRESORDS2":
                return c.driver == null ? null : "$RESORDS;" + reserved(c);
            case "$GETORDERTIMES":
                return "$ORDERTIMES;" + data.getJSONArray("orderTimes").join(",");
            case "$GETORDSTATUS":
                return o == null ? null : "$ORDSTATUS;" + a[1] + ";" + o.getInt("status");
            case "$ORDERCHECK":
                // a legacy command has no error channel: an unknown order gets no answer
                return o == null ? null : "$ORDERCHECK;" + a[1] + ";" + checkText(o, a.length > 2 && "1".equals(a[2]));
            case "$ORDST":
                if (o != null && a.length > 2) {
                    o.put("status", Integer.parseInt(a[2]));
                }
                return null;
            case "$CMPLT":
                if (o != null) {
                    o.put("status", 100);
                }
                return null;
            case "$RJCT":
                release(o);
                return null;
            case "$RESORD":
                try {
                    reserve(c, o);
                } catch (Failure ignored) {
                    // the legacy command is answered by the reserved list the client asks for next
                }
                return null;
            case "$CFRMRESORD":
                // 1: the driver takes the reserved order (status 1, assigned); 0: it becomes free again
                if (o != null && a.length > 2 && "1".equals(a[2])) {
                    o.put("status", 1);
                } else {
                    release(o);
                }
                return null;
            default:
                return null;
        }
    }

    private String login(Client c, String login, String password) throws JSONException {
        JSONArray drivers = data.getJSONArray("drivers");

        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.getJSONObject(i);

            if (d.getString("login").equals(login) && d.getString("password").equals(password)) {
                c.driver = d;

                JSONObject state = new JSONObject()
                    .put("driverId", d.getInt("driverId"))
                    .put("name", d.getString("name"))
                    .put("apiLevel", apiLevel)
                    .put("features", new JSONArray(features))
                    .put("balance", d.optInt("balance"))
                    .put("serverState", data.optInt("serverState"))
                    .put("exchangeMode", false)
                    .put("extras", data.optJSONArray("extras"))
                    .put("chatChannels", data.optJSONArray("chatChannels"));

                if (data.has("preliminaryOrder")) {
                    state.put("preliminaryOrder", data.get("preliminaryOrder"));
                }

                return "$STATE;" + state;
            }
        }

        c.driver = null;

        return "$LOGINFAIL;Неверный логин или пароль";
    }

    private String request(Client c, String cmd, String body) throws JSONException, Failure {
        if (c.driver == null) {
            throw new Failure("NOT_LOGGED_IN");
        }

        switch (cmd) {
            case "GETDISTANCE":
                JSONObject p = new JSONObject(body);
                JSONArray s = p.optJSONArray("s");
                JSONArray e = p.optJSONArray("e");

                if (s == null || e == null || s.length() < 2 || e.length() < 2) {
                    throw new Failure("BAD_POINTS");
                }

                return new JSONObject().put("d", Math.round(distance(s.getDouble(0), s.getDouble(1), e.getDouble(0), e.getDouble(1)))).toString();
            case "GETFREERES":
                JSONArray free = new JSONArray();
                JSONArray orders = data.getJSONArray("orders");

                for (int i = 0; i < orders.length(); i++) {
                    if (orders.getJSONObject(i).optInt("status") == 50) {
                        free.put(orders.getJSONObject(i));
                    }
                }

                return free.toString();
            case "RESORD":
                JSONObject o = find(data.getJSONArray("orders"), Integer.parseInt(body.trim()));
                reserve(c, o);

                return o.toString();
            case "GETATTACHED":
                return reserved(c).toString();
            case "ORDERCHECK":
                JSONObject q = new JSONObject(body);
                JSONObject order = find(data.getJSONArray("orders"), q.optInt("orderId"));

                if (order == null) {
                    throw new Failure("ORDER_NOT_FOUND");
                }

                return new JSONObject().put("printCheckData", checkText(order, q.optBoolean("isNoncash"))).toString();
            default:
                throw new Failure("UNKNOWN_REQUEST");
        }
    }

    private void reserve(Client c, JSONObject o) throws JSONException, Failure {
        if (o == null) {
            throw new Failure("ORDER_NOT_FOUND");
        }

        if (c.driver == null || o.optInt("status") != 50) {
            throw new Failure("ORDER_NOT_FREE");
        }

        o.put("status", 51).put("driverId", c.driver.getInt("driverId")).put("reserved", true);
    }

    private static void release(JSONObject o) throws JSONException {
        if (o != null) {
            o.put("status", 50).put("reserved", false);
            o.remove("driverId");
        }
    }

    private JSONArray reserved(Client c) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray orders = data.getJSONArray("orders");

        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);

            if (o.optInt("status") == 51 && o.optInt("driverId") == c.driver.getInt("driverId")) {
                result.put(o);
            }
        }

        return result;
    }

    private static String checkText(JSONObject o, boolean noncash) throws JSONException {
        JSONObject from = o.optJSONObject("source");
        JSONObject to = o.optJSONObject("destination");

        return "Заказ №" + o.optInt("number") + ": " + address(from) + " - " + address(to)
            + ", оплата " + (noncash ? "безналичная" : "наличными") + ", итого " + o.optString("price", "0");
    }

    private static String address(JSONObject place) {
        return place == null ? "-" : place.optString("street") + ", " + place.optString("house");
    }

    /** Great-circle distance in metres between two [lat, lon] points. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JSONObject find(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optInt("id") == id) {
                return list.getJSONObject(i);
            }
        }

        return null;
    }
}

/*
 * Runs as a bound Android service that holds the driver's session. onCreate builds the helpers,
 * restores the stored current order and resumes metering when needed, then opens the server
 * connection. Other components change state through package methods such as setCurrentOrder,
 * updateStatus, publishOrder and finishOrder. These persist orders through the data store and then
 * fan results out to the callback lists through broadcast. The current order lives in orderState,
 * with orderStatus and waitMinutes mirrored from it. hasActiveOrder decides whether
 * updateForeground keeps a foreground notification, and outgoing commands are plain
 * semicolon-separated strings sent through serverClient.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import database.DataStore;
import database.ExtraRecord;
import database.OrderRecord;
import status.OrderStatus;
import su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback;
import su.zenlebex.client158_Anjivoditelskiyterminal.R;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.FreeOrder;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.PendingOrder;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.User;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.Taxometr;
import utils.Logger;
import utils.ServiceCallback;

/**
 * The driver's service: keeps the connection to the dispatch server, the active order, the
 * taximeter and the location, and tells the registered callbacks what changes.
 */
public class SkatService extends Service {
    /**
     * Fixed notification id, so each startForeground call replaces the same notification instead
     * of adding another one.
     */
    private static final int FOREGROUND_ID = 1;

    /**
     * Bound to the main looper, so posted work runs on the main thread; the taximeter posts its
     * one-second tick here, and onDestroy clears everything queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SharedPreferences settings;
    DataStore dataStore;
    OrderState orderState;
    public Taxometr taxometr;
    ServerClient serverClient;
    ConnectionWatcher connectionWatcher;
    SoundPlayer soundPlayer;
    public LocationMonitor locationMonitor;
    LocationTracker locationTracker;
    ChainedOrders chainedOrders;
    OrderJournal orderJournal;
    Requests requests;
    VersionChecker versionChecker;
    ChatManager chatManager;
    private SkatServiceBinder binder;

    volatile Location lastLocation;
    volatile User user;
    volatile int apiLevel;
    volatile int balance;
    volatile int serverState;
    volatile int driverId;
    volatile boolean connected;
    volatile boolean loggedIn;
    volatile boolean offline = true;
    volatile boolean exchangeMode;
    /**
     * A concurrent set, so supports() can read it while features are being added or removed.
     */
    final Set<String> enabledFeatures = new CopyOnWriteArraySet<>();

    /**
     * Mirrors the current order's status and is null while there is no order; setCurrentOrder and
     * updateStatus keep it in step.
     */
    volatile Integer orderStatus;
    /**
     * Id read by getQueuedOrder; null means nothing is queued.
     */
    volatile Integer pendingOrderId;
    volatile Map<Integer, RegionInfo> regions;
    volatile List<String> districtNames;
    volatile Integer selectedRegionId;
    volatile String selectedRegionName;

    volatile boolean ratesRequested;
    volatile boolean templatesRequested;
    volatile boolean regionsRequested;
    volatile boolean orderTimesRequested;
    volatile boolean rateRegionsRequested;

    volatile ActiveListener checkBinder;
    volatile boolean alertShown;
    volatile boolean showPreorderInMessage = true;
    volatile long lastCallTime;
    volatile int confirmedMinutes;
    volatile int screen;
    volatile int waitMinutes;
    volatile String smsLog = "";
    final AtomicBoolean paused = new AtomicBoolean();

    public final CallbackList<IServiceCallback> serviceCallbacks = new CallbackList<>();
    final CallbackList<StatusCallback> statusCallbacks = new CallbackList<>();
    final CallbackList<SkatRegionCallback> regionCallbacks = new CallbackList<>();
    final CallbackList<SkatArticleCallback> articleCallbacks = new CallbackList<>();
    final CallbackList<SkatChatCallback> chatCallbacks = new CallbackList<>();
    final CallbackList<SkatExtrasCallback> extrasCallbacks = new CallbackList<>();
    public final CallbackList<TaximeterCallback> taximeterCallbacks = new CallbackList<>();
    final CallbackList<SkatPromisedPaymentsCallback> promisedPaymentCallbacks = new CallbackList<>();
    final CallbackList<SkatFiscalCallback> fiscalCallbacks = new CallbackList<>();
    final CallbackList<SkatOrdersCallback> ordersCallbacks = new CallbackList<>();
    final CallbackList<SkatRegionCarsCallback> regionCarsCallbacks = new CallbackList<>();
    final CallbackList<SkatOrderCallback> orderCallbacks = new CallbackList<>();
    /**
     * A platform RemoteCallbackList rather than a CallbackList, so broadcast cannot be used on it.
     */
    final RemoteCallbackList<SkatCommandCallback> commandCallbacks = new RemoteCallbackList<>();

    /** One call to a registered callback. */
    public interface Call<T> {
        void call(T cb) throws RemoteException;
    }

    /** Calls every registered callback of the list; a failing one does not stop the others. */
    public <T extends IInterface> void broadcast(CallbackList<T> callbacks, Call<T> call) {
        // Exceptions are caught per callback, so one failing client cannot skip the rest of the
        // list or the finish() call below.
        for (T cb : callbacks.begin()) {
            try {
                call.call(cb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callbacks.finish();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        dataStore = new DataStore(this);
        soundPlayer = new SoundPlayer(this);
        // The taximeter is created and its rates loaded before the order state, so the resume
        // below can look up the order's rate in them.
        taxometr = new Taxometr(this);
        taxometr.reloadRates();
        orderState = new OrderState(this);
        // orderStatus and screen start from the restored state; the status is null when no order
        // was stored.
        orderStatus = orderState.order != null ? orderState.order.getStatus() : null;
        screen = orderState.screen;
        // Takes the restored order's free wait minutes, or 0 without an order or rate.
        waitMinutes = freeWaitMinutes(orderState.order);

        // a trip (4) or a paid wait (7) goes on metering
        if (hasActiveOrder() && (orderState.getStage() == 4 || orderState.getStage() == 7)) {
            taxometr.resume(orderState.order, orderState.getStage() == 7);
        }
        locationMonitor = new LocationMonitor(this);
        locationTracker = new LocationTracker(this);
        chainedOrders = new ChainedOrders(this);
        orderJournal = new OrderJournal(new File(getFilesDir(), "orders.log"));
        requests = new Requests(this);
        versionChecker = new VersionChecker(getString(R.string.min_supported_version));
        chatManager = new ChatManager(this);
        binder = new SkatServiceBinder(this);
        serverClient = new ServerClient(this);
        connectionWatcher = new ConnectionWatcher(this);
        // The connection is opened only after every helper field has been assigned.
        serverClient.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        serverClient.close();
        locationMonitor.setEnabled(false);
        // Drops everything still queued on the main handler, including a pending taximeter tick.
        handler.removeCallbacksAndMessages(null);
        dataStore.close();
        super.onDestroy();
    }

    int getBalance() {
        return balance;
    }

    int getDriverId() {
        return driverId;
    }

    // --- server

    void send(String command) {
        // send does nothing while serverClient has not been created.
        if (serverClient != null) {
            serverClient.send(command);
        }
    }

    String request(String command, String data) {
        return serverClient.requestAndWait(command, data);
    }

    void sendJsonRequest(String command, JSONObject params, ServiceCallback cb) {
        // The params go out as their JSON text, and cb is handed on to serverClient for the reply.
        serverClient.request(command, params.toString(), cb);
    }

    boolean supports(String feature) {
        return enabledFeatures.contains(feature);
    }

    boolean isReady() {
        // Rates stay null until a stored rates JSON has been parsed, so a logged-in driver without
        // rates is not ready.
        return loggedIn && taxometr.rates != null;
    }

    void saveCredentials() {
        // Saves whatever login and password the client currently holds; apply() writes
        // asynchronously.
        settings.edit().putString("login", serverClient.login).putString("password", serverClient.password).apply();
    }

    void resync() {
        serverClient.reconnect();
    }

    void logout() {
        // The flag drops first, then $LOGOUT goes out, and every screen callback is asked to
        // unregister.
        loggedIn = false;
        send("$LOGOUT");
        broadcast(serviceCallbacks, IServiceCallback::unregister);
    }

    void selectOption(int value) {
        send("$SELECTOPTION;" + value);
    }

    void checkForUpdates() {
        try {
            // Sends the installed versionName; if the package cannot be found, nothing is sent and
            // only a warning is logged.
            send("$GETUPDATE;" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning("SkatService", "Версия приложения неизвестна: " + e);
        }
    }

    void setDebugMode(boolean debugMode) {
        Logger.setDebugMode(debugMode);
    }

    // --- location

    void sendLocation() {
        // Reads the volatile field once, so a fix that arrives during the method cannot mix two
        // locations.
        Location location = lastLocation;

        if (location != null) {
            // Locale.ENGLISH keeps a dot as the decimal separator under any device locale, and %f
            // gives six decimals, for example $GPS;37.617600;55.755800;12.500000;90.000000, with
            // longitude before latitude.
            send(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", location.getLongitude(), location.getLatitude(), location.getSpeed(), location.getBearing()));
        }
    }

    boolean isLocationAvailable() {
        return locationMonitor.isAvailable();
    }

    void onExtrasCallbackRegistered(SkatExtrasCallback cb) {
        locationMonitor.sendStatus(cb);
    }

    void onStatusCallbackRegistered(StatusCallback cb) {
        try {
            // A newly registered status callback gets the current stage at once instead of waiting
            // for the next change; a failure is only printed.
            cb.onStateChanged(orderState.getStage());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void setRegion(int id) {
        // An unknown id, or regions not loaded yet, still selects the id, but with a null name.
        Map<Integer, RegionInfo> known = regions;
        RegionInfo info = known != null ? known.get(id) : null;

        selectedRegionId = id;
        selectedRegionName = info != null ? info.getName() : null;

        broadcast(regionCallbacks, cb -> cb.onRegionSelected(id, selectedRegionName));
    }

    // --- orders

    boolean hasActiveOrder() {
        Order order = orderState.order;

        // An order with a final status is not active, so a completed order left in the state
        // counts as none.
        return order != null && !OrderStatus.isFinal(order.getStatus());
    }

    Order getCurrentOrder() {
        return orderState.order;
    }

    void setCurrentOrder(Order order, boolean notify) {
        // A null order clears both the state and the status mirror.
        if (order == null) {
            orderState.clear();
            orderStatus = null;
        } else {
            waitMinutes = freeWaitMinutes(order);
            orderState.setOrder(order);
            orderStatus = order.getStatus();
            // Without a status, the stage is set to 0.
            orderState.setStage(orderStatus != null ? orderStatus : 0);
        }

        // persist() also saves the order to the data store
        orderState.persist();

        // Callbacks run only after persist(), and only when asked for.
        if (notify) {
            publishStage(orderState.getStage());
            broadcast(serviceCallbacks, cb -> cb.onCurrentOrder(order));
        }
    }

    /** The free wait minutes of the order's rate, 0 without an order or rate. */
    static int freeWaitMinutes(Order order) {
        return order != null && order.hasRate() ? order.getRate().getFreeWaitMinutes() : 0;
    }

    /** Tells the status and screen callbacks the stage. */
    void publishStage(int stage) {
        broadcast(statusCallbacks, cb -> cb.onStateChanged(stage));
        broadcast(serviceCallbacks, cb -> cb.onStateChanged(stage));
    }

    /**
     * Makes the first unfinished stored order the current one, or clears the state when there is
     * none.
     */
    boolean loadCurrentOrder() {
        // null when no unfinished order is stored; that clears the current order and still
        // notifies the screens.
        Order order = dataStore.orders.getFirstUnfinished();

        setCurrentOrder(order, true);

        return order != null;
    }

    /** Makes the stored unfinished order with this id the current one; false when there is none. */
    boolean loadCurrentOrder(int id) {
        Order order = dataStore.orders.getById(id);

        // Free orders and finished ones cannot become current, and in that case the state is left
        // untouched.
        if (order == null || order.data.free || OrderStatus.isFinal(order.getStatus())) {
            return false;
        }

        setCurrentOrder(order, true);

        return true;
    }

    /**
     * A rejected stored order, deleted: the screen drops it, and a rejected current order gives way
     * to the next unfinished one.
     */
    void dropRejectedOrder(Order order) {
        broadcast(serviceCallbacks, cb -> cb.onOrderRejected(order));

        // Only when the rejected order is the current one does the next unfinished order replace
        // it, with the foreground notification following.
        if (order.getId().equals(orderState.getOrderId())) {
            loadCurrentOrder();
            updateForeground();
        }
    }

    /** Ends the current order as a completion does: meter and timers stopped, the next order loaded. */
    void endCurrentOrder() {
        // stopIfRunning produces and publishes a fare only if the meter was running.
        taxometr.stopIfRunning();
        orderState.stopWaitTimer();
        orderState.resetTimers();
        // loadCurrentOrder picks the next unfinished order or clears the state, and
        // updateForeground then keeps or drops the notification to match.
        loadCurrentOrder();
        updateForeground();
    }

    void startOrder(Order order) {
        Order current = orderState.order;

        // a caller's copy of the current order takes its status, so saving the copy keeps it
        if (current != null && order.getId().equals(current.getId())) {
            order.setStatus(current.getStatus());
        }

        broadcast(serviceCallbacks, cb -> cb.onOrderStarted(order));
        updateForeground();
    }

    void setStatus(int status) {
        updateStatus(status, true);
    }

    /**
     * With notify false, the status is still stored and persisted; only the callbacks are skipped.
     */
    void updateStatus(int status, boolean notify) {
        orderStatus = status;
        orderState.setStage(status);

        Order order = orderState.order;

        if (order != null) {
            order.setStatus(status);
        }

        // persist() keeps the stage and also saves the order to the data store
        orderState.persist();

        if (!notify) {
            return;
        }

        publishStage(status);

        if (order != null) {
            // Order callbacks hear of the change only when there is an order; stage callbacks hear
            // of it either way.
            broadcast(orderCallbacks, cb -> cb.onOrderStatusChanged(order.getId(), status));
        }
    }

    void publishOrder(Order order) {
        // status 51: reserved for this driver, no longer offered to all
        if (Integer.valueOf(51).equals(order.getStatus())) {
            order.setReserved(true);
            order.setFree(false);
        }

        // Saved before the broadcasts, so the reserved and free flags set above are stored too.
        dataStore.orders.save(order);

        broadcast(orderCallbacks, cb -> cb.onOrderReceived(order));
        broadcast(serviceCallbacks, cb -> cb.onOrderUpdated(order, false));
    }

    void setFreeOrders(List<Order> orders) {
        publishFreeOrders(orders);
    }

    void publishFreeOrders(List<Order> orders) {
        // Each order is stored and wrapped as a FreeOrder; an empty list still broadcasts an empty
        // set.
        List<FreeOrder> free = new ArrayList<>();

        for (Order order : orders) {
            dataStore.orders.save(order);
            free.add(new FreeOrder(order));
        }

        broadcast(ordersCallbacks, cb -> cb.onFreeOrdersUpdated(free));
        broadcast(serviceCallbacks, IServiceCallback::onOrdersChanged);
    }

    void finishOrder(Order order, boolean paid) {
        // A status that is already final is kept; any other status becomes COMPLETED.
        if (!OrderStatus.isFinal(order.getStatus())) {
            order.setStatus(OrderStatus.COMPLETED);
        }

        dataStore.orders.save(order);

        // the screen keeps showing another order that is being worked
        if (!hasActiveOrder() || order.getId().equals(orderState.getOrderId())) {
            broadcast(serviceCallbacks, cb -> cb.onOrderCompleted(paid));
        }

        // Taximeter callbacks hear of every finished order, whichever order is current.
        broadcast(taximeterCallbacks, cb -> cb.onOrderFinished(order));
    }

    void closeOrder(int orderId) {
        Order order = dataStore.orders.getById(orderId);

        // An unknown id finishes nothing but still refreshes the foreground state.
        if (order != null) {
            finishOrder(order, false);
        }

        updateForeground();
    }

    /** Resolves the order's rate and extras from the loaded rates and global extras. */
    void prepareOrder(Order order) {
        Rate rate = order.getRate();

        // Local rates and rates without an id are kept as they are; an id missing from the loaded
        // rates also keeps the order's own rate.
        if (rate != null && !rate.isLocal() && rate.getId() != null) {
            Rate loaded = taxometr.findRate(rate.getId());

            if (loaded != null) {
                order.setRate(loaded);
            }
        }

        List<OrderExtra> extras = order.getExtras();

        if (extras != null) {
            for (OrderExtra extra : extras) {
                // An extra's rate is looked up only when it has none; findRate may return null,
                // which leaves it unset.
                if (extra.getRate() == null && extra.getRateId() != null) {
                    extra.setRate(taxometr.findRate(extra.getRateId()));
                }

                // The global extra replaces the order's copy only when the store has that id.
                GlobalExtra global = getGlobalExtra(extra.getGlobalExtraId());

                if (global != null) {
                    extra.setGlobalExtra(global);
                }
            }
        }
    }

    PendingOrder getPendingOrder(int id) {
        Order order = dataStore.orders.getById(id);

        // Reads as: null order, or neither reserved nor status 51, so either flag alone is enough
        // to make the order pending.
        if (order == null || !order.isReserved() && !Integer.valueOf(51).equals(order.getStatus())) {
            return null;
        }

        return new PendingOrder(order);
    }

    PendingOrder getQueuedOrder() {
        // Read once, so a change between the null check and the lookup cannot pass null on.
        Integer id = pendingOrderId;

        return id != null ? getPendingOrder(id) : null;
    }

    List<PendingOrder> getOrderQueue() {
        List<PendingOrder> queue = new ArrayList<>();

        // Each reserved record is wrapped as it is, without the rate and extra lookups of
        // prepareOrder.
        for (OrderRecord record : dataStore.orders.getReserved()) {
            queue.add(new PendingOrder(new Order(record)));
        }

        return queue;
    }

    void loadReservedOrders() {
        for (OrderRecord record : dataStore.orders.getReserved()) {
            // Each order goes through publishOrder, so it is saved again and announced to the
            // order and screen callbacks.
            publishOrder(new Order(record));
        }
    }

    List<GlobalExtra> getGlobalExtras() {
        List<GlobalExtra> extras = new ArrayList<>();

        for (ExtraRecord record : dataStore.extras.getAll()) {
            extras.add(new GlobalExtra(record));
        }

        return extras;
    }

    GlobalExtra getGlobalExtra(int id) {
        // null when the store has no extra with this id; each call builds a new GlobalExtra.
        ExtraRecord record = dataStore.extras.find(id);

        return record != null ? new GlobalExtra(record) : null;
    }

    // --- screen

    void showMessage(int code, String text) {
        // The two callback kinds take the code and the text in opposite order.
        broadcast(serviceCallbacks, cb -> cb.onTypedMessage(code, text));
        broadcast(statusCallbacks, cb -> cb.onMessage(text, code));
    }

    void refreshState() {
        // Order, stage and login flag are read once, so every callback gets the same values even
        // if they change during the broadcast.
        Order order = orderState.order;
        int stage = orderState.getStage();
        // The login dialog is requested only when the asklogin setting is on and the driver is not
        // logged in.
        boolean askLogin = settings.getBoolean("asklogin", false) && !loggedIn;

        broadcast(serviceCallbacks, cb -> {
            cb.onStateChanged(stage);
            cb.onCurrentOrder(order);

            if (askLogin) {
                cb.onShowLoginDialog();
            }
        });
    }

    /**
     * Cancels the notification that was posted with the order id as its notification id.
     */
    void dismissOrderNotification(int orderId) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(orderId);
    }

    /** Keeps the service in the foreground, with a notification, while an order is active. */
    void updateForeground() {
        // Without an active order, the service leaves the foreground and its notification is
        // removed.
        if (!hasActiveOrder()) {
            stopForeground(true);

            return;
        }

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android O a notification needs a channel; creating one that already exists does
            // nothing, so this can run on every update.
            manager.createNotificationChannel(new NotificationChannel("orders", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "orders");
        } else {
            builder = new Notification.Builder(this);
        }

        // The notification text shows the current order id through the order_in_progress string.
        Notification notification = builder
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.order_in_progress, orderState.getOrderId()))
            .build();

        // Reusing FOREGROUND_ID updates the shown notification on each call.
        startForeground(FOREGROUND_ID, notification);
    }
}

/*
 * Exposes SkatService to bound clients as the ISkatService binder. Most calls read or change
 * fields of the held service, send text commands of the form "$NAME;arg;arg" through sendCommand,
 * or send JSON requests whose answers come back through ServiceCallback objects. Order life-cycle
 * calls such as confirmOrder, startTrip, estimateFare and closeOrder synchronize on
 * service.orderState around their changes. Most commands that carry a position append longitude
 * then latitude; only $REG puts latitude first. Callback registrations remove and then re-add the
 * callback, and several push current state to it at once. The Handler runs posted distance
 * requests and the receipt timeout, and cancelScheduledTasks drops whatever is still pending.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.github.zafarkhaja.semver.Version;

import su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback;
import su.zenlebex.client158_Anjivoditelskiyterminal.R;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Article;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.PendingOrder;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Place;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Region;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Server;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.User;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.TaxometrResult;

import database.ArticleRecord;
import database.ChatChannelRecord;
import database.ExtraRecord;
import database.OrderRecord;
import status.OrderStatus;

import utils.Logger;
import utils.ServiceCallback;
import utils.ServiceLog;
import utils.StringUtils;

/**
 * Incoming AIDL calls run on binder threads, so work that should not block the caller is moved to
 * a new Thread or posted to the handler.
 */
public class SkatServiceBinder extends ISkatService.Stub implements ActiveListener {

    /**
     * new Handler() binds to the Looper of the thread that constructs this binder, so that thread
     * must have one; requestDistance and requestCheck post to it and cancelScheduledTasks empties
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Shared service state that every call reads or changes; it is set by the constructor and not
     * replaced anywhere in this class.
     */
    SkatService service;

    public SkatServiceBinder(SkatService service) {
        this.service = service;
    }

    @Override
    public void registerStatusCallback(StatusCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register status callback");

        try {
            // Removing before adding keeps a repeat registration of the same callback from adding
            // it twice, and the finally block still registers it if the removal throws.
            service.statusCallbacks.list.unregister(cb);
        } finally {
            service.statusCallbacks.list.register(cb);
        }

        // The service's own hook for the new callback runs on the calling thread before the
        // snapshot thread starts.
        service.onStatusCallbackRegistered(cb);

        // уведомляем клиента о текущем состоянии
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    // The snapshot is gathered on a new thread so the store reads do not block the
                    // calling binder thread.
                    final int balance = service.getBalance();
                    final int driverId = service.getDriverId();
                    final int reservedCount = service.dataStore.orders.getReserved().size();

                    // The address stays null unless the first unfinished order differs from the
                    // order in orderState: with unfinished order 17 and current order 12 the
                    // client gets the pickup address of 17, while with 17 current it gets null.
                    String address = null;

                    Order unfinishedOrder = service.dataStore.orders.getFirstUnfinished();
                    if (unfinishedOrder != null && !unfinishedOrder.getId().equals(service.orderState.getOrderId())) {
                        Place place = unfinishedOrder.getSource();
                        if (place != null) {
                            address = place.getFullAddress(service);
                        }
                    }

                    try {
                        cb.onConnectionState(service.apiLevel);
                        cb.onServerState(service.serverState);
                        cb.onBalance(service.balance);
                        // The third argument is true only for a balance above zero; a balance of 0
                        // or below sends false.
                        cb.onStatus(driverId, reservedCount, balance > 0, address);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        )
        .start();
    }

    @Override
    public void registerServiceCallback(IServiceCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register service callback");

        try {
            service.serviceCallbacks.list.unregister(cb);
        } finally {
            service.serviceCallbacks.list.register(cb);
        }
    }

    @Override
    public void unregisterServiceCallback(IServiceCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister service callback");

        try {
            // Errors while removing are ignored, so unregistering a callback that was never
            // registered just returns.
            service.serviceCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void callClient(int orderId) {
        long now = new Date().getTime();

        // Calls closer than 10 s apart are dropped: after a call at 0 ms, one at 9,999 ms is
        // ignored and one at 10,000 ms goes through, since the difference is then not below 10000.
        // lastCallTime moves only when a call is actually sent.
        if ((now - service.lastCallTime) < 10000) {
            Logger.debug(
                "SkatServiceBinder",
                "Звоним слишком часто"
            );

            return;
        }

        service.lastCallTime = now;

        // The command goes out while holding the orderState monitor, so it cannot run in the
        // middle of an order change made under the same lock.
        synchronized (service.orderState) {
            sendCommand(String.format(Locale.ENGLISH, "$CLIENTCALL;%s", orderId));
        }
    }

    @Override
    public int getBalance() {
        return service.getBalance();
    }

    @Override
    public void declineChainedOrder() {
        Logger.debug("skat", "Отклоняем заказ вдогонку");

        if (!service.chainedOrders.hasOrder()) {
            return;
        }

        service.chainedOrders.decline();
    }

    @Override
    public void registerRegionsCallback(SkatRegionCallback cb) throws RemoteException {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register regions callback");

        try {
            // Same remove-then-register pattern as the other callback lists.
            service.regionCallbacks.list.unregister(cb);
        } finally {
            service.regionCallbacks.list.register(cb);
        }

        // The id is read once into a local so a concurrent clear between the null check and the
        // call cannot pass a null id to onRegionSelected.
        Integer regionId = service.selectedRegionId;

        if (regionId != null) {
            // These callbacks run synchronously on the calling thread; a RemoteException from them
            // propagates out of this method after the callback is already registered.
            cb.onRegionSelected(regionId, service.selectedRegionName);
        } else {
            cb.onNoRegion();
        }

        // getRegions returns null until regions are loaded, and that null is passed on as is.
        cb.onRegionsLoaded(getRegions());
    }

    @Override
    public void unregisterRegionsCallback(SkatRegionCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister regions callback");

        try {
            service.regionCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void registerArticlesCallback(SkatArticleCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register articles callback");

        try {
            service.articleCallbacks.list.unregister(cb);
        } finally {
            service.articleCallbacks.list.register(cb);
        }

        // The article list is read from the store on a new thread so registration returns at once;
        // the callback gets the list as it stood when the thread ran.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    List<Article> result = new ArrayList<>();

                    for (ArticleRecord a : service.dataStore.articles.getAll()) {
                        result.add(new Article(a));
                    }

                    try {
                        cb.onArticlesLoaded(result);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        ).start();
    }

    @Override
    public void unregisterArticlesCallback(SkatArticleCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister articles callback");

        try {
            service.articleCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void registerChatCallback(SkatChatCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register chat callback");

        try {
            service.chatCallbacks.list.unregister(cb);
        } finally {
            // Unlike regions and articles, nothing is pushed to a chat callback when it registers.
            service.chatCallbacks.list.register(cb);
        }
    }

    @Override
    public void unregisterChatCallback(SkatChatCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister chat callback");

        try {
            service.chatCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setRegion(final int id) {
        service.setRegion(id);
    }

    @Override
    public void setPendingOrderId(int orderId) {
        // pendingOrderId is an Integer where null means no pending order; syncOrder reads and may
        // fill it, and startReservedTrip, arriveForReservedOrder and estimateFare can clear it.
        service.pendingOrderId = orderId;
    }

    @Override
    public void clearPendingOrderId() {
        service.pendingOrderId = null;
    }

    @Override
    public void requestOrderStatus(final int id) {
        sendCommand("$GETORDSTATUS;" + id);
    }

    @Override
    public void requestAdsList() {
        sendCommand("$ADSLIST");
    }

    @Override
    public void requestRates() {
        Logger.info("skat", "принят запрос на загрузку тарифов");

        // The flag is set even while disconnected; the $GETRTS command itself is sent only when
        // service.connected is true.
        service.ratesRequested = true;

        if (service.connected) {
            sendCommand("$GETRTS");
        }
    }

    @Override
    public List getLoadedRates() {
        // Returns the taximeter's rate list as is, which is null until rates are loaded, so
        // callers must handle null.
        List rates = service.taxometr.rates;

        if (rates == null) {
            Logger.info("SKAT", "Тарифы не загружены");
        }

        return rates;
    }

    @Override
    public void requestMessageTemplates() {
        Logger.info("skat", "принят запрос на загрузку шаблонов сообщений");

        service.templatesRequested = true;

        // As with rates, the request flag is kept even when the command cannot be sent yet.
        if (service.connected) {
            sendCommand("$GETSMSTMPLTS");
        }
    }

    @Override
    public void startTrip() {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }

            // The greeting plays when play_hello is "1", which is also the value used when the
            // setting is absent.
            if (service.settings.getString("play_hello", "1").equals("1")) {
                service.soundPlayer.playNow(service.soundPlayer.sounds.hello());
            }

            // The order state is saved and its timers reset before the taximeter resumes the
            // order.
            service.orderState.persist();
            service.orderState.resetTimers();

            service.taxometr.resume(service.orderState.order, false);

            // Status 4 is set before startOrder and before $ORDST, which sends service.orderStatus
            // as it stands after this update.
            service.updateStatus(4, true);

            service.startOrder(service.orderState.order);

            // With no server client neither the status command nor the location is sent, though
            // the local trip has already started.
            if (service.serverClient != null) {
                if (service.lastLocation != null) {
                    // Locale.ENGLISH keeps '.' as the decimal separator on any device locale, and
                    // %f prints six decimals: longitude 37.6 and latitude 55.75 go out as
                    // "37.600000;55.750000" after the order id and status.
                    sendCommand(
                        String.format(
                            Locale.ENGLISH,
                            "$ORDST;%s;%s;%f;%f",
                            service.orderState.order.getId(),
                            service.orderStatus,
                            service.lastLocation.getLongitude(),
                            service.lastLocation.getLatitude()
                        )
                    );
                } else {
                    sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderState.order.getId(), service.orderStatus));
                }

                if (service.lastLocation != null) {
                    service.sendLocation();
                }
            }
        }
    }

    @Override
    public int getScreenNumber() {
        Logger.debug("skat", "Запрошен номер экрана " + service.screen);

        return service.screen;
    }

    @Override
    public void requestReservedOrders() {
        // Below API level 2 reserved orders are loaded locally; at level 2 and above the server is
        // asked, with $GETRESORDS2 when it lacks "rq.reservlists" and with a GETATTACHED request
        // when it has it.
        if (service.apiLevel < 2) {
            service.loadReservedOrders();
        } else {
            if (!service.supports("rq.reservlists")) {
                sendCommand("$GETRESORDS2");
            } else {
                service.request("GETATTACHED", "");
            }
        }
    }

    @Override
    public void deleteArticle(Article article) {
        service.dataStore.articles.delete(article.id);
    }

    @Override
    public List getArticles() {
        List<Article> articles = new ArrayList<>();

        List<ArticleRecord> list = service.dataStore.articles.getAll();

        // getAll may return null here, which yields an empty list instead of an exception.
        if (list != null) {
            for (ArticleRecord ar : list) {
                articles.add(new Article(ar));
            }
        }

        return articles;
    }

    @Override
    public Article getArticle(int id) {
        ArticleRecord record = service.dataStore.articles.find(id);

        Article article = record != null ? new Article(record) : null;

        // $ADSITEM is sent whether or not a local copy exists, and the method returns at once with
        // that copy or null; it does not wait for the server's item.
        service.send(String.format("$ADSITEM;%s", id));

        return article;
    }

    @Override
    public boolean isVersionSupported(String version) {
        // version must be a semantic version string such as "1.2.3"; other text makes
        // Version.valueOf throw an unchecked exception.
        return service.versionChecker.isSupported(Version.valueOf(version));
    }

    @Override
    public void sendAlert() {
        // Without a fix the alert carries 0;0 in place of coordinates; with one it carries
        // longitude then latitude.
        if (service.lastLocation == null) {
            sendCommand("$ALERT;0;0");
        } else {
            sendCommand(String.format(Locale.ENGLISH, "$ALERT;%f;%f", service.lastLocation.getLongitude(), service.lastLocation.getLatitude()));
        }
    }

    @Override
    public void requestUpdate() {
        service.checkForUpdates();
    }

    @Override
    public String getOrderCheckText(int orderId) {
        return service.taxometr.getCheckText(true);
    }

    @Override
    public long enqueueRequest(String command, int side, ResultReceiver resultReceiver) {
        // The returned id, together with the same command and side, is what removeRequest needs to
        // drop this entry again.
        return service.requests.add(command, side, resultReceiver);
    }

    @Override
    public void enableSound() {
    }

    @Override
    public void syncData() {
        Logger.debug("SkatServiceBinder", "Запрос логина " + service.settings.getBoolean("asklogin", false) + " && " + !service.loggedIn);

        // запрашиваем логин, только если данные ещё не введены
        if (service.settings.getBoolean("asklogin", false) && !service.loggedIn) {
            Logger.debug("SkatServiceBinder", "Запрос логина");

            // begin() and finish() bracket the loop; each callback call has its own try, so one
            // failing client neither stops the others nor skips finish().
            for (StatusCallback cb : service.statusCallbacks.begin()) {
                try {
                    cb.onLoginRequired();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            service.statusCallbacks.finish();
        }

        // refreshState runs whether or not a login prompt was sent.
        service.refreshState();
    }

    @Override
    public void unregisterTaximeterCallback(TaximeterCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister taximeter callback");

        try {
            service.taximeterCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void login(String login, String password) {
        Logger.debug("skat", "Устанавливаем логин и пароль: " + login);

        // loggedIn is set before the credentials are stored and even when there is no server
        // client; saveCredentials runs in both cases.
        service.loggedIn = true;

        if (service.serverClient != null) {
            service.serverClient.setCredentials(login, password);
        }

        service.saveCredentials();
    }

    @Override
    public void sendCommand(String command) {
        // Commands are dropped without any error when null or when no server client exists, so
        // callers get no sign that nothing was sent.
        if (command == null) {
            return;
        }

        if (service.serverClient != null) {
            service.serverClient.send(command);
        }
    }

    @Override
    public void logout() {
        service.logout();
    }

    @Override
    public void setBusy(boolean busy) {
        Logger.debug("skat", "Запрашиваем смену статуса busy=" + busy);

        if (busy) {
            // Busy maps to state 3 and free to state 0 in the $SETBUSYSTATE command.
            sendCommand("$SETBUSYSTATE;3");
        } else {
            sendCommand("$SETBUSYSTATE;0");
        }
    }

    @Override
    public void requestRegions() {
        Logger.info("skat", "принят запрос на загрузку районов");

        service.regionsRequested = true;
        // Unlike requestRates, the command is sent whether or not connected; sendCommand drops it
        // only when there is no server client.
        sendCommand("$GETRGNS");
    }

    @Override
    public void requestOrderTimes() {
        Logger.info("skat", "принят запрос на загрузку времени подъезда");

        service.orderTimesRequested = true;

        // Errors from sending are swallowed, so the request flag stays set even if sending throws.
        try {
            if (service.connected) {
                sendCommand("$GETORDERTIMES");
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void disconnect(int level) {
    }

    @Override
    public boolean hasFeature(String feature) {
        // Feature names are matched as exact strings against service.enabledFeatures;
        // "cmd.rjct.response", "cmd.cfrm.response" and "noncash.ordpay" change what the reject,
        // confirm and pay calls in this class do locally.
        return service.enabledFeatures.contains(feature);
    }

    @Override
    public void requestAds() {
        sendCommand("$GETADS");
    }

    @Override
    public void unregisterExtrasCallback(SkatExtrasCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister extras callback");

        try {
            service.extrasCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void registerTaximeterCallback(TaximeterCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register taximeter callback");

        try {
            service.taximeterCallbacks.list.unregister(cb);
        } finally {
            service.taximeterCallbacks.list.register(cb);
        }
    }

    @Override
    public void registerPromisedPaymentsCallback(SkatPromisedPaymentsCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register PromisedPayments callback");

        try {
            service.promisedPaymentCallbacks.list.unregister(cb);
        } finally {
            service.promisedPaymentCallbacks.list.register(cb);
        }

        // Every registration also sends $PROMISEDPAYMENTALLOWED, so registering the same callback
        // twice sends the command twice.
        service.send("$PROMISEDPAYMENTALLOWED");
    }

    @Override
    public void unregisterPromisedPaymentsCallback(SkatPromisedPaymentsCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister articles callback");

        try {
            service.promisedPaymentCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void arriveAtOrder(int orderId) {
        Order currentOrder = null;

        if (service.hasActiveOrder()) {
            currentOrder = service.orderState.order;
        }

        // An active order with a different id blocks the arrival: with active order 12, a call for
        // 15 returns without effect.
        if (currentOrder != null && !currentOrder.getId().equals(orderId)) {
            return;
        }

        // With no active order the order is looked up in the store, and an unknown id ends the
        // call.
        if (currentOrder == null) {
            currentOrder = service.dataStore.orders.getById(orderId);

            if (currentOrder == null) {
                return;
            }
        }

        // Reserved orders take their own path, which loads the order, sends $ONPLACE and starts
        // the wait timer itself, so reportOnPlace is not reached for them.
        if (currentOrder.isReserved()) {
            arriveForReservedOrder(orderId);

            return;
        }

        // The stored order becomes current, with the taximeter reset first, only when no order is
        // active; reportOnPlace needs an active order to do anything.
        if (!service.hasActiveOrder()) {
            service.taxometr.reset();
            service.setCurrentOrder(currentOrder, true);
        }

        reportOnPlace();
    }

    @Override
    public int getDriverId() {
        return service.getDriverId();
    }

    @Override
    public List getCompletedOrders() {
        List<OrderRecord> records = service.dataStore.orders.getCompleted();
        List<Order> orders = new ArrayList<>();

        for (OrderRecord r : records) {
            orders.add(new Order(r));
        }

        return orders;
    }

    @Override
    public List getAllOrders() {
        List<OrderRecord> records = service.dataStore.orders.getAll();
        List<Order> orders = new ArrayList<>();

        for (OrderRecord r : records) {
            orders.add(new Order(r));
        }

        return orders;
    }

    @Override
    public List getReservedOrders() {
        List<OrderRecord> records = service.dataStore.orders.getReserved();
        List<Order> orders = new ArrayList<>();

        for (OrderRecord r : records) {
            orders.add(new Order(r));
        }

        return orders;
    }

    @Override
    public Order getOrder(int orderId) {
        Order order = service.taxometr.getOrder();

        // A trip's order held by the taximeter wins when its id matches and its status is not
        // final, so the caller sees live values without a store read.
        if (order != null && !OrderStatus.isFinal(order.getStatus()) && order.getId() != null && order.getId().equals(orderId)) {
            return order;
        }

        order = service.dataStore.orders.getById(orderId);

        if (order == null) {
            return null;
        }

        // Orders read from the store go through prepareOrder before they are returned.
        service.prepareOrder(order);

        // если таксометр работает по этому заказу, берём цену из него
        if (service.taxometr.isRunning() && order.getId().equals(service.orderState.getOrderId())) {
            order.setPrice(service.taxometr.getCurrentPrice());
        }

        return order;
    }

    @Override
    public void showMessage(String message) {
        ServiceLog.write(message);
    }

    @Override
    public void pauseOrder(int id) {
        // Pausing is ignored unless the id matches the active order.
        if (service.hasActiveOrder()) {
            if (service.orderState.order.getId().intValue() == id) {
                service.taxometr.pause();
            }
        }
    }

    @Override
    public void attachChainedOrder(int id, int chainedId) {
        Logger.info("skat", "Привязываем заказ вдогонку");

        service.chainedOrders.attach(chainedId);
        service.dataStore.orders.getFirstUnfinished();
    }

    @Override
    public void unregisterRegionCarsCallback(SkatRegionCarsCallback listener) {
        if (listener == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister region cars callback");

        try {
            service.regionCarsCallbacks.list.unregister(listener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void reportOnPlace() {
        synchronized (service.orderState) {
            if (service.hasActiveOrder()) {
                // $ONPLACE is sent before the status changes, carrying longitude and latitude only
                // when a fix exists.
                if (service.lastLocation == null) {
                    sendCommand(String.format(Locale.ENGLISH, "$ONPLACE;%s", service.orderState.order.getId()));
                } else {
                    sendCommand(
                        String.format(
                            Locale.ENGLISH,
                            "$ONPLACE;%s;%f;%f",
                            service.orderState.order.getId(),
                            service.lastLocation.getLongitude(),
                            service.lastLocation.getLatitude()
                        )
                    );
                }

                // Status 3 is set, then the wait timer starts for waitMinutes * 60 seconds, for
                // example 180 seconds when waitMinutes is 3; syncOrder is one place that updates
                // waitMinutes. persist follows so the saved state includes the running timer.
                service.setStatus(3);

                // включить счетчик ожидания
                service.orderState.startWaitTimer(service.waitMinutes * 60, true);
                service.orderState.persist();
            }
        }
    }

    @Override
    public void rejectCurrentOrder() {
        Integer orderId;
        Order rejected;

        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }

            // The id and the order are captured inside the lock because the delete below runs
            // after the lock is released.
            orderId = service.orderState.order.getId();
            rejected = service.orderState.order;

            // In exchange mode the command name gains a prefix: order 42 with no fix goes out as
            // "$EXCHANGEORDERRJCT;42;MANUAL", otherwise as "$RJCT;42;MANUAL".
            String prefix = service.exchangeMode ? "EXCHANGEORDER" : "";

            Logger.debug("RJCT", "Отклоняем заказ [A]");

            if (service.lastLocation == null) {
                sendCommand(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", prefix, orderId));
            } else {
                sendCommand(
                    String.format(
                        Locale.ENGLISH,
                        "$%sRJCT;%s;MANUAL;%f;%f",
                        prefix,
                        orderId,
                        service.lastLocation.getLongitude(),
                        service.lastLocation.getLatitude()
                    )
                );
            }

            // The order is marked as no longer incoming whether or not the server is expected to
            // answer the reject.
            service.orderState.order.setIncoming(false);

            // без подтверждения от сервера сбрасываем заказ сразу
            if (!hasFeature("cmd.rjct.response")) {
                // With "cmd.rjct.response" announced, this call leaves the order's timers, screen
                // and taximeter as they were; only without it are they reset here.
                service.orderState.stopWaitTimer();
                service.orderState.resetTimers();
                service.screen = 1;

                service.orderState.screen = 1;
                service.orderState.persist();

                service.taxometr.stopIfRunning();
            }

            // The order is saved with its new incoming flag even when it is about to be deleted
            // below.
            service.dataStore.orders.save(service.orderState.order);
        }

        // The feature is checked again outside the lock; the delete and drop use the id and order
        // captured inside it.
        if (!hasFeature("cmd.rjct.response")) {
            service.dataStore.orders.delete(orderId);
            service.dropRejectedOrder(rejected);
        }
    }

    @Override
    public void setDebugMode(final boolean debugMode) {
        service.setDebugMode(debugMode);
    }

    @Override
    public void registerFiscalCallback(SkatFiscalCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register fiscal callback");

        try {
            service.fiscalCallbacks.list.unregister(cb);
        } finally {
            service.fiscalCallbacks.list.register(cb);
        }
    }

    @Override
    public void unregisterFiscalCallback(SkatFiscalCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister fiscal callback");

        try {
            service.fiscalCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public List getRates() {
        List<Rate> result = new ArrayList<>();

        for (Rate rate : service.taxometr.getAvailableRates()) {
            if (!rate.isHidden()) {
                result.add(rate);
            }
        }

        Order order = getCurrentOrder();

        if (order != null) {
            Rate rate = order.getRate();

            // If the current order uses a local rate, its base rate is added when the list lacks
            // it; contains relies on Rate.equals, so an equal rate already listed is not added
            // again.
            if (rate != null && rate.isLocal() && !result.contains(rate.getBaseRate())) {
                result.add(rate.getBaseRate());
            }
        }

        return result;
    }

    @Override
    public List getExtras() {
        return service.getGlobalExtras();
    }

    @Override
    public Order startReservedTrip(int orderId) {
        synchronized (service.orderState) {
            // The pending id is cleared and the notification dismissed before the order is loaded,
            // so both happen even when loading fails and null is returned.
            service.pendingOrderId = null;

            service.dismissOrderNotification(orderId);

            if (service.loadCurrentOrder(orderId)) {
                final Order order = service.orderState.order;

                order.setIncoming(false);

                service.orderState.resetTimers();

                if (service.settings.getString("play_hello", "1").equals("1")) {
                    service.soundPlayer.play(service.soundPlayer.sounds.hello());
                }

                // Here the status in $ORDST is a literal 4 rather than service.orderStatus, and
                // the location is sent only when a fix exists.
                if (service.lastLocation == null) {
                    sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;4", order.getId()));
                } else {
                    sendCommand(
                        String.format(
                            Locale.ENGLISH,
                            "$ORDST;%s;4;%f;%f",
                            order.getId(),
                            service.lastLocation.getLongitude(),
                            service.lastLocation.getLatitude()
                        )
                    );

                    service.sendLocation();
                }

                service.taxometr.reset();

                // восстанавливаем сохранённый в заказе тариф
                if (order.hasRate()) {
                    // A stored rate is applied only while the taximeter is not running: a local
                    // rate is set as an object, any other is looked up by its id.
                    if (!service.taxometr.isRunning()) {
                        Rate rate = order.getRate();

                        if (rate.isLocal()) {
                            service.taxometr.setRate(rate);
                        } else {
                            service.taxometr.setRateById(rate.getId());
                        }
                    }
                }

                service.taxometr.start(order, false, true);

                // Status 4 is set and startOrder runs, then both the order state and the order
                // record are saved before the order is returned.
                service.setStatus(4);

                service.startOrder(order);
                service.orderState.persist();

                service.dataStore.orders.save(order);

                return order;
            }
        }

        return null;
    }

    @Override
    public Order getPreliminaryOrder() {
        // The preliminary order is returned as held in orderState, without taking the lock.
        return service.orderState.preliminaryOrder;
    }

    @Override
    public boolean isReady() {
        return service.isReady();
    }

    @Override
    public void registerOrdersCallback(SkatOrdersCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register orders callback");

        try {
            service.ordersCallbacks.list.unregister(cb);
        } finally {
            service.ordersCallbacks.list.register(cb);
        }
    }

    @Override
    public void unregisterOrdersCallback(SkatOrdersCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister orders callback");

        try {
            service.ordersCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void registerRegionCarsCallback(SkatRegionCarsCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register region cars callback");

        try {
            // Same remove-then-register pattern; nothing is pushed to the new callback.
            service.regionCarsCallbacks.list.unregister(cb);
        } finally {
            service.regionCarsCallbacks.list.register(cb);
        }
    }

    @Override
    public void clearArticles() {
        service.dataStore.articles.clear();
    }

    @Override
    public void registerExtrasCallback(SkatExtrasCallback cb) throws RemoteException {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register extras callback");

        try {
            service.extrasCallbacks.list.unregister(cb);
        } finally {
            service.extrasCallbacks.list.register(cb);
        }

        // The service's own hook runs first; the last fix is pushed afterwards only when location
        // is available and a fix exists.
        service.onExtrasCallbackRegistered(cb);

        // сразу передаём последнее известное местоположение
        if (service.isLocationAvailable()) {
            if (service.lastLocation != null) {
                // Arguments go latitude first; a fix without a bearing sends -1.0F, a value a real
                // bearing in the 0 to 360 range never takes.
                cb.onLocationChanged(
                    service.lastLocation.getLatitude(),
                    service.lastLocation.getLongitude(),
                    service.lastLocation.hasBearing() ? service.lastLocation.getBearing() : -1.0F,
                    service.lastLocation.getSpeed(),
                    service.lastLocation.getAccuracy()
                );
            }
        }
    }

    @Override
    public void registerOrderCallback(SkatOrderCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Register order callback");

        try {
            service.orderCallbacks.list.unregister(cb);
        } finally {
            service.orderCallbacks.list.register(cb);
        }
    }

    @Override
    public void unregisterOrderCallback(SkatOrderCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister order callback");

        try {
            service.orderCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public List getServers() {
        return service.serverClient.getServers();
    }

    @Override
    public int getApiLevel() {
        return service.apiLevel;
    }

    @Override
    public void startWaiting() {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }

            Logger.debug("skat", "Клиент не выходит. Заказ: " + service.orderState.order.getId() + " status: " + service.orderStatus);

            // A null status ends the call, since the checks below unbox it.
            if (service.orderStatus == null) {
                return;
            }

            if (service.taxometr.isRunning()) {
                Logger.debug("skat", "Таксометр уже запущен, игнорируем");

                return;
            }

            // Waiting mode starts only with the taximeter idle and a status other than 4, 10 and
            // 11: from status 3, for example, it sets status 7 on the service and the order, saves
            // the record and sends $ORDST with 7.
            if (service.orderStatus.intValue() != 4 && service.orderStatus.intValue() != 10 && service.orderStatus.intValue() != 11) {
                Logger.debug("skat", "Запускаем режим ожидания");

                service.orderState.order.setIncoming(false);

                service.setStatus(7);
                service.orderState.order.setStatus(7);

                service.dataStore.orders.update(service.orderState.order.data);

                if (service.serverClient != null) {
                    sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderState.order.getId(), service.orderStatus));
                }

                service.orderState.waiting = false;

                service.orderState.persist();

                // Unlike startTrip, the taximeter is started here rather than resumed, after
                // waiting is cleared and the state saved.
                service.taxometr.start(service.orderState.order, true, true);

                service.startOrder(service.orderState.order);
            }
        }
    }

    @Override
    public int getStatus() {
        // Returns the stage held in orderState, which is kept apart from service.orderStatus.
        return service.orderState.getStage();
    }

    @Override
    public boolean isConnected() {
        return service.connected;
    }

    @Override
    public Location getLastLocation() {
        // With location unavailable null is returned even if a last fix is held.
        if (!service.isLocationAvailable()) {
            return null;
        }

        return service.lastLocation;
    }

    @Override
    public Server getServer() {
        return service.serverClient.getServer();
    }

    @Override
    public PendingOrder getPendingOrder(int id) {
        return service.getPendingOrder(id);
    }

    @Override
    public PendingOrder getQueuedOrder() {
        return service.getQueuedOrder();
    }

    @Override
    public List getDistrictNames() {
        return service.districtNames;
    }

    @Override
    public String getSmsLog() {
        return service.smsLog;
    }

    @Override
    public void unregisterCommandCallback(SkatCommandCallback cb) {
        service.commandCallbacks.unregister(cb);
    }

    @Override
    public String getTaximeterInfo() {
        return service.taxometr.getInfo();
    }

    @Override
    public boolean isDistanceRequestEnabled() {
        // Both must hold: the server supports "rq.getdistance" and request_distance_enable is "1";
        // the setting defaults to "0", so distance requests are off until it is set.
        return service.supports("rq.getdistance") && "1".equals(service.settings.getString("request_distance_enable", "0"));
    }

    @Override
    public void requestDistance(Location begin, Location end, final ResultReceiver cb) {
        // With a null receiver nothing is posted, since no result could be delivered.
        if (cb == null) {
            return;
        }

        // The checks and the request run later on the handler's thread, so they see the state at
        // that time; a cancelScheduledTasks before then drops the request and the receiver gets no
        // result.
        handler.post(
            () -> {
                // Each failed precondition answers code 1 with no data, the same code
                // DistanceCallback uses for a failed answer.
                if (!isDistanceRequestEnabled() || !isConnected() || service.serverClient == null || begin == null || end == null) {
                    cb.send(1, null);

                    return;
                }

                try {
                    JSONObject params = new JSONObject();
                    // Points are sent as [latitude, longitude] arrays under "s" and "e", for
                    // example {"s":[55.75,37.6],"e":[55.8,37.5]}; DistanceCallback sends the final
                    // code when the answer arrives.
                    params.put("s", new JSONArray().put(begin.getLatitude()).put(begin.getLongitude()));
                    params.put("e", new JSONArray().put(end.getLatitude()).put(end.getLongitude()));

                    service.sendJsonRequest("GETDISTANCE", params, new DistanceCallback(SkatServiceBinder.this, cb));
                } catch (JSONException | RuntimeException e) {
                    Logger.warning("SkatServiceBinder", "GETDISTANCE failed: " + e);

                    cb.send(1, null);
                }
            }
        );
    }

    @Override
    public void sendEvent(String name, String[] args) {
        if (name == null) {
            return;
        }

        if (service.serverClient != null) {
            service.serverClient.sendEvent(name, args);
        }
    }

    /**
     * @param silent не воспроизводить звук
     * @param localOnly не отправлять завершение заказа
     * @return итоговая стоимость
     */
    @Override
    public double estimateFare(double distance, boolean silent, boolean localOnly) {
        // A non-positive distance is passed as null, so 0.0 and negative values are treated the
        // same.
        // The taximeter is stopped before any check for an active order, so it stops even when
        // nothing else is done.
        final TaxometrResult result = service.taxometr.stop(distance > 0 ? distance : null);
        // total is what is spoken and returned; the $CMPLT command sends result.getPayable()
        // instead.
        BigDecimal total = result.getTotal();

        if (!silent) {
            List sounds = new ArrayList<>();

            // The price is spoken only for a total above zero with play_price "1"; with a total of
            // 0 only the thanks can play.
            if (service.settings.getString("play_price", "1").equals("1") && total.signum() > 0) {
                service.settings.getString("currency", "rur");

                sounds.add(service.soundPlayer.sounds.pricePrefix());
                sounds.addAll(service.soundPlayer.sounds.amount(total.doubleValue()));
            }

            if (service.settings.getString("play_thank", "1").equals("1")) {
                sounds.add(service.soundPlayer.sounds.thanks());
            }

            // playAll gets the list even when it is empty, for example with both settings turned
            // off.
            service.soundPlayer.playAll(sounds);
        }

        // With localOnly, or with no active order, the call ends after stopping the taximeter and
        // the sounds, and the order is left unchanged.
        if (!service.hasActiveOrder() || localOnly) {
            Logger.debug("skat", "!!! Текущий заказ пуст. делать дальше нечего");

            return total.doubleValue();
        }

        synchronized (service.orderState) {
            final Order order = service.orderState.order;

            // The order is read again under the lock, since it may have been cleared after the
            // unlocked check above.
            if (order == null) {
                return total.doubleValue();
            }

            // The order is marked completed with the final total as its price before any command
            // is sent.
            order.setIncoming(false);

            order.setStatus(OrderStatus.COMPLETED);
            order.setPrice(total);

            if (service.serverClient != null && service.lastLocation != null) {
                service.sendLocation();
            }

            String receipt;

            BigDecimal payable = result.getPayable();

            try {
                // A receipt that fails to build is reported to Crashlytics and replaced by an
                // empty string, so the completion still goes out.
                receipt = service.taxometr.buildReceipt(result.details);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                receipt = "";
            }

            // самостоятельный заказ, ещё не зарегистрированный на сервере, не завершаем на сервере
            if (!order.isDirect() || order.isRegistered()) {
                // toPlainString keeps the amount out of exponent form, so a payable of 1E+3 is
                // sent as "1000". For order 42 with payable 350.00 the command begins
                // "$CMPLT;42;350.00;", then duration, distance, waiting and idle time, then the
                // receipt.
                sendCommand(
                    String.format(
                        Locale.ENGLISH,
                        "$CMPLT;%s;%s;%d;%d;%d;%d;%s",
                        order.getId(),
                        payable.toPlainString(),
                        service.taxometr.getDuration(),
                        service.taxometr.getDistance(),
                        service.taxometr.getWaitingTime(),
                        service.taxometr.getIdleTime(),
                        receipt
                    )
                );

                service.orderJournal.completed(
                    order.getId().toString(),
                    payable,
                    service.taxometr.getDuration(),
                    service.taxometr.getDistance(),
                    service.taxometr.getWaitingTime(),
                    service.taxometr.getIdleTime(),
                    receipt
                );
            }

            // This test is the exact opposite of the one above, so each order takes one of the two
            // paths: a direct, unregistered order is kept locally, flagged for sync, with the
            // total stored as a fixed price on its rate, and the call returns here.
            if (order.isDirect() && !order.isRegistered()) {
                Logger.debug("skat", "заказ был самостоятельным и не зарегистрированным на сервере");

                order.setNeedsSync(true);

                order.setDuration(service.taxometr.getDuration());
                order.setDistance(service.taxometr.getDistance());

                if (order.hasRate()) {
                    order.getRate().setFixedPrice(total);
                } else {
                    Rate rate = new Rate();
                    rate.setFixedPrice(total);
                    order.setRate(rate);
                }

                service.orderState.persist();
                service.orderState.stopWaitTimer();
                service.publishOrder(order);
                service.updateForeground();

                return total.doubleValue();
            }

            Logger.debug("skat", "Мониторинг самостоятельного заказа не осуществляется");

            // An order that is not deferred is saved, the next current order is loaded (clearing
            // pendingOrderId when that succeeds) and the wait timer stops; a deferred order skips
            // these but is still published.
            if (!order.isDeferred()) {
                service.orderState.persist();

                if (service.loadCurrentOrder()) {
                    service.pendingOrderId = null;
                }

                service.orderState.stopWaitTimer();
            }

            service.publishOrder(order);
            service.updateForeground();
        }

        return total.doubleValue();
    }

    @Override
    public void pauseTaximeter() {
        service.taxometr.pause();
    }

    @Override
    public void requestFreeOrders() {
        // Three cases: without "rq.reservlists" the legacy command is sent and the free list reset
        // to empty at once; with it but below API level 2 an empty list is published; otherwise
        // GETFREERES fills the list when its answer arrives.
        if (!service.supports("rq.reservlists")) {
            sendCommand("$GETRESORDS2");

            service.setFreeOrders(new ArrayList<>());
        } else if (service.apiLevel < 2) {
            service.publishFreeOrders(new ArrayList<>());
        } else {
            service.serverClient.request(
                "GETFREERES",
                "",
                new ServiceCallback() {
                    @Override
                    public void onResult(String response, String error, List args) {
                        List<Order> orders = new ArrayList<>();

                        try {
                            JSONArray a = new JSONArray(response);

                            for (int i = 0; i < a.length(); i++) {
                                Order order = new Order(a.getJSONObject(i));

                                // Each free order gets status 50 and the free flag before
                                // prepareOrder runs on it.
                                order.setStatus(50);

                                order.setFree(true);

                                service.prepareOrder(order);

                                orders.add(order);
                            }
                        } catch (JSONException | NullPointerException e) {
                            // пустой или некорректный ответ - список остаётся пустым
                        }

                        // The list is published in every case, so a parse error part way through
                        // publishes the orders read before it.
                        service.publishFreeOrders(orders);
                    }
                }
            );
        }
    }

    @Override
    public int payOrder(int orderId) throws RemoteException {
        synchronized (service.orderState) {
            // With "noncash.ordpay" the server gets $ORDPAY; otherwise the payment is reported as
            // $ORDST with status 100.
            if (hasFeature("noncash.ordpay")) {
                sendCommand(String.format(Locale.ENGLISH, "$ORDPAY;%s", orderId));
            } else {
                sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;100", orderId));
            }

            // The journal records the payment for any order id, before the check for the current
            // order.
            service.orderJournal.paid(String.valueOf(orderId));

            // Returns 0 when the paid order is not the current one; otherwise closeOrder runs
            // inside the same lock, which Java monitors allow since they are reentrant, and its
            // result is returned.
            if (!service.hasActiveOrder() || orderId != service.orderState.order.getId().intValue()) {
                return 0;
            }

            return closeOrder(orderId);
        }
    }

    @Override
    public void completeOrder(int orderId) {
        // The current order is read without the lock; when it matches, estimateFare runs with
        // distance 0.0, which it passes on as null, and completion is sent from there.
        Order current = service.orderState.order;

        if (current != null && current.getId().intValue() == orderId) {
            estimateFare(0.0, false, false);

            return;
        }

        // Any other order is finished from its stored copy; an unknown id does nothing.
        Order order = service.dataStore.orders.getById(orderId);

        if (order != null) {
            service.finishOrder(order, false);
        }
    }

    @Override
    public List getRegions() {
        // null means no regions have been loaded, which callers can tell apart from an empty list.
        if (service.regions == null) {
            return null;
        }

        List<Region> result = new ArrayList<>(service.regions.size());

        for (Map.Entry<Integer, RegionInfo> entry : service.regions.entrySet()) {
            int id = entry.getKey();
            RegionInfo info = entry.getValue();

            Region region = new Region();
            region.id = id;
            region.name = info.getName();
            region.carCount = info.getCarCount();
            region.orderCount = info.getOrderCount();

            // selected is false on every entry, even for selectedRegionId; entries follow the
            // map's iteration order.
            region.selected = false;

            result.add(region);
        }

        return result;
    }

    @Override
    public double calculateRate(double distance, boolean silent) {
        // Same as estimateFare with localOnly false, so completion is sent when an order is
        // active.
        return estimateFare(distance, silent, false);
    }

    @Override
    public ChatChannel getChannel(String name) {
        ChatChannelRecord record = service.dataStore.chatChannels.find(name);

        if (record == null) {
            return null;
        }

        return new ChatChannel(record);
    }

    @Override
    public List getChannelMessages(ChatChannel channel) {
        // Channels of type "global" read the global message list; any other type, including null,
        // reads the channel's own messages.
        if ("global".equals(channel.getType())) {
            return service.dataStore.chatMessages.getGlobal(channel);
        } else {
            return service.dataStore.chatMessages.getForChannel(channel);
        }
    }

    @Override
    public void sendChatMessage(final ChatChannel channel, final ChatMessage message, final boolean isPrivate) {
        // The send runs on a new thread so the binder call returns at once; two quick calls start
        // two threads with no fixed order between them.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    service.chatManager.sendMessage(channel, message, isPrivate);
                }
            }
        )
        .start();
    }

    @Override
    public void leaveChannel(final ChatChannel channel) {
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    service.chatManager.leaveChannel(channel);
                }
            }
        )
        .start();
    }

    @Override
    public void logSms(String number, String text) {
        // Entries are joined by a newline, with none before the first: logging 555 with "hi" and
        // then 777 with "ok" gives "555 > hi\n777 > ok".
        if (service.smsLog.length() != 0) {
            service.smsLog = service.smsLog + "\n" + number + " > " + text;
        } else {
            service.smsLog = service.smsLog + number + " > " + text;
        }

        // Each SMS is also sent as an "SMS" event, which sendEvent drops when there is no server
        // client.
        sendEvent("SMS", new String[] { number, text });
    }

    @Override
    public void requestRateRegions() {
        Logger.info("skat", "принят запрос на загрузку регионов тарифов");

        service.rateRegionsRequested = true;

        if (service.connected) {
            // As with rates, the flag is set first and the command goes out only while connected.
            sendCommand("$GETRATEREGIONS");
        }
    }

    @Override
    public void rejectOrder(final int orderId) {
        synchronized (service.orderState) {
            final String prefix = service.exchangeMode ? "EXCHANGEORDER" : "";

            Logger.debug("RJCT", "Отклоняем заказ [B]");

            // заказ вдогонку отклоняем без отправки на сервер
            if (service.chainedOrders.hasOrder() && service.chainedOrders.getOrder().getId().equals(orderId)) {
                service.chainedOrders.decline();

                return;
            }

            // The same prefix and MANUAL format as rejectCurrentOrder, but sent for any id,
            // current or not.
            if (service.lastLocation == null) {
                sendCommand(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", prefix, orderId));
            } else {
                sendCommand(
                    String.format(
                        Locale.ENGLISH,
                        "$%sRJCT;%s;MANUAL;%f;%f",
                        prefix,
                        orderId,
                        service.lastLocation.getLongitude(),
                        service.lastLocation.getLatitude()
                    )
                );
            }

            // getOrderId can be null; the null check keeps the unboxing comparison from throwing.
            Integer currentOrderId = service.orderState.getOrderId();
            boolean currentRejected = currentOrderId != null && orderId == currentOrderId;

            if (currentRejected) {
                service.orderState.order.setIncoming(false);

                if (!hasFeature("cmd.rjct.response")) {
                    service.orderState.stopWaitTimer();
                    service.orderState.resetTimers();
                    service.screen = 1;

                    service.orderState.screen = 1;
                    service.orderState.persist();

                    service.taxometr.stopIfRunning();
                }

                service.dataStore.orders.save(service.orderState.order);
            } else {
                // An order that is not current is only marked as no longer incoming and saved; an
                // unknown id is skipped.
                Order order = service.dataStore.orders.getById(orderId);

                if (order != null) {
                    order.setIncoming(false);

                    service.dataStore.orders.save(order);
                }
            }

            if (!hasFeature("cmd.rjct.response")) {
                // The record is read before it is deleted so it can still be passed to
                // dropRejectedOrder.
                Order rejected = service.dataStore.orders.getById(orderId);
                service.dataStore.orders.delete(orderId);

                if (rejected != null) {
                    service.dropRejectedOrder(rejected);
                }
            }
        }
    }

    @Override
    public String sendRequest(String command, String data) {
        return service.request(command, data);
    }

    @Override
    public void resetOrder() {
        // The first unfinished order in the store becomes current with a fresh taximeter; only
        // when none exists is the state refreshed instead.
        Order order = service.dataStore.orders.getFirstUnfinished();

        if (order != null) {
            service.taxometr.reset();
            service.setCurrentOrder(order, true);

            return;
        }

        service.refreshState();
    }

    @Override
    public void updateOrder(Order order) {
        Logger.info("skat", "Устанавливаем активный заказ");

        // The order from the client replaces the current one without taking the lock or checking
        // its id.
        service.setCurrentOrder(order, true);
    }

    @Override
    public void confirmOrders() {
    }

    @Override
    public String getCheckText(boolean showFare) {
        return service.taxometr.getCheckText(showFare);
    }

    @Override
    public Order arriveForReservedOrder(int orderId) {
        Order order;
        Integer id;

        synchronized (service.orderState) {
            // As in startReservedTrip, the pending id is cleared and the notification dismissed
            // even when loading fails and null is returned.
            service.pendingOrderId = null;

            service.dismissOrderNotification(orderId);

            if (!service.loadCurrentOrder(orderId)) {
                return null;
            }

            order = getCurrentOrder();
            id = order.getId();

            order.setIncoming(false);
            // Status 3 is set through updateStatus and the state saved; the wait timer then starts
            // and the state is saved again, so the stored state includes the timer.
            service.updateStatus(3, true);

            service.orderState.persist();
            // The wait is the order's free minutes, as loadCurrentOrder set them: 5 minutes gives
            // 300 seconds.
            service.orderState.startWaitTimer(service.waitMinutes * 60, true);

            service.taxometr.reset();
            service.taxometr.resetCounters();

            service.orderState.persist();

            service.dataStore.orders.save(order);
        }

        // $ONPLACE is sent after the lock is released, using the id captured inside it.
        if (service.lastLocation != null) {
            sendCommand(
                String.format(
                    Locale.ENGLISH,
                    "$ONPLACE;%s;%f;%f",
                    id,
                    service.lastLocation.getLongitude(),
                    service.lastLocation.getLatitude()
                )
            );

            return order;
        }

        sendCommand(String.format(Locale.ENGLISH, "$ONPLACE;%s", id));

        return order;
    }

    @Override
    public void requestCars(int count) {
        service.send(String.format(Locale.ENGLISH, "$CARLS;%d", count));
    }

    @Override
    public void confirmOrder(int minutes) {
        synchronized (service.orderState) {
            Order order = service.orderState.order;

            if (order != null) {
                // The order record is saved with the confirm time and arrival minutes before any
                // command is sent.
                service.confirmedMinutes = minutes;

                order.setConfirmedAt(new Date());
                order.setArrivalMinutes(minutes);

                service.dataStore.orders.save(order);

                String prefix = "";

                if (service.exchangeMode) {
                    prefix = "EXCHANGEORDER";
                }

                // Without "cmd.cfrm.response" the stage moves to 2 at once and the arrival timer
                // starts at minutes * 60 seconds, for example 420 for 7 minutes; with it, the
                // stage and timers are left as they were.
                if (!hasFeature("cmd.cfrm.response")) {
                    service.orderState.setStage(2);
                    service.publishStage(2);
                    service.orderState.setConfirmed(true);
                    service.orderState.setArrivalTimer(minutes * 60);

                    service.orderState.waiting = false;
                    service.orderState.persist();
                }

                if (service.lastLocation != null) {
                    // Locale.US gives '.' decimals as Locale.ENGLISH does elsewhere; outside
                    // exchange mode, order 42 confirmed for 7 minutes without a fix goes out as
                    // "$CFRM;42;7".
                    sendCommand(
                        String.format(
                            Locale.US,
                            "$%sCFRM;%s;%d;%f;%f",
                            prefix,
                            order.getId(),
                            minutes,
                            service.lastLocation.getLongitude(),
                            service.lastLocation.getLatitude()
                        )
                    );
                } else {
                    sendCommand(String.format(Locale.US, "$%sCFRM;%s;%d", prefix, order.getId(), minutes));
                }
            }
        }
    }

    @Override
    public void acceptReservedOrder(int orderId) {
        // The trailing 1 accepts; declineReservedOrder sends the same command with 0.
        sendCommand(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;1", orderId));
    }

    @Override
    public void selectOption(int value) {
        service.selectOption(value);
    }

    @Override
    public List getOrderQueue() {
        return service.getOrderQueue();
    }

    @Override
    public boolean startTaximeter(int rateId) {
        synchronized (service.orderState) {
            // With block_offline_taxometr "1" the taximeter refuses to start below API level 2 or
            // while offline and false is returned; every other path returns true.
            if (service.settings.getString("block_offline_taxometr", "0").equals("1")) {
                if (service.apiLevel < 2) {
                    return false;
                }

                if (service.offline) {
                    return false;
                }
            }

            Order order;

            if (service.hasActiveOrder()) {
                order = service.orderState.order;
            } else {
                // самостоятельный заказ с временным отрицательным номером
                order = new Order();
                // nextInt(1000) gives 0 to 999, so the id lies in -999..0; a draw of 57 makes both
                // id and number -57. sendComplete skips $CMPLT for direct orders with a negative
                // id.
                order.setId(new Random().nextInt(1000) * -1);
                order.setNumber(order.getId());

                order.setDirect(true);
                order.setStarted(true);
                order.setNeedsSync(true);

                User user = service.user;

                if (user != null) {
                    order.setDriverId(user.getId());
                }

                order.setCreatedAt(new Date());

                // Default extras are added only when a user exists and the global extra list is
                // not empty; each default extra the user may use gets its rate looked up by id
                // when missing, and its global extra when that id is above 0.
                if (service.user != null) {
                    List<GlobalExtra> globalExtras = service.getGlobalExtras();

                    if (globalExtras != null && globalExtras.size() > 0) {
                        List orderExtras = new ArrayList<>();

                        for (GlobalExtra extra : globalExtras) {
                            if (extra.isDefault() && extra.isAvailableFor(service.user.getId())) {
                                OrderExtra orderExtra = extra.toOrderExtra();

                                if (orderExtra.getRateId() != null && orderExtra.getRate() == null) {
                                    orderExtra.setRate(service.taxometr.findRate(orderExtra.getRateId()));
                                }

                                if (orderExtra.getGlobalExtraId() > 0) {
                                    orderExtra.setGlobalExtra(service.getGlobalExtra(orderExtra.getGlobalExtraId()));
                                }

                                orderExtras.add(orderExtra);
                            }
                        }

                        order.setExtras(orderExtras);
                    }
                }

                // The new order becomes the current one before the taximeter is set up for it.
                service.orderState.setOrder(order);
            }

            service.taxometr.reset();
            // The rate for rateId is set on the taximeter first and then copied from the taximeter
            // onto the order.
            service.taxometr.setRate(service.taxometr.findRate(rateId));

            order.setRate(service.taxometr.getRate());

            if (service.settings.getString("play_hello", "1").equals("1")) {
                service.soundPlayer.playNow(service.soundPlayer.sounds.hello());
            }

            order.setStarted(true);
            order.setScheduled(false);

            service.dataStore.orders.update(order.data);

            // For rate id 5 the command reads $DORD;{"attributes":{"tariff":{"id":5}}}.
            sendCommand("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", service.taxometr.getRateId()));

            service.taxometr.start(order, false, true);

            // Stage 4 is set and published; it is the stage in which requestNextOrder accepts a
            // request.
            service.orderState.setStage(4);
            service.publishStage(4);

            service.startOrder(service.orderState.order);

            service.orderState.persist();

            if (service.serverClient != null && service.lastLocation != null) {
                service.sendLocation();
            }

            return true;
        }
    }

    @Override
    public void declineReservedOrder(int orderId) {
        // The decline is sent before the lock is taken; the wait timer is stopped only when the
        // declined order is the current one.
        sendCommand(String.format(Locale.ENGLISH, "$CFRMRESORD;%s;0", orderId));
        Order current = null;

        synchronized (service.orderState) {
            Order order = service.orderState.order;

            if (order != null && order.getId().intValue() == orderId) {
                service.orderState.stopWaitTimer();
                current = order;
            }
        }

        // The record is deleted even when the order is not the current one; a declined current
        // order gives way to the next one.
        service.dataStore.orders.delete(orderId);

        if (current != null) {
            service.dropRejectedOrder(current);
        }
    }

    @Override
    public void resync() {
        service.resync();
    }

    @Override
    public void registerInRegion(int regionId) {
        Location location = service.lastLocation;

        double longitude;
        double latitude;

        // Without a fix both coordinates are 0.0. $REG carries latitude before longitude: region 3
        // at 55.75, 37.6 gives "$REG;3;55.750000;37.600000".
        if (location != null) {
            longitude = location.getLongitude();
            latitude = service.lastLocation.getLatitude();
        } else {
            longitude = 0.0;
            latitude = 0.0;
        }

        sendCommand(String.format(Locale.ENGLISH, "$REG;%d;%f;%f", regionId, latitude, longitude));
    }

    @Override
    public void resumeOrder(int orderId) throws RemoteException {
        // Only one active order is allowed: another id throws RemoteException, while the same id
        // just runs startTrip again.
        if (service.hasActiveOrder()) {
            if (service.orderState.order.getId().intValue() != orderId) {
                throw new RemoteException("One active order supported only");
            }
        } else {
            service.taxometr.reset();

            // With no active order the stored order becomes current before startTrip, which
            // returns without effect if no order ends up active.
            service.setCurrentOrder(service.dataStore.orders.getById(orderId), true);
        }

        startTrip();
    }

    @Override
    public void cancelScheduledTasks(boolean value) {
        try {
            // removeCallbacksAndMessages(null) drops everything pending on this handler, including
            // posted distance requests and the receipt timeout.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActiveChanged(boolean value) {
        cancelScheduledTasks(value);
    }

    @Override
    public void disablePreorderInMessage() {
        Logger.debug("skat", "Отключаем показ предварительного заказа в сообщении");

        service.showPreorderInMessage = false;
    }

    @Override
    public void resetAlert() {
        service.alertShown = false;
    }

    @Override
    public void removeRequest(String command, int side, long requestId) {
        service.requests.remove(command, side, requestId);
    }

    @Override
    public int[] getOrderTimeChoices() {
        String value = service.settings.getString("orderTimeChoose", "");

        // The orderTimeChoose setting is a comma list such as "5,10,15", giving [5, 10, 15]; an
        // empty setting gives an empty array. Integer.parseInt does not trim, so a part like " 10"
        // or any non-number throws NumberFormatException.
        if (value.isEmpty()) {
            return new int[0];
        }

        String[] parts = value.split(",");
        int[] times = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            times[i] = Integer.parseInt(parts[i]);
        }

        return times;
    }

    @Override
    public int closeOrder(int orderId) throws RemoteException {
        synchronized (service.orderState) {
            // Closing the current order requires its stored record to have a final status;
            // otherwise RemoteException is thrown and nothing is changed.
            if (service.hasActiveOrder() && service.orderState.order.getId().equals(orderId)) {
                OrderRecord record = service.dataStore.orders.find(service.orderState.order.getId());

                if (record == null || !OrderStatus.isFinal(record.status)) {
                    throw new RemoteException("Can not close active order");
                }

                // The timers stop and the state is cleared and saved before service.closeOrder
                // runs.
                service.orderState.stopWaitTimer();
                service.orderState.resetTimers();
                service.orderState.clear();
                service.orderState.persist();
            }
        }

        // service.closeOrder runs outside the lock, for current and other ids alike.
        service.closeOrder(orderId);

        // The result is the id of the order to handle next, announced with the order sound: a
        // different active order, else the first unfinished order, made current if none is active;
        // 0 means there is none.
        if (service.hasActiveOrder() && !service.orderState.order.getId().equals(orderId)) {
            service.soundPlayer.playNamed("orderSound");

            return service.orderState.order.getId();
        }

        Order order = service.dataStore.orders.getFirstUnfinished();

        if (order != null) {
            if (!service.hasActiveOrder()) {
                service.taxometr.reset();
                service.setCurrentOrder(order, true);
            }

            service.soundPlayer.playNamed("orderSound");

            return order.getId();
        }

        return 0;
    }

    @Override
    public boolean isPaused() {
        return service.paused.get();
    }

    @Override
    public void requestCheck(int orderId, boolean cash) {
        // Every fiscal callback hears onFiscalState before the request is sent.
        for (SkatFiscalCallback cb : service.fiscalCallbacks.begin()) {
            try {
                cb.onFiscalState(orderId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The receipt-generating notice reaches the service callbacks after all fiscal callbacks
        // have been told.
        service.fiscalCallbacks.finish();
        service.broadcast(service.serviceCallbacks, IServiceCallback::onReceiptGenerating);

        if (!service.supports("rq.ordercheck")) {
            // On servers without "rq.ordercheck" this binder is kept in checkBinder and the legacy
            // text command is used.
            service.checkBinder = this;

            // без ответа сервера сообщаем о таймауте
            handler.postDelayed(
                () -> {
                    // After 20000 ms (20 s) each fiscal callback gets a TIMEOUT message with the
                    // local check text.
                    for (SkatFiscalCallback cb : service.fiscalCallbacks.begin()) {
                        try {
                            cb.onFiscalMessage(orderId, "TIMEOUT", service.taxometr.getCheckText(true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    service.fiscalCallbacks.finish();
                },
                20000L
            );

            // Sent after the timeout is armed, so an answer that comes at once still cancels it.
            // The legacy command sends "0" for cash and "1" for non-cash.
            service.send(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;%s", orderId, cash ? "0" : "1"));

            return;
        }

        // For a non-cash check of order 42 the params are {"orderId":42,"isNoncash":true}.
        JSONObject params = new JSONObject();

        try {
            params.put("orderId", orderId);
            params.put("isNoncash", !cash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        service.sendJsonRequest(
            "ORDERCHECK",
            params,
            new ServiceCallback() {
                @Override
                public void onResult(String response, String error, List args) {
                    for (SkatFiscalCallback cb : service.fiscalCallbacks.begin()) {
                        try {
                            // On success each callback gets the raw response and printCheckData,
                            // or the local check text when that is empty; on error it gets the
                            // error text. A response without printCheckData throws JSONException,
                            // which is caught per callback.
                            if (error == null) {
                                String checkData = new JSONObject(response).getString("printCheckData");

                                if (StringUtils.isEmpty(checkData)) {
                                    checkData = service.taxometr.getCheckText(true);
                                }

                                cb.onFiscalReport(orderId, response, checkData);

                                continue;
                            }

                            cb.onFiscalMessage(orderId, error, service.taxometr.getCheckText(true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    service.fiscalCallbacks.finish();

                    try {
                        // The message shown is the error when there is one, else printCheckData,
                        // falling back to the local check text when that text is empty.
                        String text = error != null ? error : new JSONObject(response).getString("printCheckData");
                        service.showMessage(0, StringUtils.isEmpty(text) ? service.taxometr.getCheckText(true) : text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    @Override
    public void reserveOrder(int orderId) {
        // Without "rq.reservlists" the legacy $RESORD is sent and the reserved list is requested
        // again at once; otherwise the RESORD request answers later through the callback.
        if (!service.supports("rq.reservlists")) {
            service.send("$RESORD;" + orderId);

            requestReservedOrders();

            return;
        }

        service.serverClient.requestWithId(
            "RESORD",
            orderId,
            new ServiceCallback() {
                @Override
                public void onResult(String response, String error, List args) {
                    Order order = service.dataStore.orders.getById(orderId);

                    // An empty or null error marks the stored order with status 51, any other
                    // error with OrderStatus.FAILED; the order is then published.
                    if (StringUtils.isEmpty(error)) {
                        order.setStatus(51);
                    } else {
                        order.setStatus(OrderStatus.FAILED);
                    }

                    service.publishOrder(order);
                }
            }
        );
    }

    @Override
    public void setPaused(boolean paused) {
        service.paused.set(paused);
    }

    @Override
    public void markArticleRead(int id) {
        service.dataStore.articles.markRead(id);
    }

    @Override
    public void updateForeground() {
        service.updateForeground();
    }

    @Override
    public void reloadRates() {
        service.taxometr.reloadRates();
    }

    @Override
    public void unregisterStatusCallback(StatusCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("SkatServiceBinder", "Unregister status callback");

        try {
            service.statusCallbacks.list.unregister(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public Order getCurrentOrder() {
        Order order = service.getCurrentOrder();

        // While the taximeter runs, the returned order's price is replaced by the taximeter's
        // current price.
        if (service.taxometr.isRunning() && order != null) {
            order.setPrice(service.taxometr.getCurrentPrice());
        }

        return order;
    }

    @Override
    public void cleanupOrders() {
        service.dataStore.orders.cleanup();
    }

    @Override
    public void checkConnection() {
        service.connectionWatcher.check();
    }

    @Override
    public void registerCommandCallback(SkatCommandCallback cb) {
        if (cb == null) {
            return;
        }

        Logger.debug("skat", "Регистрируем command callback");

        try {
            // This list is used directly rather than through its list field, and a failed removal
            // is printed before the callback is registered.
            service.commandCallbacks.unregister(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }

        service.commandCallbacks.register(cb);
    }

    @Override
    public void sendComplete(int code) {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }

            Order order = service.orderState.order;

            // Direct orders with a negative id, as startTaximeter creates, get no $CMPLT and are
            // left unchanged.
            if (order.isDirect() && order.getId().intValue() < 0) {
                Logger.debug("skat", "Заказ прямой, еще не имеет идентификатора, не отправляем CMPLT");

                return;
            }

            // For order 42 and code 2 the command is "$CMPLT;42;2". A deferred order stops here
            // and stays current; any other is finished, the current order cleared and the
            // foreground updated.
            sendCommand(String.format(Locale.ENGLISH, "$CMPLT;%s;%d", order.getId(), code));

            if (service.orderState.order.isDeferred()) {
                return;
            }

            // the order is completed, in the store and on the screen
            service.finishOrder(order, false);
            service.setCurrentOrder(null, true);
            service.updateForeground();
        }
    }

    @Override
    public List setExtras(List extras) {
        Order order = service.orderState.order;

        if (order == null) {
            return null;
        }

        Logger.debug("skat", "Текущий заказ: " + order.getId());

        for (OrderExtra extra : (List<OrderExtra>) extras) {

            // Each extra is completed from the stored global extra with the same id; an extra with
            // no stored record, no rate id or an unknown rate is left as far as it got.
            ExtraRecord record = service.dataStore.extras.find(extra.getGlobalExtraId());

            if (record == null) {
                continue;
            }

            extra.setGlobalExtra(new GlobalExtra(record));

            Integer rateId = record.rateId;

            if (rateId == null) {
                continue;
            }

            Rate rate = service.taxometr.findRate(rateId);

            if (rate == null) {
                continue;
            }

            extra.setRate(rate);
        }

        // While the taximeter runs it merges the extras before they are set on the order; the JSON
        // below is still built from the list passed in.
        if (service.taxometr.isRunning() && service.orderState.order.getId().equals(order.getId())) {
            order.setExtras(service.taxometr.mergeExtras(extras));
        } else {
            order.setExtras(extras);
        }

        JSONArray array = new JSONArray();

        for (OrderExtra extra : (List<OrderExtra>) extras) {
            array.put(extra.toJson());
        }

        // $SETEXTRAS is sent only for synced orders; the order is published and its extras
        // returned either way.
        if (order.isSynced()) {
            sendCommand(String.format(Locale.ENGLISH, "$SETEXTRAS;%s;%s", order.getId(), array.toString()));
        }

        service.publishOrder(order);

        return order.getExtras();
    }

    @Override
    public void syncOrder() {
        Logger.debug("skat", "orderSyncRequest");

        // Under the old reserve protocol (new_resord_protocol "0", the default) a missing pending
        // id is filled with the first reserved order's id, or stays null when none is reserved.
        if (service.settings.getString("new_resord_protocol", "0").equals("0")) {
            if (service.pendingOrderId == null) {
                List<OrderRecord> reserved = service.dataStore.orders.getReserved();

                service.pendingOrderId = reserved.size() > 0 ? reserved.get(0).getId() : null;
            }
        }

        Integer pendingId = service.pendingOrderId;

        // The pending order is published from its stored record before the current order is
        // handled.
        if (pendingId != null) {
            OrderRecord record = service.dataStore.orders.find(pendingId);

            if (record != null) {
                service.publishOrder(new Order(record));
            }
        }

        synchronized (service.orderState) {
            Order order = service.orderState.order;

            Logger.debug("skat", "Запрос синхронизации заказа с activity");

            if (order != null) {
                if (order.isSynced()) {
                    Logger.debug("skat", "Сихронизируем заказ с активити. Номер " + service.orderState.order.getId());
                }

                Logger.debug("skat", "Детали отправлены, анализируем тариф");

                service.orderState.persist();

                // The wait minutes are refreshed here from the order's rate, else the taximeter's,
                // and reportOnPlace reads them.
                service.waitMinutes = order.hasRate() ? order.getRate().getFreeWaitMinutes() : service.taxometr.getFreeWaitMinutes();

                // An order without a rate takes the taximeter's rate, the same source waitMinutes
                // was just read from.
                if (!order.hasRate()) {
                    order.setRate(service.taxometr.getRate());
                }

                service.publishOrder(order);

                return;
            }

            Logger.debug("skat", "Активного заказа нет, синхронизацию не выполняем");
        }
    }

    @Override
    public Article findArticle(String key) {
        ArticleRecord record = service.dataStore.articles.findByKey(key);

        if (record != null) {
            return new Article(record);
        }

        return null;
    }

    @Override
    public void setTracking(boolean enabled) {
        // The foreground state is updated first, then the location monitor and tracker are
        // switched to the same value.
        service.updateForeground();
        service.locationMonitor.setEnabled(enabled);
        service.locationTracker.setActive(enabled);
    }

    @Override
    public void changeRate(int rateId) {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }

            // The new rate is set on the taximeter, copied to the order and the order state,
            // saved, and announced as $CHRATE with order and rate id, for example "$CHRATE;42;5".
            service.orderState.order.setIncoming(false);

            service.taxometr.setRate(service.taxometr.findRate(rateId));
            service.orderState.order.setRate(service.taxometr.getRate());

            service.orderState.setRateId(service.taxometr.getRateId());
            service.orderState.persist();

            sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", service.orderState.order.getId(), service.taxometr.getRateId()));

            service.dataStore.orders.save(service.orderState.order);
        }
    }

    @Override
    public void requestNextOrder(int orderId) {
        // A next order can be requested only with no current order or with one in stage 4, the
        // stage startTrip and startTaximeter set.
        if (service.getCurrentOrder() != null && service.orderState.getStage() != 4) {
            // A refused call shows message code 100 with the next_order_only_on_process text and
            // sends nothing.
            service.showMessage(100, service.getString(R.string.next_order_only_on_process));

            return;
        }

        service.send("$FORD;" + orderId);
    }

    @Override
    public String getCurrentOrderSummary() {
        Order order = service.orderState.order;

        // No current order, or one without a pickup place, gives an empty string.
        if (order == null) {
            return "";
        }

        Logger.debug("skat", "Текущий заказ: " + order.getId());

        Place source = order.getSource();

        if (source == null) {
            return "";
        }

        Place destination = order.getDestination();
        // skipNulls drops only nulls: street "Main" with house "5" gives "Main, 5", with a null
        // house just "Main"; a missing destination gives empty text.
        String destinationText = destination != null
            ? Joiner.on(", ").skipNulls().join(destination.getStreet(), destination.getHouse())
            : "";

        // The result is "source;destination;comment"; a missing comment is left empty.
        return String.format("%s;%s;%s", source.getFullAddress(service), destinationText, order.getComment() != null ? order.getComment() : "");
    }
}

/*
 * Declares the calls the screen makes on the background service, covering orders and reserved
 * orders, rates and extras, the taximeter, chat, articles, regions and connection control, plus
 * register and unregister calls for each kind of callback. Because asInterface returns the
 * service's own object, each call is a direct Java call: arguments and results pass as references,
 * with no Parcel copying in between. Every method declares RemoteException, so callers must catch
 * it. Several methods return raw List, which leaves the element type to the caller's cast.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Article;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatMessage;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.PendingOrder;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Server;

/**
 * The service's interface to its screen. Service and screen share one process, so the stub only
 * hands the local object back (no transactions).
 */
public interface ISkatService extends IInterface {
    /**
     * Registration pairs are not always next to each other; the matching unregisterStatusCallback
     * comes near the end.
     */
    void registerStatusCallback(StatusCallback cb) throws RemoteException;
    void callClient(int orderId) throws RemoteException;
    int getBalance() throws RemoteException;
    void declineChainedOrder() throws RemoteException;
    void registerRegionsCallback(SkatRegionCallback cb) throws RemoteException;
    void unregisterRegionsCallback(SkatRegionCallback cb) throws RemoteException;
    void registerArticlesCallback(SkatArticleCallback cb) throws RemoteException;
    void unregisterArticlesCallback(SkatArticleCallback cb) throws RemoteException;
    void registerChatCallback(SkatChatCallback cb) throws RemoteException;
    void unregisterChatCallback(SkatChatCallback cb) throws RemoteException;
    void setRegion(int id) throws RemoteException;
    void setPendingOrderId(int orderId) throws RemoteException;
    void clearPendingOrderId() throws RemoteException;
    void requestOrderStatus(int id) throws RemoteException;
    void requestAdsList() throws RemoteException;
    void requestRates() throws RemoteException;
    /**
     * Raw List: the element type isn't declared, so callers cast each element.
     */
    List getLoadedRates() throws RemoteException;
    void requestMessageTemplates() throws RemoteException;
    void startTrip() throws RemoteException;
    int getScreenNumber() throws RemoteException;
    void requestReservedOrders() throws RemoteException;
    /**
     * Takes an Article instance, while getArticle looks one up by int id and findArticle by its
     * String key.
     */
    void deleteArticle(Article article) throws RemoteException;
    List getArticles() throws RemoteException;
    Article getArticle(int id) throws RemoteException;
    boolean isVersionSupported(String version) throws RemoteException;
    void sendAlert() throws RemoteException;
    void requestUpdate() throws RemoteException;
    String getOrderCheckText(int orderId) throws RemoteException;
    /**
     * Takes a ResultReceiver and returns a long of the same type as removeRequest's requestId, so
     * the answer is not the return value.
     */
    long enqueueRequest(String command, int side, ResultReceiver resultReceiver) throws RemoteException;
    void enableSound() throws RemoteException;
    void syncData() throws RemoteException;
    void unregisterTaximeterCallback(TaximeterCallback cb) throws RemoteException;
    void login(String login, String password) throws RemoteException;
    void sendCommand(String command) throws RemoteException;
    void logout() throws RemoteException;
    void setBusy(boolean busy) throws RemoteException;
    void requestRegions() throws RemoteException;
    void requestOrderTimes() throws RemoteException;
    void disconnect(int level) throws RemoteException;
    boolean hasFeature(String feature) throws RemoteException;
    void requestAds() throws RemoteException;
    void unregisterExtrasCallback(SkatExtrasCallback cb) throws RemoteException;
    void registerTaximeterCallback(TaximeterCallback cb) throws RemoteException;
    void registerPromisedPaymentsCallback(SkatPromisedPaymentsCallback cb) throws RemoteException;
    void unregisterPromisedPaymentsCallback(SkatPromisedPaymentsCallback cb) throws RemoteException;
    void arriveAtOrder(int orderId) throws RemoteException;
    int getDriverId() throws RemoteException;
    List getCompletedOrders() throws RemoteException;
    List getAllOrders() throws RemoteException;
    List getReservedOrders() throws RemoteException;
    Order getOrder(int orderId) throws RemoteException;
    void showMessage(String message) throws RemoteException;
    void pauseOrder(int id) throws RemoteException;
    void attachChainedOrder(int id, int chainedId) throws RemoteException;
    void unregisterRegionCarsCallback(SkatRegionCarsCallback listener) throws RemoteException;
    void reportOnPlace() throws RemoteException;
    void rejectCurrentOrder() throws RemoteException;
    void setDebugMode(boolean debugMode) throws RemoteException;
    void registerFiscalCallback(SkatFiscalCallback cb) throws RemoteException;
    void unregisterFiscalCallback(SkatFiscalCallback cb) throws RemoteException;
    List getRates() throws RemoteException;
    List getExtras() throws RemoteException;
    /**
     * Returns an Order, unlike acceptReservedOrder and declineReservedOrder, which return nothing.
     */
    Order startReservedTrip(int orderId) throws RemoteException;
    Order getPreliminaryOrder() throws RemoteException;
    boolean isReady() throws RemoteException;
    void registerOrdersCallback(SkatOrdersCallback cb) throws RemoteException;
    void unregisterOrdersCallback(SkatOrdersCallback cb) throws RemoteException;
    void registerRegionCarsCallback(SkatRegionCarsCallback cb) throws RemoteException;
    void clearArticles() throws RemoteException;
    void registerExtrasCallback(SkatExtrasCallback cb) throws RemoteException;
    void registerOrderCallback(SkatOrderCallback cb) throws RemoteException;
    void unregisterOrderCallback(SkatOrderCallback cb) throws RemoteException;
    List getServers() throws RemoteException;
    int getApiLevel() throws RemoteException;
    void startWaiting() throws RemoteException;
    int getStatus() throws RemoteException;
    boolean isConnected() throws RemoteException;
    Location getLastLocation() throws RemoteException;
    Server getServer() throws RemoteException;
    PendingOrder getPendingOrder(int id) throws RemoteException;
    PendingOrder getQueuedOrder() throws RemoteException;
    List getDistrictNames() throws RemoteException;
    String getSmsLog() throws RemoteException;
    void unregisterCommandCallback(SkatCommandCallback cb) throws RemoteException;
    String getTaximeterInfo() throws RemoteException;
    boolean isDistanceRequestEnabled() throws RemoteException;
    /**
     * Returns void, so any result comes back through the ResultReceiver.
     */
    void requestDistance(Location begin, Location end, ResultReceiver cb) throws RemoteException;
    /**
     * Has the same shape as a SkatCommand: a name and a string array.
     */
    void sendEvent(String name, String[] args) throws RemoteException;
    /**
     * Returns double, while the model prices in Rate and TaximeterData are BigDecimal.
     */
    double estimateFare(double distance, boolean silent, boolean localOnly) throws RemoteException;
    void pauseTaximeter() throws RemoteException;
    void requestFreeOrders() throws RemoteException;
    int payOrder(int orderId) throws RemoteException;
    void completeOrder(int orderId) throws RemoteException;
    List getRegions() throws RemoteException;
    double calculateRate(double distance, boolean silent) throws RemoteException;
    ChatChannel getChannel(String name) throws RemoteException;
    List getChannelMessages(ChatChannel channel) throws RemoteException;
    /**
     * Has the same parameters as ChatManager.sendMessage, which stamps the message with the
     * channel's name before sending.
     */
    void sendChatMessage(ChatChannel channel, ChatMessage message, boolean isPrivate) throws RemoteException;
    void leaveChannel(ChatChannel channel) throws RemoteException;
    void logSms(String number, String text) throws RemoteException;
    void requestRateRegions() throws RemoteException;
    void rejectOrder(int orderId) throws RemoteException;
    /**
     * Returns a String directly, unlike enqueueRequest, which takes a ResultReceiver.
     */
    String sendRequest(String command, String data) throws RemoteException;
    void resetOrder() throws RemoteException;
    /**
     * Takes a whole Order; because the call is local, the service receives the caller's own
     * instance.
     */
    void updateOrder(Order order) throws RemoteException;
    void confirmOrders() throws RemoteException;
    String getCheckText(boolean showFare) throws RemoteException;
    Order arriveForReservedOrder(int orderId) throws RemoteException;
    void requestCars(int count) throws RemoteException;
    void confirmOrder(int minutes) throws RemoteException;
    void acceptReservedOrder(int orderId) throws RemoteException;
    void selectOption(int value) throws RemoteException;
    List getOrderQueue() throws RemoteException;
    boolean startTaximeter(int rateId) throws RemoteException;
    void declineReservedOrder(int orderId) throws RemoteException;
    void resync() throws RemoteException;
    void registerInRegion(int regionId) throws RemoteException;
    void resumeOrder(int orderId) throws RemoteException;
    void cancelScheduledTasks(boolean value) throws RemoteException;
    void disablePreorderInMessage() throws RemoteException;
    void resetAlert() throws RemoteException;
    /**
     * Takes the command and side given to enqueueRequest together with a long id, the type
     * enqueueRequest returns.
     */
    void removeRequest(String command, int side, long requestId) throws RemoteException;
    /**
     * Returns a primitive int array rather than a List.
     */
    int[] getOrderTimeChoices() throws RemoteException;
    int closeOrder(int orderId) throws RemoteException;
    boolean isPaused() throws RemoteException;
    void requestCheck(int orderId, boolean cash) throws RemoteException;
    void reserveOrder(int orderId) throws RemoteException;
    void setPaused(boolean paused) throws RemoteException;
    void markArticleRead(int id) throws RemoteException;
    void updateForeground() throws RemoteException;
    void reloadRates() throws RemoteException;
    void unregisterStatusCallback(StatusCallback cb) throws RemoteException;
    Order getCurrentOrder() throws RemoteException;
    void cleanupOrders() throws RemoteException;
    void checkConnection() throws RemoteException;
    void registerCommandCallback(SkatCommandCallback cb) throws RemoteException;
    void sendComplete(int code) throws RemoteException;
    /**
     * Takes and returns raw Lists; neither element type is declared.
     */
    List setExtras(List extras) throws RemoteException;
    void syncOrder() throws RemoteException;
    Article findArticle(String key) throws RemoteException;
    void setTracking(boolean enabled) throws RemoteException;
    void changeRate(int rateId) throws RemoteException;
    void requestNextOrder(int orderId) throws RemoteException;
    String getCurrentOrderSummary() throws RemoteException;
    /**
     * Takes IServiceCallback from the app's top-level package, while every other callback type
     * here comes from this service package.
     */
    void registerServiceCallback(IServiceCallback cb) throws RemoteException;
    void unregisterServiceCallback(IServiceCallback cb) throws RemoteException;

    /**
     * Base for the service's binder object: it registers itself under DESCRIPTOR at construction
     * and answers asBinder with itself, leaving every interface method to the subclass.
     */
    abstract class Stub extends Binder implements ISkatService {
        /**
         * The interface's fully qualified name; asInterface must look up the same string the
         * constructor attached.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatService";

        public Stub() {
            // Registers this object so queryLocalInterface with DESCRIPTOR returns it; without
            // this call asInterface would return null.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISkatService asInterface(IBinder binder) {
            // A null binder gives null, and so does a binder from another process or one
            // registered under another descriptor, because queryLocalInterface returns null then.
            return binder == null ? null : (ISkatService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns this.
            return this;
        }
    }
}

/*
 * Lists every event the service pushes to its screen, from order offers and changes through meter
 * and timer updates to messages, settings and shift state. It extends IInterface and its Stub
 * extends Binder, so a callback can travel through a bound-service connection as an IBinder. Stub
 * attaches itself under a fixed descriptor, and asInterface recovers that very object through
 * queryLocalInterface, so a callback passes between the two sides as the same Java object.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.TaxometrResult;

/**
 * What the service reports to its screen. Service and screen share one process, so the stub only
 * hands the local object back (no transactions).
 */
public interface IServiceCallback extends IInterface {
    /**
     * Only some methods declare RemoteException; callers catch it for those and can call the rest
     * without a handler.
     */
    void onSecondsLeft(int seconds);
    void onAmount(String label, double amount);
    void onGreeting(String hello, boolean b) throws RemoteException;
    void onNameChanged(String name) throws RemoteException;
    void onDriverStatus(String name, boolean hasOrder) throws RemoteException;
    void onOrderCompleted(boolean paid);
    void onStateChanged(int state) throws RemoteException;
    void onPaymentInfo(String s, double amount, String text);
    void onAmountWithCode(String s, double amount, int code);
    void onCountMessage(String text, int count);
    void onServerMessage(String msg) throws RemoteException;
    void onGlobalExtras(List<GlobalExtra> extraList) throws RemoteException;
    void onShiftState(int state) throws RemoteException;
    void onRegistered() throws RemoteException;
    void unregister() throws RemoteException;
    void onStatusText(String msg) throws RemoteException;
    void onQueuePosition(int position);
    void onConnectionLost() throws RemoteException;
    void onShowLoginDialog() throws RemoteException;
    void onOrderStarted(Order order) throws RemoteException;
    void onOrderOffered(Order order);
    void onOrderUpdated(Order order, boolean notify) throws RemoteException;
    void onOrderAccepted(Order order);
    void onOrderRejected(Order order);
    void onTimesWithResult(int t, int n, int res) throws RemoteException;
    void onPreorderAccepted(Order order) throws RemoteException;
    void onWaitTimes(int t, int n) throws RemoteException;
    void onCurrentOrder(Order order) throws RemoteException;
    void onOrderInfo(Order order) throws RemoteException;
    void onOrderDetails(Order order) throws RemoteException;
    void onButtonTimer(int delaySeconds);
    void onCurrentOrdersRequested() throws RemoteException;
    void onTextResource(int resId) throws RemoteException;
    void onAlert(String msg) throws RemoteException;
    void onTaxometrChanged(int taxometr) throws RemoteException;
    void onCounterChanged(int count) throws RemoteException;
    void onAvailabilityChanged(boolean available) throws RemoteException;
    void onRegionPolygons(List<RegionPolygon> polygons) throws RemoteException;
    void onRefreshRequested() throws RemoteException;
    void onBonusAccountChanged(BonusAccount account) throws RemoteException;
    void onOrdersChanged() throws RemoteException;
    void onReceiptGenerating() throws RemoteException;
    void onStatusRequested() throws RemoteException;
    void onPhoneNumber(String phoneNumber) throws RemoteException;
    void onOrderLog(String orderLogId) throws RemoteException;
    void onHideOrder();
    void setTaxometerId(int taxometerId) throws RemoteException;
    void onCheckedActions(List<String> checkedActions) throws RemoteException;
    void onPreorderCancelled(int id) throws RemoteException;
    void onPreorder(int type, int id, String preorder) throws RemoteException;
    void onTypedMessage(int type, String text) throws RemoteException;
    void onOrderAssigned(Order order) throws RemoteException;
    void onRestartScheduled(int restartInSeconds) throws RemoteException;
    void onOpoChanged(int n, int opoId) throws RemoteException;
    void onClientCount(int n, int client) throws RemoteException;
    void onServiceTime(int service, int minutes, String orderLogId) throws RemoteException;
    void onCheckedActionsUpdated(List<String> checkedActions) throws RemoteException;
    void onScreenUpdate();
    void onStandingChanged(int standing);
    void onPeriodChanged(int period) throws RemoteException;
    void onPosition(String position);
    void onRegionsLoaded() throws RemoteException;
    /**
     * The whole meter display arrives in one call; several arguments share a type, so sender and
     * receiver must keep the same order.
     */
    void onTaxometrUpdate(boolean standAvailable, float distMeters, long cost, int standTimeSec, int stopCount, String discount, float speed, int movingSeconds, int totalSeconds, boolean paused, String rateName, String kmPrice, String standPrice) throws RemoteException;
    void onTaxometrReset() throws RemoteException;
    /**
     * Several boolean flags sit side by side here as well, so argument order matters just as much.
     */
    void onTimerUpdate(boolean timerRed, boolean timerPaused, boolean waitRunning, int timerSeconds, boolean arrivalRed, boolean arrivalRunning) throws RemoteException;
    void onNotice(String title, String text, boolean urgent) throws RemoteException;
    void onOrderReceived(Order order, boolean notify);
    void onSettingsChanged() throws RemoteException;
    void onTaxometrResult(Order order, TaxometrResult result, int code) throws RemoteException;
    void onHeaderInfo(String title, String subtitle, String details) throws RemoteException;
    void onPreorderClosed(int id) throws RemoteException;
    void onOrderChanged(Order order, boolean b) throws RemoteException;
    void onNewOrder(int i) throws RemoteException;

    /**
     * Concrete callbacks subclass this and implement every interface method; the stub adds only
     * the binder plumbing.
     */
    abstract class Stub extends Binder implements IServiceCallback {
        /**
         * The same string must be used for attachInterface and queryLocalInterface, or asInterface
         * returns null.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback";

        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, which is what
            // queryLocalInterface later returns.
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceCallback asInterface(IBinder binder) {
            // A null binder gives null; queryLocalInterface returns the attached object only for a
            // binder in this process with this descriptor and null otherwise, so a proxy from
            // another process also yields null rather than a usable callback.
            return binder == null ? null : (IServiceCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so the object handed out and the object called are one.
            return this;
        }
    }
}

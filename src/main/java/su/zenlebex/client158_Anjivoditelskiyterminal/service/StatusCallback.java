/*
 * Carries status notifications from one side of a Binder connection to the other, within a process
 * or across processes. StatusCallbackStub is the receiving end: its onTransact reads each call's
 * arguments out of the incoming Parcel by transaction number and invokes the matching abstract
 * method that a subclass implements. StatusCallbackProxy is the sending end: each of its methods
 * writes the interface token and the arguments into a Parcel, performs a blocking transact on the
 * remote binder, and rethrows any exception reported back. asInterface chooses between the local
 * stub and a new proxy, and StatusParcelHelper encodes the nullable Order arguments identically on
 * both sides.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/**
 * Callers use only these methods and need not know whether the object behind them is a local stub
 * subclass or a proxy that crosses processes. Every method except onCancelled declares
 * RemoteException, which the proxy raises when the remote transaction fails.
 */
public interface StatusCallback extends IInterface {
    void onAmountChanged(String holder, double sum) throws RemoteException;
    void onCancelled();
    void onCodeReceived(int event) throws RemoteException;
    void onEventFlagged(int code, int event, boolean flag, String alias) throws RemoteException;
    void onFinished() throws RemoteException;
    void onFlagChanged(boolean someFlag, int itemId, int order) throws RemoteException;
    void onMessage(String text, int code) throws RemoteException;
    void onOrderTimeout(Order order, long cardNum) throws RemoteException;
    void onOrderUpdated(Order order, int state, long timestamp) throws RemoteException;
    void onPaymentResult(String currency, double amount, String details) throws RemoteException;
    void onPaymentUpdated(String currency, double amount, int status) throws RemoteException;
    void onStarted() throws RemoteException;
    void onStateChanged(int stage) throws RemoteException;
    void onStatusCode(int code) throws RemoteException;
    void onConnectionState(int apiLevel) throws RemoteException;
    void onServerState(int serverState) throws RemoteException;
    void onBalance(int balance) throws RemoteException;
    void onStatus(int driverId, int reservedCount, boolean positiveBalance, String address) throws RemoteException;
    void onLoginRequired() throws RemoteException;

    /**
     * Shared encoding for Parcelable arguments that may be null, used by both the proxy when
     * writing and the stub when reading. Both sides must go through it so the presence marker is
     * written and consumed in the same place.
     */
    abstract class StatusParcelHelper {

        /**
         * Writes a presence int before the object: 1 followed by the object's own fields, or a
         * lone 0 for null. The reader relies on that leading int to know whether any object fields
         * follow.
         */
        private static void writeNullableParcelable(Parcel out, Parcelable value, int flags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Consumes the presence int first; any nonzero value means object fields follow and are
         * handed to the creator, while 0 yields null and leaves the parcel positioned at the next
         * argument.
         */
        private static Object readNullableParcelable(Parcel in, Parcelable.Creator creator) {
            int indicator = in.readInt();
            if (indicator != 0) {
                return creator.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Returns Object, so each call site casts the result to the type that matches the creator
         * it passed in.
         */
        static Object readParcelable(Parcel data, Parcelable.Creator creator) { return readNullableParcelable(data, creator); }
        static void writeParcelable(Parcel data, Parcelable object, int flags) { writeNullableParcelable(data, object, flags); }
    }

    /**
     * Receiving end of the callback. A subclass implements the notification methods; incoming
     * Binder transactions are decoded here and dispatched to them. For calls from another process
     * these methods run on a Binder thread, not on the caller's thread.
     */
    abstract class StatusCallbackStub extends Binder implements StatusCallback {
        /**
         * Interface token that the proxy writes at the start of every call parcel and that
         * onTransact checks. Both peers must use exactly the same string, or enforceInterface
         * rejects the parcel.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatStatusCallback";
        /**
         * Wire identifiers for each call. The proxy sends these numbers and onTransact switches on
         * them, so every peer sharing this descriptor must use the same table; renumbering one
         * side would dispatch calls to the wrong method. All values lie between
         * FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION, so the token check applies to each of
         * them.
         */
        static final int TRANSACTION_onStarted = 1;
        static final int TRANSACTION_onStateChanged = 2;
        static final int TRANSACTION_onFlagChanged = 3;
        static final int TRANSACTION_onCodeReceived = 4;
        static final int TRANSACTION_onStatusCode = 5;
        static final int TRANSACTION_onEventFlagged = 6;
        static final int TRANSACTION_onMessage = 7;
        static final int TRANSACTION_onFinished = 8;
        static final int TRANSACTION_onCancelled = 9;
        static final int TRANSACTION_onOrderUpdated = 10;
        static final int TRANSACTION_onOrderTimeout = 11;
        static final int TRANSACTION_onAmountChanged = 12;
        static final int TRANSACTION_onPaymentUpdated = 13;
        static final int TRANSACTION_onPaymentResult = 14;
        static final int TRANSACTION_onConnectionState = 15;
        static final int TRANSACTION_onServerState = 16;
        static final int TRANSACTION_onBalance = 17;
        static final int TRANSACTION_onStatus = 18;
        static final int TRANSACTION_onLoginRequired = 19;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface on the same binder
         * returns it directly. asInterface depends on this to skip marshalling for in-process
         * callers.
         */
        public StatusCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder belongs to a stub in this process, the
         * stub itself is returned and calls become plain method calls. Otherwise the binder is
         * wrapped in a new proxy that marshals each call.
         */
        public static StatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof StatusCallback) {
                    return (StatusCallback) iInterface;
                } else {
                    return new StatusCallbackProxy(binder);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Call codes must begin with the interface token.
            // enforceInterface throws if the token differs from DESCRIPTOR, which rejects parcels
            // written for another interface.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }

            // INTERFACE_TRANSACTION lies outside the call range and carries no token. It asks
            // which interface this binder implements, and the answer is the descriptor string.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                // Each case reads its arguments in exactly the order the matching proxy method
                // wrote them, calls the subclass method, and returns true to mark the transaction
                // as handled.
                switch (code) {
                    case TRANSACTION_onStarted:
                        onStarted();
                        // Marks the reply as successful so that the proxy's readException returns
                        // normally. It runs only after the handler returns; if the handler throws,
                        // this line is never reached.
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onStateChanged:
                        onStateChanged(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onFlagChanged:
                        // Java evaluates arguments left to right, so these reads happen in source
                        // order. For example, onFlagChanged(true, 42, 3) travels as 1, 42, 3 and
                        // arrives as true, 42, 3. Reordering either the writes in the proxy or
                        // these reads, without the other, silently swaps itemId and order.
                        onFlagChanged(parcel.readInt() != 0, parcel.readInt(), parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onCodeReceived:
                        onCodeReceived(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onStatusCode:
                        onStatusCode(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onEventFlagged:
                        // Any nonzero int decodes as true here, so the 1 the proxy writes for true
                        // becomes true again and 0 becomes false. For example, code 7, event 3,
                        // flag true and alias "x" travel as 7, 3, 1, "x".
                        onEventFlagged(parcel.readInt(), parcel.readInt(), parcel.readInt() != 0, parcel.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onMessage:
                        onMessage(parcel.readString(), parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onFinished:
                        onFinished();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onCancelled:
                        onCancelled();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onOrderUpdated:
                        // If the sender passed a null Order, the parcel holds 0, then the state
                        // int, then the long. readParcelable consumes the 0 and returns null, so
                        // the following readInt still lands on the state.
                        onOrderUpdated((Order) StatusParcelHelper.readParcelable(parcel, Order.CREATOR), parcel.readInt(), parcel.readLong());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onOrderTimeout:
                        onOrderTimeout((Order) StatusParcelHelper.readParcelable(parcel, Order.CREATOR), parcel.readLong());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onAmountChanged:
                        onAmountChanged(parcel.readString(), parcel.readDouble());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onPaymentUpdated:
                        onPaymentUpdated(parcel.readString(), parcel.readDouble(), parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onPaymentResult:
                        onPaymentResult(parcel.readString(), parcel.readDouble(), parcel.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onConnectionState:
                        onConnectionState(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onServerState:
                        onServerState(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onBalance:
                        onBalance(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onStatus:
                        // Same layout as onEventFlagged: two ints, the boolean carried as an int,
                        // then the string, matching the proxy's onStatus write order.
                        onStatus(parcel.readInt(), parcel.readInt(), parcel.readInt() != 0, parcel.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onLoginRequired:
                        onLoginRequired();
                        reply.writeNoException();
                        return true;
                    default:
                        // Leaves codes this switch does not handle to the base Binder handling,
                        // which covers other framework transaction codes.
                        return super.onTransact(code, parcel, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() { return this; }

        /**
         * Sending end used when the binder lives in another process. Each method builds a fresh
         * request parcel, blocks on the transaction and then checks the reply; it keeps no state
         * apart from the remote binder.
         */
        private static class StatusCallbackProxy implements StatusCallback {
            /**
             * Binder supplied by asInterface; every transaction goes through it.
             */
            private IBinder remote;

            StatusCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than this proxy, so passing the proxy
                // on hands over the original remote object.
                return this.remote;
            }

            @Override
            public void onAmountChanged(String holder, double sum) throws RemoteException {
                // Request and reply parcels come from the framework pool and must be recycled
                // exactly once, which the finally block ensures.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must be written before any argument, because the stub's
                    // enforceInterface reads it first.
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeString(holder);
                    data.writeDouble(sum);
                    // Flags 0 requests a two-way call: transact blocks until the remote onTransact
                    // has returned and filled the reply. It throws RemoteException if the remote
                    // process has died.
                    remote.transact(StatusCallbackStub.TRANSACTION_onAmountChanged, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply; after a
                    // successful handler, which writes writeNoException, it returns normally.
                    reply.readException();
                } finally {
                    // Runs whether transact succeeds or throws, so a failed call does not leak
                    // pooled parcels.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancelled() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    remote.transact(StatusCallbackStub.TRANSACTION_onCancelled, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // onCancelled declares no RemoteException, so a failed call is rethrown unchecked
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCodeReceived(int event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(event);
                    remote.transact(StatusCallbackStub.TRANSACTION_onCodeReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEventFlagged(int code, int event, boolean flag, String alias) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(code);
                    data.writeInt(event);
                    // Booleans travel as ints, and the stub turns them back with != 0.
                    data.writeInt(flag ? 1 : 0);
                    data.writeString(alias);
                    remote.transact(StatusCallbackStub.TRANSACTION_onEventFlagged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    remote.transact(StatusCallbackStub.TRANSACTION_onFinished, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFlagChanged(boolean someFlag, int itemId, int order) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(someFlag ? 1 : 0);
                    data.writeInt(itemId);
                    data.writeInt(order);
                    remote.transact(StatusCallbackStub.TRANSACTION_onFlagChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String text, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeString(text);
                    data.writeInt(code);
                    remote.transact(StatusCallbackStub.TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOrderTimeout(Order order, long cardNum) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    // A null order is allowed: the helper writes only a 0 marker, and the stub
                    // hands null to onOrderTimeout.
                    StatusParcelHelper.writeParcelable(data, order, 0);
                    data.writeLong(cardNum);
                    remote.transact(StatusCallbackStub.TRANSACTION_onOrderTimeout, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOrderUpdated(Order order, int state, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    // The Order goes first because the stub reads it before the state and the
                    // timestamp.
                    StatusParcelHelper.writeParcelable(data, order, 0);
                    data.writeInt(state);
                    data.writeLong(timestamp);
                    remote.transact(StatusCallbackStub.TRANSACTION_onOrderUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPaymentResult(String currency, double amount, String details) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeString(currency);
                    data.writeDouble(amount);
                    data.writeString(details);
                    remote.transact(StatusCallbackStub.TRANSACTION_onPaymentResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPaymentUpdated(String currency, double amount, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeString(currency);
                    data.writeDouble(amount);
                    data.writeInt(status);
                    remote.transact(StatusCallbackStub.TRANSACTION_onPaymentUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    remote.transact(StatusCallbackStub.TRANSACTION_onStarted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int stage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(stage);
                    remote.transact(StatusCallbackStub.TRANSACTION_onStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusCode(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(code);
                    remote.transact(StatusCallbackStub.TRANSACTION_onStatusCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectionState(int apiLevel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(apiLevel);
                    remote.transact(StatusCallbackStub.TRANSACTION_onConnectionState, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServerState(int serverState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(serverState);
                    remote.transact(StatusCallbackStub.TRANSACTION_onServerState, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBalance(int balance) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(balance);
                    remote.transact(StatusCallbackStub.TRANSACTION_onBalance, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatus(int driverId, int reservedCount, boolean positiveBalance, String address) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    data.writeInt(driverId);
                    data.writeInt(reservedCount);
                    // Boolean encoded as 1 or 0, decoded by the stub's != 0 check.
                    data.writeInt(positiveBalance ? 1 : 0);
                    data.writeString(address);
                    remote.transact(StatusCallbackStub.TRANSACTION_onStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLoginRequired() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // A call with no arguments still carries the interface token, since the stub
                    // enforces it for every call code.
                    data.writeInterfaceToken(StatusCallbackStub.DESCRIPTOR);
                    remote.transact(StatusCallbackStub.TRANSACTION_onLoginRequired, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Carries taximeter notifications (rate changes, meter data, finished orders and metering results)
 * over a Binder connection. TaximeterCallbackStub receives transactions, decodes each call's
 * arguments by transaction number and calls the abstract methods a subclass implements.
 * TaximeterCallbackProxy sends them: each method writes the interface token, then its arguments,
 * performs a blocking transact and checks the reply for a remote exception. Every object argument
 * crosses as a nullable Parcelable through TaximeterParcelHelper, so both ends agree on a presence
 * marker in front of each object.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.TaximeterData;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.TaxometrResult;

public interface TaximeterCallback extends IInterface {
    void onOrderFinished(Order order) throws RemoteException;

    void onRateChanged(int rate_id, Rate rate) throws RemoteException;

    void onTaxometerResult(Order order, TaxometrResult result) throws RemoteException;

    void onTaximeterData(int rate_id, TaximeterData data) throws RemoteException;

    /**
     * Same nullable encoding as the status callback: a leading 1 followed by the object's fields,
     * or a lone 0 for null. The proxy writes through it and the stub reads through it.
     */
    abstract class TaximeterParcelHelper {

        private static void writeNullableParcelable(Parcel out, Parcelable value, int flags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * A 0 marker yields null without touching the creator, leaving the parcel at the next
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

        static Object readParcelable(Parcel data, Parcelable.Creator creator) { return readNullableParcelable(data, creator); }
        static void writeParcelable(Parcel data, Parcelable object, int flags) { writeNullableParcelable(data, object, flags); }
    }

    /**
     * Receiving end of the taximeter callback. It is bound to its own descriptor, so parcels
     * written for the status callback are rejected by enforceInterface.
     */
    abstract class TaximeterCallbackStub extends Binder implements TaximeterCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatTaximeterCallback";
        /**
         * Wire numbers shared with every peer that uses this descriptor; they are independent of
         * the status callback's numbering.
         */
        static final int TRANSACTION_onRateChanged = 1;
        static final int TRANSACTION_onTaximeterData = 2;
        static final int TRANSACTION_onOrderFinished = 3;
        static final int TRANSACTION_onTaxometerResult = 4;

        public TaximeterCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local stub for an in-process binder, and otherwise a
         * new proxy.
         */
        public static TaximeterCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof TaximeterCallback) {
                    return (TaximeterCallback) iInterface;
                } else {
                    return new TaximeterCallbackProxy(binder);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Every call code here falls in the call range, so each incoming call must start with
            // this descriptor's token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                switch (code) {
                    case TRANSACTION_onRateChanged:
                        // The int is read before the Rate, matching the proxy, which writes
                        // rate_id first and the Rate with its marker afterwards.
                        onRateChanged(parcel.readInt(), (Rate) TaximeterParcelHelper.readParcelable(parcel, Rate.CREATOR));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onTaximeterData:
                        onTaximeterData(parcel.readInt(), (TaximeterData) TaximeterParcelHelper.readParcelable(parcel, TaximeterData.CREATOR));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onOrderFinished:
                        onOrderFinished((Order) TaximeterParcelHelper.readParcelable(parcel, Order.CREATOR));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onTaxometerResult:
                        // Two nullable objects follow each other, each with its own marker. For
                        // example, a null order with a present result travels as 0, then 1 and the
                        // result's fields, and arrives as null and the result.
                        onTaxometerResult((Order) TaximeterParcelHelper.readParcelable(parcel, Order.CREATOR),
                                (TaxometrResult) TaximeterParcelHelper.readParcelable(parcel, TaxometrResult.CREATOR));
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to the base Binder handling.
                        return super.onTransact(code, parcel, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() { return this; }

        /**
         * Marshalling side used for a remote binder. Every method follows the same sequence:
         * token, arguments, synchronous transact, readException, then recycling of both parcels in
         * finally.
         */
        private static class TaximeterCallbackProxy implements TaximeterCallback {
            private IBinder remote;

            TaximeterCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onOrderFinished(Order order) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(TaximeterCallbackStub.DESCRIPTOR);
                    // A null order is sent as a single 0 marker and arrives as null.
                    TaximeterParcelHelper.writeParcelable(data, order, 0);
                    remote.transact(TaximeterCallbackStub.TRANSACTION_onOrderFinished, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRateChanged(int rate_id, Rate rate) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(TaximeterCallbackStub.DESCRIPTOR);
                    data.writeInt(rate_id);
                    TaximeterParcelHelper.writeParcelable(data, rate, 0);
                    remote.transact(TaximeterCallbackStub.TRANSACTION_onRateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTaxometerResult(Order order, TaxometrResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(TaximeterCallbackStub.DESCRIPTOR);
                    TaximeterParcelHelper.writeParcelable(data, order, 0);
                    // Written after the order, because the stub reads the order first and then the
                    // result.
                    TaximeterParcelHelper.writeParcelable(data, result, 0);
                    remote.transact(TaximeterCallbackStub.TRANSACTION_onTaxometerResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTaximeterData(int rate_id, TaximeterData data) throws RemoteException {
                // The parcels carry underscore names here because the parameter already uses the
                // name data.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(TaximeterCallbackStub.DESCRIPTOR);
                    _data.writeInt(rate_id);
                    TaximeterParcelHelper.writeParcelable(_data, data, 0);
                    remote.transact(TaximeterCallbackStub.TRANSACTION_onTaximeterData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}

/*
 * Notifies a callback across binder about a newly received order and about status changes of an
 * order identified by id. asInterface returns the local stub or a proxy. The proxy sends code 1
 * with a null-flagged Order or code 2 with order id and status. onTransact decodes the same
 * layouts and calls the subclass. The nested helper writes and reads an Order as a presence int
 * followed by its fields, so a null order survives the trip, and each call waits for the reply.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/** Обратная связь для заказа */
public interface SkatOrderCallback extends IInterface
{
    /** Новый заказ */
    public abstract void onOrderReceived(Order order) throws RemoteException;

    /** Изменение состояния заказа */
    public abstract void onOrderStatusChanged(int orderId, int status) throws RemoteException;

    /**
     * Subclasses implement onOrderReceived and onOrderStatusChanged; incoming transactions reach
     * them through onTransact.
     */
    public static abstract class SkatOrderCallbackStub extends Binder implements SkatOrderCallback
    {
        public SkatOrderCallbackStub()
        {
            attachInterface(this, "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrderCallback");
        }

        /**
         * A null binder gives null, and a binder in this process carrying this descriptor is
         * returned directly. Any other binder gets a new proxy that parcels every call.
         */
        public static SkatOrderCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrderCallback");
            if (((iin != null) && (iin instanceof SkatOrderCallback)))
            {
                return (SkatOrderCallback)iin;
            }
            return new SkatOrderCallbackProxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Both order transactions use codes inside the user range, so the token check covers
            // them.
            if ((FIRST_CALL_TRANSACTION <= code) && (LAST_CALL_TRANSACTION >= code))
            {
                data.enforceInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrderCallback");
            }
            if (INTERFACE_TRANSACTION == code)
            {
                reply.writeString("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrderCallback");
                return true;
            }
            switch (code)
            {
                case 1:
                    // The Order is rebuilt through Order.CREATOR only when the leading flag is
                    // nonzero; a flag of 0 delivers null to onOrderReceived.
                    onOrderReceived(SkatOrderParcelHelper.readParcelable(data, Order.CREATOR));
                    reply.writeNoException();
                    return true;

                case 2:
                    // orderId is read before status, the order in which the proxy writes them.
                    onOrderStatusChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    // Codes other than 1 and 2 go to the base Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class SkatOrderCallbackProxy implements SkatOrderCallback
        {
            /**
             * Remote binder both proxy methods transact on.
             */
            private IBinder remote;


            SkatOrderCallbackProxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            /** Новый заказ */
            @Override
            public void onOrderReceived(Order order) throws RemoteException
            {
                // Parcels are recycled in finally even if transact throws. Flags 0 make the caller
                // wait for the remote handler to return, and readException then rethrows any error
                // it reported.
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrderCallback");
                    // Writes int 1 and the order's fields, or just 0 for a null order, matching
                    // readParcelable in case 1.
                    SkatOrderParcelHelper.writeParcelable(_data, order, 0);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** Изменение состояния заказа */
            @Override
            public void onOrderStatusChanged(int orderId, int status) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrderCallback");
                    // These two ints must keep the order that case 2 in onTransact reads them in.
                    _data.writeInt(orderId);
                    _data.writeInt(status);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

    /**
     * Хелпер Parcel
     */
    abstract class SkatOrderParcelHelper
    {
        @SuppressWarnings("unchecked")
        static <T extends Parcelable> T readParcelable(Parcel in, Parcelable.Creator<T> creator)
        {
            return readNullableParcelable(in, creator);
        }

        static void writeParcelable(Parcel out, Parcelable value, int flags)
        {
            writeNullableParcelable(out, value, flags);
        }

        private static <T extends Parcelable> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator)
        {
            // A 0 flag means null; any other value means the creator reads the Order fields that
            // follow.
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }

        private static void writeNullableParcelable(Parcel out, Parcelable value, int flags)
        {
            // Example: a present order is written as 1 then its fields; null is the lone int 0.
            if (value != null)
            {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            }
            else
            {
                out.writeInt(0);
            }
        }
    }
}

/*
 * Pushes lists of orders to a callback across binder: the full set of free orders, and batches of
 * orders added or removed. asInterface returns the local stub or a proxy. Each proxy method writes
 * the descriptor token and a list in the helper's count-and-flag layout. It sends code 1 for free
 * orders, 2 for removed and 3 for added, which differs from the declaration order. onTransact
 * checks the token, rebuilds the list with Parcel.createTypedArrayList using the FreeOrder or
 * Order creator, and calls the subclass. Each call waits for the reply.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.FreeOrder;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/** Обратная связь для всех заказов */
public interface SkatOrdersCallback extends IInterface
{
    /** Полный список свободных заказов */
    public abstract void onFreeOrdersUpdated(List<FreeOrder> orders) throws RemoteException;

    /** В системе появились новые заказы */
    public abstract void onOrdersAdded(List<Order> orders) throws RemoteException;

    /** В системе убрались заказы */
    public abstract void onOrdersRemoved(List<Order> orders) throws RemoteException;

    /**
     * Receiving side: subclasses implement the three list callbacks, which onTransact calls after
     * decoding.
     */
    public static abstract class SkatOrdersCallbackStub extends Binder implements SkatOrdersCallback
    {
        public SkatOrdersCallbackStub()
        {
            attachInterface(this, "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
        }

        /**
         * A null binder gives null, and a binder in this process with this descriptor is returned
         * directly. Any other binder is wrapped in a new proxy.
         */
        public static SkatOrdersCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
            if (((iin != null) && (iin instanceof SkatOrdersCallback)))
            {
                return (SkatOrdersCallback)iin;
            }
            return new SkatOrdersCallbackProxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // All three codes lie in the user range, so each list transaction is token-checked
            // before its count is read.
            if ((FIRST_CALL_TRANSACTION <= code) && (LAST_CALL_TRANSACTION >= code))
            {
                data.enforceInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
            }
            if (INTERFACE_TRANSACTION == code)
            {
                reply.writeString("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
                return true;
            }
            switch (code)
            {
                case 1:
                    // The list is rebuilt from the helper's layout: a count of -1 gives a null
                    // list, and otherwise each entry is null for flag 0 or a FreeOrder from its
                    // creator. Example: an empty list arrives as the single int 0 and becomes an
                    // empty list.
                    List<FreeOrder> freeOrders = data.createTypedArrayList(FreeOrder.CREATOR);
                    onFreeOrdersUpdated(freeOrders);
                    reply.writeNoException();
                    return true;

                case 2:
                    // Code 2 carries removed orders, not added ones. Both use Order.CREATOR, so a
                    // code mismatch between proxy and stub would parse cleanly and call the wrong
                    // handler.
                    List<Order> removedOrders = data.createTypedArrayList(Order.CREATOR);
                    onOrdersRemoved(removedOrders);
                    reply.writeNoException();
                    return true;

                case 3:
                    // Added orders arrive under code 3, rebuilt the same way as removed ones.
                    List<Order> addedOrders = data.createTypedArrayList(Order.CREATOR);
                    onOrdersAdded(addedOrders);
                    reply.writeNoException();
                    return true;

                default:
                    // Codes this interface does not define go to the base Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class SkatOrdersCallbackProxy implements SkatOrdersCallback
        {
            /**
             * Remote binder all three proxy methods transact on.
             */
            private IBinder remote;


            SkatOrdersCallbackProxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            /** Полный список свободных заказов */
            @Override
            public void onFreeOrdersUpdated(List<FreeOrder> orders) throws RemoteException
            {
                // Parcels go back to the pool in finally even if transact throws. Flags 0 make the
                // caller block until the remote handler returns, and readException rethrows any
                // error it reported.
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
                    // The whole free-order list is sent in one transaction under code 1.
                    SkatOrdersParcelHelper.writeParcelableList(_data, orders, 0);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** В системе появились новые заказы */
            @Override
            public void onOrdersAdded(List<Order> orders) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
                    SkatOrdersParcelHelper.writeParcelableList(_data, orders, 0);
                    // Code 3 pairs with case 3, onOrdersAdded, in onTransact.
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** В системе убрались заказы */
            @Override
            public void onOrdersRemoved(List<Order> orders) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatOrdersCallback");
                    SkatOrdersParcelHelper.writeParcelableList(_data, orders, 0);
                    // Code 2 pairs with case 2, onOrdersRemoved, in onTransact.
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
    abstract class SkatOrdersParcelHelper
    {
        static <T extends Parcelable> void writeParcelableList(Parcel out, List<T> values, int flags)
        {
            writeParcelableListItems(out, values, flags);
        }

        private static <T extends Parcelable> void writeParcelableListItems(Parcel out, List<T> values, int flags)
        {
            // -1 stands for a null list so the reader can tell it from an empty one, which is
            // written as 0 with no items.
            if (values == null)
            {
                out.writeInt(-1);
                return;
            }

            // The size is read once and written ahead of the items, so the reader knows how many
            // entries to parse.
            final int N = values.size();
            out.writeInt(N);
            for (int i = 0; i < N; i++)
            {
                writeParcelableItem(out, values.get(i), flags);
            }
        }

        private static <T extends Parcelable> void writeParcelableItem(Parcel out, T value, int flags)
        {
            // Each entry carries its own presence flag, 1 followed by its fields or 0 alone, which
            // createTypedArrayList reads per entry.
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

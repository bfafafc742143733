/*
 * Reports position fixes, GPS status and satellite lists from a location source to a callback
 * across binder. A caller gets the callback through asInterface, either the local stub or a proxy.
 * The proxy writes the descriptor token plus arguments and sends code 1 for a fix, 2 for
 * satellites and 3 for GPS status, which is not the order the methods are declared in. onTransact
 * verifies the token, reads the arguments back in write order and calls the subclass. Satellite
 * lists travel in the count-and-flag layout built by the nested helper and rebuilt by
 * Parcel.createTypedArrayList with GpsSatellite.CREATOR.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.GpsSatellite;

/** Обратная связь для изменения местоположения */
public interface SkatLocationCallback extends IInterface
{
    /** Новые координаты */
    public abstract void onLocationChanged(double latitude, double longitude, float bearing, float speed, float accuracy) throws RemoteException;

    /** Изменение состояния GPS */
    public abstract void onGpsStatusChanged(boolean locationAvailable, int fixedSatellitesCount, int totalSatellitesCount) throws RemoteException;

    /** Новая информация о спутниках */
    public abstract void onSatellitesUpdated(List<GpsSatellite> satellites) throws RemoteException;

    /**
     * Receiving side: subclasses implement the three callbacks, and onTransact feeds them.
     */
    public static abstract class SkatLocationCallbackStub extends Binder implements SkatLocationCallback
    {
        public SkatLocationCallbackStub()
        {
            attachInterface(this, "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
        }

        /**
         * Returns the stub itself when it lives in this process, so no parcelling happens. A
         * foreign binder is wrapped in a new proxy, and a null binder gives null.
         */
        public static SkatLocationCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
            if (((iin != null) && (iin instanceof SkatLocationCallback)))
            {
                return (SkatLocationCallback)iin;
            }
            return new SkatLocationCallbackProxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Codes 1 to 3 are inside the user range, so the token check applies to every callback
            // below.
            if ((FIRST_CALL_TRANSACTION <= code) && (LAST_CALL_TRANSACTION >= code))
            {
                data.enforceInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
            }
            if (INTERFACE_TRANSACTION == code)
            {
                reply.writeString("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
                return true;
            }
            switch (code)
            {
                case 1:
                    // Arguments are read left to right in the order the proxy wrote them: two
                    // doubles, latitude and longitude, then three floats, bearing, speed and
                    // accuracy. Reading a float where a double was written would shift every later
                    // value.
                    onLocationChanged(data.readDouble(), data.readDouble(), data.readFloat(), data.readFloat(), data.readFloat());
                    reply.writeNoException();
                    return true;

                case 2:
                    // createTypedArrayList reads the count written by the helper and returns null
                    // for -1. For each entry it reads a presence int, yielding null for 0 or a
                    // GpsSatellite from the creator otherwise. Example: two satellites arrive as
                    // 2, 1, first satellite, 1, second satellite.
                    List<GpsSatellite> satellites = data.createTypedArrayList(GpsSatellite.CREATOR);
                    onSatellitesUpdated(satellites);
                    reply.writeNoException();
                    return true;

                case 3:
                    // The proxy encodes the flag as 1 or 0, and any nonzero int is taken as true.
                    // The fixed and total satellite counts follow in that order.
                    onGpsStatusChanged(0 != data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    // Other codes go to the base Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class SkatLocationCallbackProxy implements SkatLocationCallback
        {
            /**
             * Remote binder that every proxy call transacts on and asBinder returns.
             */
            private IBinder remote;


            SkatLocationCallbackProxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            /** Новые координаты */
            @Override
            public void onLocationChanged(double latitude, double longitude, float bearing, float speed, float accuracy) throws RemoteException
            {
                // Parcels return to the pool in finally even if transact throws. Flags 0 make the
                // call block until the remote handler has returned.
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
                    _data.writeDouble(latitude);
                    _data.writeDouble(longitude);
                    _data.writeFloat(bearing);
                    _data.writeFloat(speed);
                    _data.writeFloat(accuracy);
                    // Code 1 must stay paired with case 1 in onTransact, which reads two doubles
                    // and three floats.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** Изменение состояния GPS */
            @Override
            public void onGpsStatusChanged(boolean locationAvailable, int fixedSatellitesCount, int totalSatellitesCount) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
                    // The boolean goes out as an int. The call is sent with code 3, not 2,
                    // matching case 3 in onTransact.
                    _data.writeInt(locationAvailable ? 1 : 0);
                    _data.writeInt(fixedSatellitesCount);
                    _data.writeInt(totalSatellitesCount);
                    remote.transact(3, _data, _reply, 0);
                    // Rethrows an exception the remote side reported in place of writeNoException.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** Новая информация о спутниках */
            @Override
            public void onSatellitesUpdated(List<GpsSatellite> satellites) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatLocationCallback");
                    // The helper writes a count and then flagged items, so createTypedArrayList on
                    // the stub side can rebuild the list, including a null list and null entries.
                    SkatLocationParcelHelper.writeParcelableList(_data, satellites, 0);
                    // Code 2 matches case 2 in onTransact, even though onSatellitesUpdated is
                    // declared third.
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
    abstract class SkatLocationParcelHelper
    {
        static <T extends Parcelable> void writeParcelableList(Parcel out, List<T> values, int flags)
        {
            writeParcelableListItems(out, values, flags);
        }

        private static <T extends Parcelable> void writeParcelableListItems(Parcel out, List<T> values, int flags)
        {
            // A null list is marked by -1 instead of a size, so the reader can tell null from
            // empty; an empty list writes only 0 and no items.
            if (values == null)
            {
                out.writeInt(-1);
                return;
            }

            // The size is read once, then each of the N items is written in list order.
            final int N = values.size();
            out.writeInt(N);
            for (int i = 0; i < N; i++)
            {
                writeParcelableItem(out, values.get(i), flags);
            }
        }

        private static <T extends Parcelable> void writeParcelableItem(Parcel out, T value, int flags)
        {
            // Each item carries its own presence flag: 1 followed by the satellite's fields, or 0
            // alone for a null entry.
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

/*
 * Delivers three kinds of fiscal-register notifications over binder: a state code, a message with
 * error text, and a named report. asInterface picks the local stub or a proxy. Each proxy method
 * writes the descriptor token and its arguments into a Parcel and sends a fixed transaction code
 * (state 1, message 2, report 3). The stub's onTransact reads the arguments back in the same order
 * and calls the matching abstract method. The calls carry only ints and strings, so no Parcelable
 * helper is needed, and each call waits for its reply.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Обработчик событий фискального регистратора */
public interface SkatFiscalCallback extends IInterface
{
    /** Состояние фискального регистратора */
    public abstract void onFiscalState(int state) throws RemoteException;

    /** Сообщение от фискального регистратора */
    public abstract void onFiscalMessage(int code, String message, String errorText) throws RemoteException;

    /** Отчёт фискального регистратора */
    public abstract void onFiscalReport(int code, String name, String data) throws RemoteException;

    /**
     * Subclasses implement the three callbacks; onTransact is the entry point that decodes
     * incoming data and calls them.
     */
    public static abstract class SkatFiscalCallbackStub extends Binder implements SkatFiscalCallback
    {
        public SkatFiscalCallbackStub()
        {
            attachInterface(this, "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
        }

        /**
         * Null in gives null out. A binder in this process with this descriptor attached is
         * returned as is. Any other binder is wrapped in a new proxy that marshals each call.
         */
        public static SkatFiscalCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
            if (((iin != null) && (iin instanceof SkatFiscalCallback)))
            {
                return (SkatFiscalCallback)iin;
            }
            return new SkatFiscalCallbackProxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Codes 1 to 3 all lie in the user call range, so every callback transaction is
            // token-checked before its arguments are read.
            if ((FIRST_CALL_TRANSACTION <= code) && (LAST_CALL_TRANSACTION >= code))
            {
                data.enforceInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
            }
            if (INTERFACE_TRANSACTION == code)
            {
                reply.writeString("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
                return true;
            }
            switch (code)
            {
                case 1:
                    // Transaction codes are the contract between proxy and stub; a code changed on
                    // one side only would run the wrong method or misread the payload.
                    onFiscalState(data.readInt());
                    reply.writeNoException();
                    return true;

                case 2:
                    // Java evaluates arguments left to right, so the int, then message, then
                    // errorText are read in the order the proxy wrote them. Either string may be
                    // null, since writeString and readString carry null through.
                    onFiscalMessage(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;

                case 3:
                    // Same layout as case 2, an int then two strings, but dispatched to
                    // onFiscalReport; only the code number tells the two apart.
                    onFiscalReport(data.readInt(), data.readString(), data.readString());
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

        private static class SkatFiscalCallbackProxy implements SkatFiscalCallback
        {
            /**
             * Remote binder that all three proxy methods transact on; the proxy keeps no other
             * state.
             */
            private IBinder remote;


            SkatFiscalCallbackProxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            /** Состояние фискального регистратора */
            @Override
            public void onFiscalState(int state) throws RemoteException
            {
                // Parcels are recycled in finally whether or not transact throws. With flags 0 the
                // caller waits until the remote onFiscalState has returned.
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
                    _data.writeInt(state);
                    remote.transact(1, _data, _reply, 0);
                    // Throws on the caller's side any exception the stub side reported instead of
                    // writeNoException.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** Сообщение от фискального регистратора */
            @Override
            public void onFiscalMessage(int code, String message, String errorText) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
                    // The write order (code, message, errorText) must match the reads in case 2 of
                    // onTransact.
                    _data.writeInt(code);
                    _data.writeString(message);
                    _data.writeString(errorText);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** Отчёт фискального регистратора */
            @Override
            public void onFiscalReport(int code, String name, String data) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatFiscalCallback");
                    _data.writeInt(code);
                    _data.writeString(name);
                    _data.writeString(data);
                    // Sent as code 3. The payload layout is identical to onFiscalMessage, so
                    // swapping the code would route a report to the message handler without any
                    // parsing error.
                    remote.transact(3, _data, _reply, 0);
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
}

/*
 * Carries SkatCommand objects across a binder boundary to a callback that a subclass implements. A
 * caller gets an instance from asInterface. In the same process that is the stub itself; otherwise
 * it is a proxy that writes the descriptor token and a null-flagged command into a Parcel and
 * sends transaction 1. The stub's onTransact checks the token, rebuilds the command through
 * SkatCommand.CREATOR and hands it to onCommand. The nested helper defines the
 * int-flag-then-object layout that both sides must share.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.SkatCommand;

/** Обратная связь для команд */
public interface SkatCommandCallback extends IInterface
{
    /** Выполнить команду */
    public abstract void onCommand(SkatCommand command) throws RemoteException;

    /**
     * Receiving side: subclasses implement onCommand, and incoming transactions arrive at
     * onTransact, which decodes them and calls it.
     */
    public static abstract class SkatCommandCallbackStub extends Binder implements SkatCommandCallback
    {
        /**
         * Registers this object under the descriptor, so queryLocalInterface in asInterface finds
         * it when caller and callback share a process.
         */
        public SkatCommandCallbackStub()
        {
            attachInterface(this, "su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatCommandCallback");
        }

        /**
         * Returns null for a null binder and the stub itself when the binder is local and
         * implements the interface. Otherwise it returns a new proxy that marshals each call, and
         * a new proxy is built on every such call.
         */
        public static SkatCommandCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatCommandCallback");
            if (((iin != null) && (iin instanceof SkatCommandCallback)))
            {
                return (SkatCommandCallback)iin;
            }
            return new SkatCommandCallbackProxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Each call in the user call range must start with the interface token the proxy
            // writes, or enforceInterface throws.
            if ((FIRST_CALL_TRANSACTION <= code) && (LAST_CALL_TRANSACTION >= code))
            {
                data.enforceInterface("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatCommandCallback");
            }
            // INTERFACE_TRANSACTION is answered with the descriptor so a caller can ask which
            // interface this binder serves.
            if (INTERFACE_TRANSACTION == code)
            {
                reply.writeString("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatCommandCallback");
                return true;
            }
            switch (code)
            {
                case 1:
                    // The command is read with the flag convention the proxy writes: a leading 0
                    // yields a null command, and any other value is followed by the parcelled
                    // SkatCommand. writeNoException runs only after onCommand returns, so the
                    // caller sees success only once the callback has finished.
                    onCommand(SkatCommandParcelHelper.readParcelable(data, SkatCommand.CREATOR));
                    reply.writeNoException();
                    return true;

                default:
                    // Codes other than 1 and INTERFACE_TRANSACTION go to the base Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class SkatCommandCallbackProxy implements SkatCommandCallback
        {
            /**
             * Binder of the remote callback; onCommand transacts on it and asBinder exposes it.
             */
            private IBinder remote;


            SkatCommandCallbackProxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            /** Выполнить команду */
            @Override
            public void onCommand(SkatCommand command) throws RemoteException
            {
                // Parcels come from the pool and go back in the finally block even when transact
                // or readException throws. Flags 0 make the call synchronous, so the caller blocks
                // until the remote onCommand has run.
                Parcel _reply = Parcel.obtain();
                Parcel _data = Parcel.obtain();
                try
                {
                    // The token must be written first because the stub's enforceInterface reads it
                    // before the payload.
                    _data.writeInterfaceToken("su.zenlebex.client158_Anjivoditelskiyterminal.service.ISkatCommandCallback");
                    SkatCommandParcelHelper.writeParcelable(_data, command, 0);
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the receiving side recorded in the reply; after
                    // writeNoException it returns normally.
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
    abstract class SkatCommandParcelHelper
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
            // Reads the presence flag written by writeNullableParcelable: 0 gives null, and any
            // other value means the creator parses the object that follows.
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }

        private static void writeNullableParcelable(Parcel out, Parcelable value, int flags)
        {
            // Example: a non-null command is written as int 1 followed by its own fields, and a
            // null one as the single int 0.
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

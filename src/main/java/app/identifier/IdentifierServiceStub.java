/*
 * Wraps an IBinder so callers use one IdentifierService type whether the service runs in this
 * process or elsewhere: asInterface first asks for a local object, otherwise it builds a Proxy
 * that packs each call into a Parcel, transacts it and reads the reply.
 */
package app.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Turns the binder of a bound identifier service into an {@link IdentifierService}: the local
 * object when the service lives in this process, else a proxy transacting
 * {@link IdentifierService#TRANSACTION_GET_ID} and {@link IdentifierService#TRANSACTION_GET_STATE}.
 */
public final class IdentifierServiceStub {
    private IdentifierServiceStub() {
    }

    public static IdentifierService asInterface(IBinder binder) {
        // A null binder yields null, so callers must check the result.
        if (binder == null) {
            return null;
        }
        // A same-process service hands back its own object for the descriptor, which avoids a
        // Parcel round trip.
        android.os.IInterface local = binder.queryLocalInterface(IdentifierService.DESCRIPTOR);
        if (local instanceof IdentifierService) {
            return (IdentifierService) local;
        }
        return new Proxy(binder);
    }

    private static final class Proxy implements IdentifierService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token lets the remote side reject calls meant for another
                // interface.
                data.writeInterfaceToken(DESCRIPTOR);
                // Flag 0 makes the call two-way: transact returns only after the reply is filled.
                remote.transact(TRANSACTION_GET_ID, data, reply, 0);
                // Rethrows an exception the service wrote into the reply before any result is
                // read.
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public boolean getState() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(TRANSACTION_GET_STATE, data, reply, 0);
                reply.readException();
                // The boolean travels as an int; any non-zero value reads as true.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}

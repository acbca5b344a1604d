/*
 * Declares a Binder interface with one call, getUpdateVersion, which returns a long. Stub is the
 * service-side implementation base: it registers the interface descriptor, answers descriptor
 * queries, and unpacks FIRST_CALL_TRANSACTION into a getUpdateVersion call whose result it writes
 * to the reply parcel.
 */
package net.melsafen.jhub;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings("All")
public interface IUpdateCheckService extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements net.melsafen.jhub.IUpdateCheckService {
        @SuppressWarnings("deprecation")
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object directly.
            this.attachInterface(this, "net.melsafen.jhub.IUpdateCheckService");
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("net.melsafen.jhub.IUpdateCheckService");
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION: {
                    // Throws SecurityException unless the caller wrote this same descriptor first.
                    // The no-exception marker must come before the long, because the client reads
                    // them in that order.
                    data.enforceInterface("net.melsafen.jhub.IUpdateCheckService");
                    long result = this.getUpdateVersion();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    public long getUpdateVersion();
}

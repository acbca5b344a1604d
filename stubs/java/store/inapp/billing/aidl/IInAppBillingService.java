// Stand-in for the in-app billing AIDL interface (store.inapp.billing.aidl), whose .aidl file is not
// in the sources: the shape aidl generates, a Stub that unpacks each binder call and a Proxy that
// packs it, for the five v3 calls the store's billing service serves. It decides nothing itself.
package store.inapp.billing.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "store.inapp.billing.aidl.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 5)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int api = data.readInt();
            String pkg = data.readString();
            // Here writeNoException is written before the method runs; aidl-generated code writes
            // it only after the method returns.
            reply.writeNoException();
            switch (code) {
                case 1:
                    reply.writeInt(isBillingSupported(api, pkg, data.readString()));
                    return true;
                case 2:
                    String type = data.readString();
                    reply.writeBundle(getSkuDetails(api, pkg, type, data.readBundle(getClass().getClassLoader())));
                    return true;
                case 3:
                    reply.writeBundle(getBuyIntent(api, pkg, data.readString(), data.readString(), data.readString()));
                    return true;
                case 4:
                    reply.writeBundle(getPurchases(api, pkg, data.readString(), data.readString()));
                    return true;
                default:
                    reply.writeInt(consumePurchase(api, pkg, data.readString()));
                    return true;
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call: the api version, the package, then the other arguments in order. */
            private Parcel call(int code, int api, String pkg, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(api);
                    data.writeString(pkg);
                    // Bundles go through writeBundle and readBundle, where aidl-generated code
                    // writes an int flag, 1 or 0, and then the bundle's own contents.
                    for (Object arg : args)
                        if (arg instanceof Bundle)
                            data.writeBundle((Bundle) arg);
                        else
                            data.writeString((String) arg);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    // Only data is recycled; the reply goes back to the caller unrecycled, where
                    // aidl-generated code recycles both after reading.
                    data.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return call(1, apiVersion, packageName, type).readInt();
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                // A null skusBundle is sent as an empty Bundle here; aidl-generated code sends the
                // 0 flag for null.
                return call(2, apiVersion, packageName, type, skusBundle == null ? new Bundle() : skusBundle).readBundle(getClass().getClassLoader());
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                return call(3, apiVersion, packageName, sku, type, developerPayload).readBundle(getClass().getClassLoader());
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                return call(4, apiVersion, packageName, type, continuationToken).readBundle(getClass().getClassLoader());
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                return call(5, apiVersion, packageName, purchaseToken).readInt();
            }
        }
    }
}

/*
 * Reads the device's advertising identifier by binding to the Google Play services identifier
 * service and calling it through raw binder transactions. getAdvertisingIdInfo refuses to run on
 * the main thread and first checks that the Play Store package is installed. It then binds with an
 * AdvertisingConnection and blocks until onServiceConnected hands the binder over through a
 * one-slot queue. AdvertisingInterface wraps that binder to make two transactions, and the service
 * is unbound before the result is returned. The returned AdvertisingIdInfo holds the id string.
 */
package net.melsafen.jhub.jstore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

public class AdvertisingIdClient {
    
    @SneakyThrows
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        // awaitBinder blocks until onServiceConnected runs, and Android delivers that callback on
        // the main thread, so waiting on the main thread would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent;
            // @SneakyThrows lets that checked exception escape without being declared.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            throw e;
        }
        
        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // bindService returns false when the service cannot be found or bound, and control
            // then falls through to the IOException at the end.
            boolean hasBound = context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE);
            if (hasBound) {
                try {
                    // Waits with no timeout until the connection delivers the binder.
                    AdvertisingInterface adInterface = new AdvertisingInterface(connection.awaitBinder());
                    AdvertisingIdInfo adInfo = new AdvertisingIdInfo(
                            adInterface.getId(), adInterface.isAdTrackingLimited(true));
                    return adInfo;
                } catch (Exception e) {
                    throw e;
                } finally {
                    // Runs whether or not the transactions succeed, so the binding never outlives
                    // the call.
                    context.unbindService(connection);
                }
            }
        } catch (Exception e) {
            throw e;
        }
        // Reached only when bindService returned false.
        throw new IOException("Google Play connection failed");
    }
    
    public static final class AdvertisingIdInfo {
        
        private final String id;
        
        AdvertisingIdInfo(String pId, boolean limitAdTracking) {
            id = pId;
        }
        
        public String getId() {
            return id;
        }
    }
    
    /**
     * Hand-written proxy in which each call writes the service's interface token and selects the
     * remote method by transaction code: 1 for the id and 2 for the tracking flag.
     */
    private static final class AdvertisingInterface implements IInterface {
        private IBinder binder;

        public AdvertisingInterface(IBinder pBinder) {
            binder = pBinder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                // Rethrows any exception the remote side wrote before the result is read.
                reply.readException();
                id = reply.readString();
            } finally {
                // Both parcels go back to the pool even if transact throws.
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isAdTrackingLimited(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean is sent as int 1 or 0, and any nonzero int in the reply reads as
                // true.
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }
    
    /**
     * One-shot connection that passes the binder from the binder callback thread to the thread
     * waiting in getAdvertisingIdInfo.
     */
    private static final class AdvertisingConnection implements ServiceConnection {
        boolean used = false;
        /**
         * Capacity 1 holds exactly the one binder that awaitBinder takes.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                queue.put(service);
            } catch (InterruptedException e) {
                // Nothing to do
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder awaitBinder() throws InterruptedException {
            // Each connection allows only one wait, and a second call throws
            // IllegalStateException.
            if (this.used)
                throw new IllegalStateException();
            this.used = true;
            return (IBinder) this.queue.take();
        }
    }
    
}

// Stand-in for the in-app billing service's AIDL interface (store.inapp.billing.aidl). Its Stub
// dispatches no binder call, so to another app billing is unavailable; nothing here can make a
// purchase succeed.
package store.inapp.billing.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    abstract class Stub extends Binder implements IInAppBillingService {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

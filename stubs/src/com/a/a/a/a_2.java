// Stand-in for the Play billing service interface (IInAppBillingService): answers that billing is unavailable.
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface a_2 {
    /** getBuyIntent */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** getSkuDetails */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    class a_3 implements a_2 {
        /** Null (unpaid: RESPONSE_CODE 3, billing unavailable) unless a test sets its own answer to every call. */
        public static Bundle testAnswer;

        /** asInterface */
        public static a_2 a(IBinder binder) {
            // Ignores the binder, so every call is answered locally by answer(), while the real
            // asInterface returns a proxy that calls the billing service.
            return new a_3();
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return answer();
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
            return answer();
        }

        private static Bundle answer() {
            if (testAnswer != null) {
                return testAnswer;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }
    }
}

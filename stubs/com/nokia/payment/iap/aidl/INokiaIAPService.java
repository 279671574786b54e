// Stand-in for the Nokia Store's in-app payment interface, which the Android tools generate from Nokia's
// INokiaIAPService.aidl: the calls NokiaIAP makes, and Stub.asInterface for a service whose binder lives
// in this process (no parcelling across processes).
package com.nokia.payment.iap.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INokiaIAPService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, Bundle productIds) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements INokiaIAPService {

		private static final String DESCRIPTOR = "com.nokia.payment.iap.aidl.INokiaIAPService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static INokiaIAPService asInterface(IBinder obj) {
			IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof INokiaIAPService ? (INokiaIAPService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

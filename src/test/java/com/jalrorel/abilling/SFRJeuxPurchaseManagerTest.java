/*
 * Checks SFRJeuxPurchaseManager across simulated restarts. start clears the SFRJeuxIAP singleton
 * and builds a new activity and manager, and PXInapp.setPaid sets what the store reports as paid.
 * Events read "9 id state", with state 1 on a grant and 4 once a kept product is no longer paid.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.sfrjeux.SFRJeuxIAP;

import fr.pixtel.pxinapp.PXInapp;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SFRJeuxPurchaseManagerTest {

	private ActivityController<HCApplication> controller;
	private SFRJeuxPurchaseManager manager;

	/** Starts the app and the store afresh, as a new process would (SFRJeuxIAP is inited once a process). */
	private void start(IPurchaseEventListener listener, String products) throws Exception {
		// With inst null, the next start builds a fresh SFRJeuxIAP, as a new process would.
		Field inst = SFRJeuxIAP.class.getDeclaredField("inst");
		inst.setAccessible(true);
		if(inst.get(null) != null) {
			// the old process ends once its worker has saved the purchases it keeps (under this lock)
			Field kept = SFRJeuxIAP.class.getDeclaredField("alreadyPurchasedNonConsumable");
			kept.setAccessible(true);
			synchronized(kept.get(inst.get(null))) {
				inst.set(null, null);
			}
		}
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		manager = new SFRJeuxPurchaseManager();
		assertTrue(manager.start(listener, "key", "PRDCTS--BEGIN" + products + "PRDCTS--END"));
	}

	private void stop() {
		manager.stop();
		controller.pause().stop().destroy();
	}

	@Test
	public void aBoughtNonConsumableIsKeptAcrossRestartsUntilItIsNoLongerPaid() throws Exception {
		RecordingPurchaseListener listener = new RecordingPurchaseListener();
		PXInapp.setPaid(5, true);
		start(listener, "5=0");
		// Product 5 was paid before start, so start alone grants it, without any addPurchase.
		assertEquals(Arrays.asList("9 5 1"), listener.await(1));
		stop();

		PXInapp.setPaid(5, false);
		// The same listener is reused, so its list grows: the second run adds state 4 for the kept
		// product 5.
		start(listener, "5=0");
		assertEquals(Arrays.asList("9 5 1", "9 5 4"), listener.await(2));
		stop();
	}

	@Test
	public void aConsumableIsClearedBeforeItIsGranted() throws Exception {
		RecordingPurchaseListener listener = new RecordingPurchaseListener() {
			@Override
			public void handlePurchaseEvent(int nStoreID, String sProductID, int nTransactionState, int nPurchaseState, Object oTransaction, Hashtable<String, String> additionalInfo) {
				super.handlePurchaseEvent(nStoreID, sProductID, nTransactionState, nPurchaseState, oTransaction, additionalInfo);
				// Notes, while the grant is being reported, whether the store still counts product
				// 6 as paid; checkPayment below 0 means not paid.
				events.add("paid " + (PXInapp.checkPayment(Integer.parseInt(sProductID)) >= 0));
			}
		};
		PXInapp.setPaid(6, true);
		start(listener, "6=1");
		// "paid false" right after the grant shows the payment was cleared before the listener was
		// called.
		assertEquals(Arrays.asList("9 6 1", "paid false"), listener.await(2));
		// product ids are numbers
		assertFalse(manager.addPurchase("six", 1, null));
		stop();
	}
}

package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpeniabPurchaseManagerTest {

	// gems are consumable, the sword is not
	private static final String PARAMS = "STOREID--BEGINcom.yandex.storeSTOREID--ENDPRDCTS--BEGINgems=1;sword=0PRDCTS--END";

	private final ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
	private final OpeniabPurchaseManager manager = new OpeniabPurchaseManager();

	/** What reaches the billing front, with whether the store still owns the product at that moment. */
	private final List<String> events = new Vector<String>();
	private final IPurchaseEventListener recorder = new IPurchaseEventListener() {
		public void handlePurchaseEvent(int store, String sku, int quantity, int state, Object token, Hashtable<String, String> info) {
			events.add(store + " " + sku + " " + quantity + " " + state + " " + info + (OpenIabHelper.isOwned(sku) ? " owned" : ""));
		}

		public void handleSkuDetails(int store, String results) {
			events.add(store + " details " + results);
		}
	};

	@After
	public void tearDown() {
		manager.stop();
		controller.pause().stop().destroy();
	}

	@Test
	public void startNeedsTheStoreIdAndSendsTheProductDetailsOnceSetUp() {
		assertFalse(manager.start(recorder, "KEY", "PRDCTS--BEGINgems=1PRDCTS--END"));
		OpenIabHelper.setSkuDetails(new SkuDetails("gems", "$1", "Gems", "A bag of gems"));
		assertTrue(manager.start(recorder, "KEY", PARAMS));
		idle();
		assertTrue(manager.isStarted());
		// the sword has no details
		assertEquals(Arrays.asList("6 details gems__FDLM2014__$1__FDLM2014__Gems__FDLM2014__A bag of gems__RECDLM2014__"), events);
	}

	@Test
	public void anUnpaidPurchaseFailsAndTheProcessingDialogGoes() {
		start();
		assertTrue(manager.addPurchase("sword", 1, null));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		storeAnswers(Activity.RESULT_OK);
		assertEquals(Arrays.asList("6 sword 1 2 null"), events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPaidConsumableIsConsumedBeforeItIsGrantedWithItsTag() {
		start();
		OpenIabHelper.setPaid("gems");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put(IPurchaseEventListener.TAG_TAG, "level-3");
		assertTrue(manager.addPurchase("gems", 1, params));
		storeAnswers(Activity.RESULT_OK);
		assertEquals(Arrays.asList("6 gems 1 1 {TAG=level-3}"), events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private void start() {
		assertTrue(manager.start(recorder, "KEY", PARAMS));
		idle();
		events.clear();
	}

	/** Plays the store's purchase activity answering the game's. */
	private void storeAnswers(int resultCode) {
		ShadowActivity activity = shadowOf(controller.get());
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, null);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

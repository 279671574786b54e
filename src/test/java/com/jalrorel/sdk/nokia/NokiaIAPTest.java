package com.jalrorel.sdk.nokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.abilling.IPurchaseEventListener;
import com.jalrorel.abilling.NokiaPurchaseManager;
import com.jalrorel.sdk.android.HCApplication;
import com.nokia.payment.iap.aidl.NokiaIAPService;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** NokiaIAP's rules, through NokiaPurchaseManager as the billing front drives it. */
@RunWith(RobolectricTestRunner.class)
public class NokiaIAPTest {

	private ActivityController<HCApplication> controller;
	private ShadowActivity app;
	private NokiaIAPService store;
	private final NokiaPurchaseManager manager = new NokiaPurchaseManager();
	// the billing front's part: "store sku state" for each purchase event
	private final List<String> events = new Vector<String>();
	private final IPurchaseEventListener listener = new IPurchaseEventListener() {
		public void handlePurchaseEvent(int store, String sku, int transactionState, int purchaseState, Object transaction, Hashtable<String, String> info) {
			events.add(store + " " + sku + " " + purchaseState);
		}

		public void handleSkuDetails(int store, String results) {
		}
	};

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		app = shadowOf(controller.get());
		store = new NokiaIAPService(controller.get());
		// the Nokia Store on the device
		Intent bind = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND").setPackage("com.nokia.payment.iapenabler");
		shadowOf(controller.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.nokia.payment.iapenabler", NokiaIAPService.class.getName()), store);
	}

	@After
	public void tearDown() {
		manager.stop();
		controller.pause().stop().destroy();
	}

	private void start() {
		assertTrue(manager.start(listener, null, "gem=1;sword=0"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isStarted());
	}

	/** The store's buy screen, started by a purchase, closes with the answer given. */
	private void closeBuyScreen(int resultCode, Intent answer) {
		app.callOnActivityResult(app.getLastIntentSenderRequest().requestCode, resultCode, answer);
	}

	/** What the stand-in store's buy screen answers. */
	private Intent storeAnswer() {
		return shadowOf(((RoboIntentSender) app.getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
	}

	@Test
	public void aPlayersCancelIsNoFailureWhileAStoreErrorIs() throws Exception {
		start();
		// unpaid: the store's screen answers that the player cancelled
		assertTrue(manager.addPurchase("gem", 1, null));
		closeBuyScreen(Activity.RESULT_CANCELED, storeAnswer());
		// the player leaves the screen
		assertTrue(manager.addPurchase("gem", 1, null));
		closeBuyScreen(Activity.RESULT_CANCELED, null);
		// the store fails
		assertTrue(manager.addPurchase("gem", 1, null));
		closeBuyScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals(Arrays.asList("5 gem 2"), events);
	}

	@Test
	public void ownedProductsComeBackAtStart() throws Exception {
		store.setPaid("gem");
		store.setPaid("sword");
		start();
		assertTrue(manager.addPurchase("gem", 1, null));
		closeBuyScreen(Activity.RESULT_OK, storeAnswer());
		assertTrue(manager.addPurchase("sword", 1, null));
		closeBuyScreen(Activity.RESULT_OK, storeAnswer());
		assertEquals(Arrays.asList("5 gem 1", "5 sword 1"), events);

		// the gem was consumed when bought: only the sword is owned
		manager.stop();
		start();
		assertEquals(Arrays.asList("5 gem 1", "5 sword 1", "5 sword 1"), events);
	}
}

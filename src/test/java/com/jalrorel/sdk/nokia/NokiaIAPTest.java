/*
 * Drives NokiaPurchaseManager against a NokiaIAPService bound into a running Robolectric activity
 * for the Nokia Store's bind action. start() gives no public key and the product list, then idles
 * the main looper so the connection is made before isStarted is checked. The buy screen is closed
 * either with a chosen result (closeBuyScreen) or with the answer the service saved
 * (BillingStore.answerBuyScreen). Events are read from the listener's list, as "5 sku state".
 */
package com.jalrorel.sdk.nokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.abilling.NokiaPurchaseManager;
import com.jalrorel.abilling.RecordingPurchaseListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.testing.BillingStore;
import com.nokia.payment.iap.aidl.NokiaIAPService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** NokiaIAP's rules, through NokiaPurchaseManager as the billing front drives it. */
@RunWith(RobolectricTestRunner.class)
public class NokiaIAPTest {

	private ActivityController<HCApplication> controller;
	private ShadowActivity app;
	private NokiaIAPService store;
	private final NokiaPurchaseManager manager = new NokiaPurchaseManager();
	private final RecordingPurchaseListener listener = new RecordingPurchaseListener();

	@Before
	public void setUp() {
		// setup() brings the activity through create, start and resume, so bind calls can reach
		// it.
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		app = shadowOf(controller.get());
		store = installStore(controller.get());
	}

	/** The Nokia Store on the device. */
	public static NokiaIAPService installStore(Activity game) {
		NokiaIAPService store = new NokiaIAPService(game);
		// Binds the service for the Nokia bind action within the Nokia package, reusing
		// BillingStore's install.
		BillingStore.install(game.getApplication(), "com.nokia.payment.iapenabler.InAppBillingService.BIND", "com.nokia.payment.iapenabler", store);
		return store;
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
		// The request code of the last started buy screen routes the result to the handler waiting
		// for it.
		app.callOnActivityResult(app.getLastIntentSenderRequest().requestCode, resultCode, answer);
	}

	@Test
	public void aPlayersCancelIsNoFailureWhileAStoreErrorIs() throws Exception {
		start();
		// the player leaves the screen
		assertTrue(manager.addPurchase("gem", 1, null));
		// The cancelled screen adds no event, as the final assertion shows.
		closeBuyScreen(Activity.RESULT_CANCELED, null);
		// the store fails
		assertTrue(manager.addPurchase("gem", 1, null));
		// An OK result carrying response code 6 is reported as state 2.
		closeBuyScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals(Arrays.asList("5 gem 2"), listener.events);
	}

	@Test
	public void ownedProductsComeBackAtStart() throws Exception {
		store.setPaid("gem");
		store.setPaid("sword");
		start();
		assertTrue(manager.addPurchase("gem", 1, null));
		BillingStore.answerBuyScreen(controller.get());
		assertTrue(manager.addPurchase("sword", 1, null));
		BillingStore.answerBuyScreen(controller.get());
		// Each paid buy gives state 1.
		assertEquals(Arrays.asList("5 gem 1", "5 sword 1"), listener.events);

		// the gem was consumed when bought: only the sword is owned
		manager.stop();
		start();
		// Only the sword comes back after the restart, again with state 1.
		assertEquals(Arrays.asList("5 gem 1", "5 sword 1", "5 sword 1"), listener.events);
	}
}

/*
 * Checks BazaarPurchaseManager against BillingStore, which binds a test billing service, runs a
 * verify server and queues the manager's events as strings. setUp points the manager at that
 * server through a system property, and tearDown clears it. startAndBuy starts with the game id
 * and products, takes the details event, buys a paid SKU and answers the buy screen.
 */
package com.jalrorel.sdk.bazaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrorel.abilling.BazaarPurchaseManager;
import com.jalrorel.testing.BillingStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BazaarIAP's rules, through BazaarPurchaseManager as the billing front drives it. */
@RunWith(RobolectricTestRunner.class)
public class BazaarIAPTest {

	private BillingStore store;
	private final BazaarPurchaseManager manager = new BazaarPurchaseManager();

	@Before
	public void setUp() throws Exception {
		store = new BillingStore("ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
		System.setProperty("com.jalrorel.sdk.bazaar.verifyUrl", store.server.url());
	}

	@After
	public void tearDown() {
		System.clearProperty("com.jalrorel.sdk.bazaar.verifyUrl");
		manager.stop();
		store.close();
	}

	/** Starts as the billing front does, then buys a paid product: gives the details sent after the start. */
	private String startAndBuy(String sku) throws InterruptedException {
		assertTrue(manager.start(store.events, store.service.getPublicKey(), "GID--BEGIN42GID--END PRDCTS--BEGINgem=1;sword=0PRDCTS--END"));
		// Idling the main looper lets the details event be queued before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		String details = store.events.next();
		store.service.setPaid(sku);
		assertTrue(manager.addPurchase(sku, 1, null));
		store.answerBuyScreen();
		return details;
	}

	@Test
	public void aFailedOnlineCheckReportsStatus5() throws Exception {
		store.serverAccepts = false;
		// The details event comes with nothing after "details ".
		assertEquals("7 details ", startAndBuy("sword"));
		// A failed check reports state 5, and the SKU is still listed as owned.
		assertEquals("7 sword 5 owned [sword]", store.events.next());
	}
}

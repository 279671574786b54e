/*
 * Exercises four purchasers through s4eAndroidBilling against BillingStore, which holds a bound
 * in-app billing service and a local verification server. Each test assigns store, starts the
 * purchaser with its key and params, buys, and compares the events ShadowS4eAndroidBilling
 * recorded. tearDown stops the started type and closes store, so every test has to assign it
 * first. tearDown also clears the static note hook and the Bazaar verify-URL system property.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.jalrorel.sdk.amazon.AmazonIAPTest;
import com.jalrorel.testing.BillingStore;
import com.jalrorel.testing.RecordingPurchaseListener;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Samsung, Amazon, Google Play and Bazaar purchases through s4eAndroidBilling as the engine calls it, the native side stood in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.abilling.s4eAndroidBilling"}, shadows = {ShadowS4eAndroidBilling.class})
public class s4eAndroidBillingStoresTest {

	// System property that points the Bazaar purchaser at the test server; set in the Bazaar test
	// and cleared in tearDown.
	private static final String BAZAAR_VERIFY_URL = "com.jalrorel.sdk.bazaar.verifyUrl";

	private final s4eAndroidBilling billing = new s4eAndroidBilling();
	private BillingStore store;
	private int purchaser;

	@Before
	public void setUp() {
		ShadowS4eAndroidBilling.events.clear();
	}

	@After
	public void tearDown() {
		billing.s4eABillingStop(purchaser);
		ShadowS4eAndroidBilling.note = null;
		System.clearProperty(BAZAAR_VERIFY_URL);
		store.close();
	}

	/** The running game and its server, with Google Play's billing service installed (not used by Samsung and Amazon). */
	private void game() throws Exception {
		// Binds the store under Google Play's service action and package.
		store = new BillingStore("com.android.vending.billing.InAppBillingService.BIND", "com.android.vending");
	}

	private void start(int purchaser, String key, String params) {
		this.purchaser = purchaser;
		billing.s4eABillingSetAdditionalParams(purchaser, params);
		assertTrue(billing.s4eABillingStart(purchaser, key));
		// Unlike the other store test, no looper idle follows; the tests wait on events with await
		// instead.
		billing.s4eRequestSkuDetails(purchaser);
	}

	/** Each purchase event notes what the store's service owns then (version-3 stores). */
	private void noteOwned() {
		// The note reads the service's owned products when each event is recorded; owned [] after
		// the paid gem shows it is no longer owned when the game hears of it.
		ShadowS4eAndroidBilling.note = productId -> RecordingPurchaseListener.owned(store.service);
	}

	/** Buys through the store's buy screen (version-3 stores). */
	private void buy(String productId, String params) {
		assertTrue(billing.s4eABillingAddPayment(purchaser, productId, 1, params));
		store.answerBuyScreen();
	}

	@Test
	public void samsungPaysOrCancels() throws Exception {
		game();
		// Only sword is marked paid, so sword gives result 1 and shield result 2.
		SamsungIapHelper.setPaid("100000100009", "sword", "00");
		start(Const.ABILLING_TYPE_SAMSUNG, "100000100009", null);
		assertTrue(billing.s4eABillingAddPayment(purchaser, "sword", 1, null));
		assertTrue(billing.s4eABillingAddPayment(purchaser, "shield", 1, null));
		ShadowS4eAndroidBilling.await(2);
		assertEquals(Arrays.asList("2 sword 1 1 null", "2 shield 1 2 null"), ShadowS4eAndroidBilling.events);
	}

	@Test
	public void amazonGivesDetailsAndPaysOrFails() throws Exception {
		AmazonIAPTest.newProcess();
		game();
		// The game id, the test server's URL and the product list each sit between their BEGIN and
		// END markers.
		start(Const.ABILLING_TYPE_AMAZON, null, "GID--BEGIN7GID--END VRFYURL--BEGIN" + store.server.url() + "VRFYURL--END PRDCTS--BEGINcoinsPRDCTS--END");
		ShadowS4eAndroidBilling.await(1);
		assertTrue(billing.s4eABillingAddPayment(purchaser, "coins", 1, null));
		// coins is not paid yet, so this second event is the failure.
		ShadowS4eAndroidBilling.await(2);
		PurchasingService.setPaid("coins");
		assertTrue(billing.s4eABillingAddPayment(purchaser, "coins", 1, null));
		ShadowS4eAndroidBilling.await(3);
		// The first event is the detail list: fields joined by __FDLM2014__ and the entry closed
		// by __RECDLM2014__.
		assertEquals(Arrays.asList("3 details coins__FDLM2014__0.99__FDLM2014__Coins__FDLM2014__100 coins__FDLM2014____RECDLM2014__",
				"3 coins 1 2 null", "3 coins 1 1 null"), ShadowS4eAndroidBilling.events);
	}

	@Test
	public void googlePlayGivesDetailsAndPaysWithTheTagOrCancels() throws Exception {
		game();
		// Six details are set, and all six come back in the details event.
		store.service.setDetails("gem", "$0.99", "Gem", "Shiny", 990000, "USD");
		start(Const.ABILLING_TYPE_GOOGLEPLAY, store.service.getPublicKey(),
				"GID--BEGIN42GID--END VRFYURL--BEGIN" + store.server.url() + "VRFYURL--END PRDCTS--BEGINgem=1;sword=0PRDCTS--END");
		ShadowS4eAndroidBilling.await(1);
		noteOwned();
		buy("sword", "[[\"TAG\",\"shop\"]]");
		store.service.setPaid("gem");
		// The TAG pair in the params is passed through unchanged to the success event.
		buy("gem", "[[\"TAG\",\"level7\"]]");
		ShadowS4eAndroidBilling.await(3);
		// only the given details come back; the consumable is checked online and consumed before it is granted
		assertEquals(Arrays.asList("4 details gem__FDLM2014__$0.99__FDLM2014__Gem__FDLM2014__Shiny__FDLM2014__0.99__FDLM2014__USD__RECDLM2014__",
				"4 sword 1 2 null owned []", "4 gem 1 1 [[\"TAG\",\"level7\"]] owned []"), ShadowS4eAndroidBilling.events);
		// Only the paid gem is checked online, with exactly one query; it carries game id 42,
		// store id 4 (the same type number as in the events) and the TAG value level7.
		assertEquals(1, store.server.queries.size());
		assertTrue(store.server.queries.get(0).contains("&game_id=42&store_id=4&tag=level7&"));
	}

	@Test
	public void bazaarGivesDetailsAndPaysOrCancels() throws Exception {
		// Bazaar binds under its own action and package, and takes its verify URL from the system
		// property rather than from the params.
		store = new BillingStore("ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
		System.setProperty(BAZAAR_VERIFY_URL, store.server.url());
		store.service.setDetails("gem", "$0.99", "Gem", "Shiny", 990000, "USD");
		start(Const.ABILLING_TYPE_BAZAAR, store.service.getPublicKey(), "GID--BEGIN42GID--END PRDCTS--BEGINgem=1;sword=0PRDCTS--END");
		ShadowS4eAndroidBilling.await(1);
		noteOwned();
		buy("sword", null);
		store.service.setPaid("gem");
		buy("gem", null);
		ShadowS4eAndroidBilling.await(3);
		assertEquals(Arrays.asList("7 details gem__FDLM2014__$0.99__FDLM2014__Gem__FDLM2014__Shiny__RECDLM2014__",
				"7 sword 1 2 null owned []", "7 gem 1 1 null owned []"), ShadowS4eAndroidBilling.events);
		// The query carries store id 7 and no tag, since no params were given with the purchase.
		assertTrue(store.server.queries.get(0).contains("&game_id=42&store_id=7&"));
	}
}

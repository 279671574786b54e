/*
 * Runs Amazon purchases end to end through AmazonPurchaseManager, against a test PurchasingService
 * and a local GameServer that answers verification queries. Each test starts as a fresh process
 * with newProcess, sets up an HCApplication activity, and starts the manager with the game id, the
 * server's URL and the product list. The listener turns each store event into a string in events,
 * which await polls while running the main looper. Pausing and resuming the activity makes the
 * store send its updates again, and that is how refunds and repeated receipts are tested.
 */
package com.jalrorel.sdk.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.jalrorel.abilling.AmazonPurchaseManager;
import com.jalrorel.abilling.IPurchaseEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.testing.BillingStore;
import com.jalrorel.testing.GameServer;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Amazon purchases through AmazonPurchaseManager, as s4eAndroidBilling drives it. */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {

	/**
	 * start appends the verify URL and the products to this value; the server-query check expects
	 * game_id=7 from it.
	 */
	private static final String GAME = "GID--BEGIN7GID--END";

	private final List<String> events = new Vector<String>();
	/**
	 * Purchase events are recorded as store, SKU and purchase state; SKU details as store and
	 * results, which come as the first event after a start.
	 */
	private final IPurchaseEventListener listener = new IPurchaseEventListener() {
		public void handlePurchaseEvent(int store, String sku, int transactionState, int purchaseState, Object transaction, Hashtable<String, String> info) {
			events.add(store + " " + sku + " " + purchaseState);
		}

		public void handleSkuDetails(int store, String results) {
			events.add(store + " " + results);
		}
	};
	private final AmazonPurchaseManager manager = new AmazonPurchaseManager();
	private ActivityController<HCApplication> controller;
	private GameServer server;
	/**
	 * Chooses the server's answer: BillingStore.verified for the query, or "false" to fail the
	 * online check.
	 */
	private boolean serverPays = true;

	/** A new process's start (AmazonIAP can be inited once a process), the Appstore selling coins and a sword, unpaid. */
	public static void newProcess() throws Exception {
		// AmazonIAP keeps its instance in a static field; clearing it lets the next start init
		// again, as in a new process.
		Field inst = AmazonIAP.class.getDeclaredField("inst");
		inst.setAccessible(true);
		inst.set(null, null);
		// The fake service is reset and refilled with one consumable and one entitlement, neither
		// of them paid until setPaid.
		PurchasingService.reset();
		PurchasingService.addProduct(new Product("coins", ProductType.CONSUMABLE, "0.99", "Coins", "100 coins"));
		PurchasingService.addProduct(new Product("sword", ProductType.ENTITLED, "1.99", "Sword", "A sword"));
	}

	@Before
	public void setUp() throws Exception {
		newProcess();
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		server = new GameServer(query -> serverPays ? BillingStore.verified(query) : "false");
	}

	@After
	public void tearDown() {
		manager.stop();
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void startsAndBuysAConsumableGrantedOnce() {
		start(GAME);
		PurchasingService.setPaid("coins");
		assertTrue(manager.addPurchase("coins", 1, null));
		// Event 0 is the details sent by start, and event 1 is the purchase.
		await(() -> events.size() == 2);
		assertEquals("3 coins 1", events.get(1));
		// The verification query carries the game id and store id 6.
		assertTrue(server.queries.get(0).contains("&game_id=7&store_id=6&"));
		// the same receipt again (the updates at the next resume) only confirms its fulfilment
		controller.pause().resume();
		await(() -> PurchasingService.fulfilled.size() == 2);
		// Both fulfilments name the same receipt, and no second purchase event is added.
		assertEquals(PurchasingService.fulfilled.get(0), PurchasingService.fulfilled.get(1));
		assertEquals(2, events.size());
	}

	@Test
	public void cancelledReceiptRevokesTheEntitlementAndReportsARefund() {
		PurchasingService.setPaid("sword");
		start(GAME);
		assertTrue(manager.addPurchase("sword", 1, null));
		await(() -> events.size() == 2);
		assertEquals("3 sword 1", events.get(1));
		String receipt = PurchasingService.fulfilled.get(0);
		// The cancel takes effect through the updates that the next resume brings.
		PurchasingService.cancel(receipt);
		controller.pause().resume();
		await(() -> events.size() == 3);
		// The refund is reported as purchase state 4 for the same SKU.
		assertEquals("3 sword 4", events.get(2));
		EntitlementsDataSource entitlements = new EntitlementsDataSource(controller.get());
		entitlements.open();
		// The local entitlements database must hold a cancel date for the receipt; a value still
		// at -1 would mean the cancel was not stored.
		assertNotEquals(-1, entitlements.getEntitlementRecordByReceiptId(receipt).getCancelDate());
		entitlements.close();
	}

	@Test
	public void failedOnlineCheckReportsFailedVerify() {
		serverPays = false;
		PurchasingService.setPaid("coins");
		start(GAME);
		assertTrue(manager.addPurchase("coins", 1, null));
		await(() -> events.size() == 2);
		// A rejected online check gives state 5, and the receipt is never fulfilled.
		assertEquals("3 coins 5", events.get(1));
		assertTrue(PurchasingService.fulfilled.isEmpty());
	}

	@Test
	public void startWithoutGidFails() {
		// Without the GID markers start fails and leaves the manager stopped; a later start with
		// them still works.
		assertFalse(manager.start(listener, null, "PRDCTS--BEGINcoinsPRDCTS--END"));
		assertFalse(manager.isStarted());
		start(GAME);
	}

	private void start(String params) {
		// The parameters form one string: the game-id part, then the verify URL and the product
		// list, each wrapped in its BEGIN and END markers and separated by spaces.
		assertTrue(manager.start(listener, null, params + " VRFYURL--BEGIN" + server.url() + "VRFYURL--END PRDCTS--BEGINcoins,swordPRDCTS--END"));
		// start reports SKU details as its first event, so this waits for that event.
		await(() -> events.size() == 1);
	}

	/** Plays the main thread until done, for 5 s at most. */
	private void await(BooleanSupplier done) {
		// 500 rounds of 10 ms make the 5 s limit. Each round runs the main looper's queued tasks
		// and then lets other threads work. Running out of time does not fail by itself; the
		// assertions after the wait do.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

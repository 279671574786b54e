/*
 * Drives GooglePlayPurchaseManager against a BillingStore, which binds an in-app billing service
 * into a Robolectric game and runs a local server for the online purchase check. start() passes a
 * config string holding a game id, the check URL and the products (=1 marks a product consumed on
 * purchase, =0 one that stays owned). It then collects events up to the details event, since
 * restores arrive first. buy() tags the purchase, closes the buy screen with the service's answer
 * and returns the next event, which is null after five silent seconds. As asserted here, a
 * purchase reports state 1, a restore 3, a bad signature 2 and a rejected check 5.
 */
package com.jalrorel.sdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.jalrorel.abilling.GooglePlayPurchaseManager;
import com.jalrorel.testing.BillingStore;
import com.jalrorel.testing.GameServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GooglePlayIAP's rules, through GooglePlayPurchaseManager as the billing front drives it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {

	/**
	 * Rebuilt in setUp, so each test gets its own game, service and server.
	 */
	private BillingStore store;
	private final GooglePlayPurchaseManager manager = new GooglePlayPurchaseManager();

	@Before
	public void setUp() throws Exception {
		store = new BillingStore("com.android.vending.billing.InAppBillingService.BIND", "com.android.vending");
	}

	@After
	public void tearDown() {
		// The manager is stopped before the store's activity and server go away.
		manager.stop();
		store.close();
	}

	/** Starts, asking for the details at once: gives the events up to them (they come after the restore). */
	private List<String> start(String publicKey) throws InterruptedException {
		assertTrue(manager.start(store.events, publicKey, "GID--BEGIN42GID--END VRFYURL--BEGIN" + store.server.url() + "VRFYURL--END PRDCTS--BEGINgem=1;sword=0PRDCTS--END"));
		manager.requestProductsInfo();
		// Runs what was posted to the main thread, such as the service connection.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new Vector<String>();
		// Events ending with the details event are returned, so restores of owned products come
		// back ahead of it.
		do {
			started.add(store.events.next());
		} while(!started.get(started.size() - 1).startsWith("4 details"));
		return started;
	}

	private String buy(String sku, String tag) throws InterruptedException {
		// The TAG map is echoed in the event as {TAG=...}.
		assertTrue(manager.addPurchase(sku, 1, new Hashtable<String, String>(Collections.singletonMap("TAG", tag))));
		store.answerBuyScreen();
		return store.events.next();
	}

	@Test
	public void ownedNonConsumablesComeBackAsRestores() throws Exception {
		assertEquals(Arrays.asList("4 details "), start(store.service.getPublicKey()));
		store.service.setPaid("sword");
		// A sword is not consumed, so it is still owned after the buy.
		assertEquals("4 sword 1 {TAG=shop} owned [sword]", buy("sword", "shop"));
		manager.stop();
		// The restart restores the sword with state 3, keeping its tag.
		assertEquals(Arrays.asList("4 sword 3 {TAG=shop} owned [sword]", "4 details "), start(store.service.getPublicKey()));
	}

	@Test
	public void aBadSignatureFails() throws Exception {
		// The key belongs to a separate service instance, so the purchase's signature does not
		// verify against it.
		assertEquals(Arrays.asList("4 details "), start(new InAppBillingService(store.game.get()).getPublicKey())); // another app's key
		store.service.setPaid("sword");
		assertEquals("4 sword 2 owned [sword]", buy("sword", "shop"));
		// The signature check fails before any online check, so the server is never queried.
		assertTrue(store.server.queries.isEmpty());
	}

	@Test
	public void aFailedOnlineCheckReportsStatus5() throws Exception {
		// The server now answers "false" to every check.
		store.serverAccepts = false;
		assertEquals(Arrays.asList("4 details "), start(store.service.getPublicKey()));
		store.service.setPaid("sword");
		assertEquals("4 sword 5 owned [sword]", buy("sword", "shop"));
	}

	/** A buy still in its online check when a new start's restore grants the same purchase: granted once, not then failed. */
	@Test
	public void aBuyGrantedMeanwhileByTheRestoreIsNotReportedFailed() throws Exception {
		// Holds the slow server's answer until released, for ten seconds at most.
		CountDownLatch held = new CountDownLatch(1);
		GameServer slow = new GameServer(query -> {
			try {
				held.await(10, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
			}
			return BillingStore.verified(query);
		});
		try {
			assertTrue(manager.start(store.events, store.service.getPublicKey(), "GID--BEGIN42GID--END VRFYURL--BEGIN" + slow.url() + "VRFYURL--END PRDCTS--BEGINgem=1PRDCTS--END"));
			// the start's own restore, with nothing owned yet, is over once the details come
			manager.requestProductsInfo();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("4 details ", store.events.next());
			store.service.setPaid("gem");
			assertTrue(manager.addPurchase("gem", 1, new Hashtable<String, String>(Collections.singletonMap("TAG", "level7"))));
			store.answerBuyScreen();
			// Waits up to five seconds (500 × 10 ms) until the buy's check has reached the server.
			for(int i = 0; i < 500 && slow.queries.isEmpty(); i++) {
				Thread.sleep(10);
			}
			manager.stop();
			// The new start's restore grants the gem with state 1 and its tag; owned is empty
			// because the gem was consumed.
			assertEquals(Arrays.asList("4 gem 1 {TAG=level7} owned []", "4 details "), start(store.service.getPublicKey()));
			held.countDown();
			// Once the held check is released, no failure follows within five seconds.
			assertNull(store.events.next());
		} finally {
			// Releasing again in finally lets the server thread end even when an assertion failed.
			held.countDown();
			slow.stop();
		}
	}
}

package com.jalrorel.sdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.jalrorel.abilling.GooglePlayPurchaseManager;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.testing.BillingStore;
import com.jalrorel.testing.GameServer;
import com.jalrorel.testing.RecordingPurchaseListener;

import java.util.Arrays;
import java.util.Collections;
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

/** GooglePlayIAP's rules, through GooglePlayPurchaseManager as the billing front drives it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {

	private ActivityController<HCApplication> controller;
	private InAppBillingService store;
	private GameServer server;
	private boolean serverAccepts = true;
	private final GooglePlayPurchaseManager manager = new GooglePlayPurchaseManager();
	private RecordingPurchaseListener events;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		store = BillingStore.install(controller.get(), "com.android.vending.billing.InAppBillingService.BIND", "com.android.vending");
		events = new RecordingPurchaseListener(store);
		server = new GameServer(query -> serverAccepts ? BillingStore.verified(query) : "false");
	}

	@After
	public void tearDown() {
		manager.stop();
		controller.pause().stop().destroy();
		server.stop();
	}

	/** Starts, asking for the details at once: gives the events up to them (they come after the restore). */
	private List<String> start(String publicKey) throws InterruptedException {
		assertTrue(manager.start(events, publicKey, "GID--BEGIN42GID--END VRFYURL--BEGIN" + server.url() + "VRFYURL--END PRDCTS--BEGINgem=1;sword=0PRDCTS--END"));
		manager.requestProductsInfo();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new Vector<String>();
		do {
			started.add(events.next());
		} while(!started.get(started.size() - 1).startsWith("4 details"));
		return started;
	}

	private void buy(String sku, String tag) {
		assertTrue(manager.addPurchase(sku, 1, new Hashtable<String, String>(Collections.singletonMap("TAG", tag))));
		BillingStore.answerBuyScreen(controller.get());
	}

	@Test
	public void aConsumableIsCheckedOnlineAndConsumedBeforeItIsGranted() throws Exception {
		assertEquals(Arrays.asList("4 details "), start(store.getPublicKey()));
		store.setPaid("gem");
		buy("gem", "level7");
		assertEquals("4 gem 1 {TAG=level7} owned []", events.next());
		assertEquals(1, server.queries.size());
		assertTrue(server.queries.get(0).contains("&game_id=42&store_id=1&tag=level7&"));
	}

	@Test
	public void ownedNonConsumablesComeBackAsRestores() throws Exception {
		assertEquals(Arrays.asList("4 details "), start(store.getPublicKey()));
		store.setPaid("sword");
		buy("sword", "shop");
		assertEquals("4 sword 1 {TAG=shop} owned [sword]", events.next());
		manager.stop();
		assertEquals(Arrays.asList("4 sword 3 {TAG=shop} owned [sword]", "4 details "), start(store.getPublicKey()));
	}

	@Test
	public void aBadSignatureFails() throws Exception {
		assertEquals(Arrays.asList("4 details "), start(new InAppBillingService(controller.get()).getPublicKey())); // another app's key
		store.setPaid("sword");
		buy("sword", "shop");
		assertEquals("4 sword 2 owned [sword]", events.next());
		assertTrue(server.queries.isEmpty());
	}

	@Test
	public void aFailedOnlineCheckReportsStatus5() throws Exception {
		serverAccepts = false;
		assertEquals(Arrays.asList("4 details "), start(store.getPublicKey()));
		store.setPaid("sword");
		buy("sword", "shop");
		assertEquals("4 sword 5 owned [sword]", events.next());
	}

	@Test
	public void anUnpaidBuyIsCancelledAndOnlyGivenDetailsComeBack() throws Exception {
		store.setDetails("sword", "$1.99", "Sword", "Sharp", 1990000, "USD");
		assertEquals(Arrays.asList("4 details sword__FDLM2014__$1.99__FDLM2014__Sword__FDLM2014__Sharp__FDLM2014__1.99__FDLM2014__USD__RECDLM2014__"),
				start(store.getPublicKey()));
		buy("gem", "shop");
		assertEquals("4 gem 2 owned []", events.next());
		assertTrue(server.queries.isEmpty());
	}
}

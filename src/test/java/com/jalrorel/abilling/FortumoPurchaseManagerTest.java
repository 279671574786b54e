package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.fortumo.FortumoA;

import java.util.Arrays;
import java.util.Hashtable;

import mp.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FortumoPurchaseManagerTest {

	private ActivityController<HCApplication> app;
	private final FortumoPurchaseManager manager = new FortumoPurchaseManager();
	private final RecordingPurchaseListener listener = new RecordingPurchaseListener();

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(HCApplication.class).setup();
		assertTrue(manager.start(listener, null, "PRDCTS--BEGINgold=0.99=1;sword=1.99=0PRDCTS--END"));
	}

	@After
	public void tearDown() {
		manager.stop();
		PaymentActivity.setBilled("sword", false);
		app.pause().stop().destroy();
	}

	@Test
	public void startGivesProductDetailsAndUnknownProductIsRefused() {
		assertEquals(Arrays.asList("8 gold__FDLM2014__0.99__FDLM2014____FDLM2014____RECDLM2014__"
				+ "sword__FDLM2014__1.99__FDLM2014____FDLM2014____RECDLM2014__"), listener.skuDetails);
		assertFalse(manager.addPurchase("shield", 1, null));
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}

	@Test
	public void paymentOutcomeReachesThePurchaseEventAndClosesFortumoA() {
		// unpaid: the payment fails
		ActivityController<FortumoA> payment = buy("gold");
		assertTrue(payment.get().isFinishing());
		assertEquals(Arrays.asList("8 gold " + Const.ABILLING_PURCHASE_STATE_FAILED), listener.events);
		payment.destroy();

		// a product the test sets as billed is bought, and the status broadcast's details come with it
		PaymentActivity.setBilled("sword", true);
		payment = buy("sword");
		assertTrue(payment.get().isFinishing());
		assertEquals("8 sword " + Const.ABILLING_PURCHASE_STATE_PURCHASED, listener.events.get(1));
		Hashtable<String, String> params = listener.params.get(1);
		assertEquals("sword", params.get("product_name"));
		assertEquals("sword", params.get("service_id"));
		payment.destroy();
	}

	/** Buys through the manager, then runs the FortumoA it starts as Android would. */
	private ActivityController<FortumoA> buy(String sku) {
		Hashtable<String, String> extra = new Hashtable<String, String>();
		extra.put("TITLE", "A " + sku);
		assertTrue(manager.addPurchase(sku, 1, extra));
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(FortumoA.class.getName(), intent.getComponent().getClassName());
		ActivityController<FortumoA> payment = Robolectric.buildActivity(FortumoA.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return payment;
	}
}

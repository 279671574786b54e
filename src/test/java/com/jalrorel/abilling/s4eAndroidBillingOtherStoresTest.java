/*
 * Covers four more purchasers, each started the engine's way: additional params, start, a detail
 * request, then idling the looper. A test buys through s4eABillingAddPayment, plays the store's
 * part through that store's test double, and compares the strings held in
 * ShadowS4eAndroidBilling's static events list. JUnit builds a new instance for every test, so the
 * game activity and billing object are fresh each time. purchaser remembers the started type for
 * tearDown, which also resets the static note hook and Fortumo's billed flag for gold so they
 * cannot carry into the next test.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.fortumo.FortumoA;
import com.jalrorel.sdk.nokia.NokiaIAPTest;
import com.jalrorel.testing.BillingStore;
import com.nokia.payment.iap.aidl.NokiaIAPService;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.util.Arrays;
import java.util.List;

import mp.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Nokia, OpenIAB, Fortumo and SFR Jeux purchases through s4eAndroidBilling as the engine calls it, with the native side stood in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.abilling.s4eAndroidBilling"}, shadows = {ShadowS4eAndroidBilling.class})
public class s4eAndroidBillingOtherStoresTest {

	// the game's additional params for a purchase
	private static final String TAG = "[[\"TAG\",\"x\"]]";

	private final ActivityController<HCApplication> game = Robolectric.buildActivity(HCApplication.class).setup();
	private final s4eAndroidBilling billing = new s4eAndroidBilling();
	// The shadow's own static list rather than a copy, so clearing it in setUp empties the list
	// the shadow appends to.
	private final List<String> events = ShadowS4eAndroidBilling.events;
	private int purchaser;

	@Before
	public void setUp() {
		events.clear();
	}

	@After
	public void tearDown() {
		billing.s4eABillingStop(purchaser);
		ShadowS4eAndroidBilling.note = null;
		PaymentActivity.setBilled("gold", false);
		game.pause().stop().destroy();
	}

	/** Starts the purchaser as the engine does, and asks for its product details. */
	private void start(int purchaser, String key, String params) {
		// Kept so tearDown stops the type this test started.
		this.purchaser = purchaser;
		// Params go in before start, and details are asked for right after it; idling then runs
		// any detail work posted to the main looper.
		billing.s4eABillingSetAdditionalParams(purchaser, params);
		assertTrue(billing.s4eABillingStart(purchaser, key));
		billing.s4eRequestSkuDetails(purchaser);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void buy(String productId) {
		assertTrue(billing.s4eABillingAddPayment(purchaser, productId, 1, TAG));
	}

	@Test
	public void nokiaPurchase() {
		NokiaIAPService store = NokiaIAPTest.installStore(game.get());
		start(Const.ABILLING_TYPE_NOKIA, null, "gem=1;sword=0");
		// unpaid: the player's cancel is no event
		buy("gem");
		BillingStore.answerBuyScreen(game.get());
		// Only after the store marks gem paid does a purchase produce an event: type 5, quantity
		// 1, result 1, null params.
		store.setPaid("gem");
		buy("gem");
		BillingStore.answerBuyScreen(game.get());
		assertEquals(Arrays.asList("5 gem 1 1 null"), events);
	}

	@Test
	public void openIabPurchaseAndDetails() {
		OpenIabHelper.setSkuDetails(new SkuDetails("gems", "$1", "Gems", "A bag of gems"));
		// The store id and the product list each sit between their BEGIN and END markers.
		start(Const.ABILLING_TYPE_OPENIAB, "KEY", "STOREID--BEGINcom.yandex.storeSTOREID--ENDPRDCTS--BEGINgems=1;sword=0PRDCTS--END");
		ShadowActivity screen = shadowOf(game.get());
		// Adds to each purchase event whether the store still owns the product at that moment,
		// read through OpenIabHelper.
		ShadowS4eAndroidBilling.note = productId -> "owned " + OpenIabHelper.isOwned(productId);
		buy("sword");
		// "Processing..." shows while the store's screen is up
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// sword was never marked paid, so even a RESULT_OK from the store screen ends in result 2.
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		OpenIabHelper.setPaid("gems");
		buy("gems");
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The processing dialog has been dismissed once both purchases are answered.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// only the given details come back; the consumable is consumed before it is granted
		assertEquals(Arrays.asList("6 details gems__FDLM2014__$1__FDLM2014__Gems__FDLM2014__A bag of gems__RECDLM2014__",
				"6 sword 1 2 null owned false", "6 gems 1 1 " + TAG + " owned false"), events);
	}

	@Test
	public void fortumoPurchaseAndDetails() {
		// The PRDCTS list gives gold with the value 0.99, which comes back as the price in the
		// details event.
		start(Const.ABILLING_TYPE_FORTUMO, null, "PRDCTS--BEGINgold=0.99=1PRDCTS--END");
		buy("gold");
		payWithFortumo();
		// A static flag, hence the reset in tearDown.
		PaymentActivity.setBilled("gold", true);
		buy("gold");
		payWithFortumo();
		// the status broadcast's details come with each
		String status = "[[\"billing_status\",\"%d\"],[\"service_id\",\"gold\"],[\"product_name\",\"gold\"]]";
		// The unpaid buy brings billing_status 3 and result 2, the billed one billing_status 2 and
		// result 1.
		assertEquals(Arrays.asList("8 details gold__FDLM2014__0.99__FDLM2014____FDLM2014____RECDLM2014__",
				"8 gold 1 2 " + String.format(status, 3), "8 gold 1 1 " + String.format(status, 2)), events);
	}

	/** Runs the FortumoA the purchase started, as Android would. */
	private void payWithFortumo() {
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(FortumoA.class.getName(), intent.getComponent().getClassName());
		// FortumoA is built from the exact intent the purchase started, so it sees the same extras
		// as on a device.
		ActivityController<FortumoA> payment = Robolectric.buildActivity(FortumoA.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// the outcome closes it
		assertTrue(payment.get().isFinishing());
		payment.destroy();
	}

	@Test
	public void sfrJeuxPurchaseAndDetails() throws InterruptedException {
		PXInapp.putProduct(new PXInappProduct(7, "1 EUR", "Seven gems"));
		start(Const.ABILLING_TYPE_SFR, "key", "PRDCTS--BEGIN7=1PRDCTS--END");
		// Waits for the details event, the first of the three expected.
		ShadowS4eAndroidBilling.await(1);
		// unpaid: the player is told so, then the game
		buy("7");
		// The notice is not up right after the buy call, so this polls up to 100 times, sleeping
		// 10 ms and idling the looper, until an alert dialog exists.
		for(int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Dismissing the notice is what sends the unpaid 2 event on to the game.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PXInapp.setPaid(7, true);
		buy("7");
		ShadowS4eAndroidBilling.await(3);
		assertEquals(Arrays.asList("9 details 7__FDLM2014__1 EUR__FDLM2014____FDLM2014__Seven gems__RECDLM2014__",
				"9 7 1 2 null", "9 7 1 1 null"), events);
	}
}

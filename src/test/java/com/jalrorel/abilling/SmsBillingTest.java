/*
 * Drives the SMS purchaser of s4eAndroidBilling under Robolectric, with the native callbacks
 * replaced by ShadowS4eAndroidBilling, whose static events list collects one string per reported
 * purchase. Each test starts billing against a freshly set-up HCApplication and a deep-proxy SMS
 * binder service. The buy helper answers the confirmation dialog and idles the main looper. After
 * a confirmation it checks the outgoing SMS and replays its sent PendingIntent as an ordered
 * broadcast carrying the chosen result code.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.os.Looper;

import com.android.internal.telephony.ISms;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.testing.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.abilling.s4eAndroidBilling"}, shadows = {ShadowS4eAndroidBilling.class})
public class SmsBillingTest {

	// Newline-separated key=value settings; buy asserts the SMS goes to the sms-number value with
	// sms-text as its only part, and the events carry this whole string as the product id.
	private static final String PRODUCT = "sms-number=7132\nsms-text=GAME 1\ngui-title=Buy\ngui-message=Send an SMS?\ngui-yesno=Yes;No\ngui-error=Not sent";

	private ActivityController<HCApplication> controller;
	private s4eAndroidBilling billing;

	@Before
	public void setUp() {
		// events is static and outlives each test instance, so it is emptied first.
		ShadowS4eAndroidBilling.events.clear();
		// the device's SMS service
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
		controller = Robolectric.buildActivity(HCApplication.class).setup();
		billing = new s4eAndroidBilling();
		// Start has to succeed before any payment is added; tearDown stops the same purchaser type
		// before destroying the activity.
		assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_SMS, null));
	}

	@After
	public void tearDown() {
		billing.s4eABillingStop(Const.ABILLING_TYPE_SMS);
		controller.destroy();
	}

	/** Buys the product: answers the confirmation dialog, then plays the network's "sent" result. */
	private AlertDialog buy(String product, int button, int sentResult) {
		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, product, 1, null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// The click only posts work to the main looper; idling runs it, so the sent message can be
		// read right after.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button sends an SMS, so after a refusal nothing is checked or replayed
		// and sentResult goes unused.
		if(button == AlertDialog.BUTTON_POSITIVE) {
			ShadowSmsManager.TextMultipartParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
			assertEquals("7132", sms.getDestinationAddress());
			assertEquals(Arrays.asList("GAME 1"), sms.getParts());
			// The saved Intent of the first sent PendingIntent is broadcast with sentResult as its
			// result code, standing in for the network's report on the send.
			controller.get().sendOrderedBroadcast(shadowOf(sms.getSentIntents().get(0)).getSavedIntent(), null, null, null, sentResult, null, null);
		}
		return dialog;
	}

	@Test
	public void smsPurchaseIsConfirmedRefusedOrFails() {
		buy(PRODUCT, AlertDialog.BUTTON_POSITIVE, Activity.RESULT_OK);
		buy(PRODUCT, AlertDialog.BUTTON_NEGATIVE, 0);
		buy(PRODUCT, AlertDialog.BUTTON_POSITIVE, 1);
		// The count given to await matches the three events then expected: the sent SMS has 1 in
		// its fourth field, while the refusal and the send reported with code 1 both have 2.
		ShadowS4eAndroidBilling.await(3);
		String id = PRODUCT;
		assertEquals(Arrays.asList("1 " + id + " 1 1 null", "1 " + id + " 1 2 null", "1 " + id + " 1 2 null"), ShadowS4eAndroidBilling.events);
	}

	@Test
	public void smsPurchaseIsConfirmedOnline() throws Exception {
		// Every query to this server is answered with 123456.
		GameServer server = new GameServer(query -> "123456");
		try {
			// The online keys are appended to the product, with the crc value added per purchase:
			// 123456 matches the server's answer and is confirmed, 654321 does not match.
			String online = PRODUCT + "\nsms-confirm-online-id=5\nsms-confirm-online-url=" + server.url() + "\nsms-confirm-online-crc=";
			buy(online + "123456", AlertDialog.BUTTON_POSITIVE, Activity.RESULT_OK);
			ShadowS4eAndroidBilling.await(1);
			assertEquals("1 " + online + "123456 1 1 null", ShadowS4eAndroidBilling.events.get(0));
			// a wrong answer, three times: the player gives up at the try-again dialog
			AlertDialog purchase = buy(online + "654321", AlertDialog.BUTTON_POSITIVE, Activity.RESULT_OK);
			// Advances the looper one simulated second at a time, for at most ten seconds of wall
			// time, while the purchase dialog or a ProgressDialog is still the latest dialog, so
			// the online tries run until another dialog replaces them.
			long end = System.currentTimeMillis() + 10000;
			while((ShadowAlertDialog.getLatestAlertDialog() == purchase || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
					&& System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			// Four queries, one for the first purchase and three for the mismatching crc, and
			// still only the first event, since the second purchase waits on the player.
			assertEquals(4, server.queries.size());
			assertEquals(1, ShadowS4eAndroidBilling.events.size());
			// The negative button of that dialog ends the retries, which is what yields the second
			// event with 2.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowS4eAndroidBilling.await(2);
			assertEquals("1 " + online + "654321 1 2 null", ShadowS4eAndroidBilling.events.get(1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void anSmsSentAsynchronouslyIsReportedSentThenHeardByTheListener() {
		final List<String> heard = new ArrayList<String>();
		// sendMessage returns true once the SMS is handed over; the listener receives success and
		// the metadata m only after the sent broadcast arrives and the looper is idled.
		assertTrue(SmsHandler.sendMessage(controller.get(), "7132", "GAME 1", (success, metadata) -> heard.add(success + " " + metadata), "m"));
		PendingIntent sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		controller.get().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("true m"), heard);
	}

	@Test
	public void anUnknownPurchaserIsRefused() {
		// The unknown type is refused at every entry point, and even the started SMS purchaser
		// reports no SKU details.
		assertFalse(billing.s4eABillingStart(Const.ABILLING_TYPE_UNKNOWN, null));
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_UNKNOWN, PRODUCT, 1, null));
		assertFalse(billing.s4eABillingSkuDetailsAvailable(Const.ABILLING_TYPE_UNKNOWN));
		assertFalse(billing.s4eABillingSkuDetailsAvailable(Const.ABILLING_TYPE_SMS));
	}
}

/*
 * Drives s4eFacebookAppEvents inside a running HCApplication and checks the Bundles collected in
 * the static AppEventsLogger.events list. Activation, a custom event and a purchase each leave one
 * Bundle, while flush leaves none.
 */
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.jalrorel.sdk.android.HCApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class s4eFacebookAppEventsTest {

	@Test
	public void eventsAndPurchasesAreKept() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		// The list is static, so it is cleared before this test's events.
		AppEventsLogger.events.clear();
		s4eFacebookAppEvents appEvents = new s4eFacebookAppEvents();
		appEvents.s4eFacebookAppEventsSetDefaultAppId("1234");
		appEvents.s4eFacebookAppEventsActivateApp();
		// The parameter string alternates key and value: level=5, mode=hard.
		appEvents.s4eFacebookAppEventsLogEventWithParams("level_up", "level|5|mode|hard");
		appEvents.s4eFacebookAppEventsLogPurchase("1.99", "EUR", "gems", 3);
		appEvents.s4eFacebookAppEventsFlush();
		controller.pause().stop().destroy();

		assertEquals(3, AppEventsLogger.events.size());
		assertEquals("fb_mobile_activate_app 1234", describe(AppEventsLogger.events.get(0), "_eventName", "_appId"));
		assertEquals("level_up 5 hard", describe(AppEventsLogger.events.get(1), "_eventName", "level", "mode"));
		Bundle purchase = AppEventsLogger.events.get(2);
		assertEquals(1.99, purchase.getDouble("_valueToSum"), 0);
		// fb_num_items is read with getString, so the quantity 3 is held as text.
		assertEquals("fb_mobile_purchase EUR gems 3", describe(purchase, "_eventName", "fb_currency", "fb_content_id", "fb_num_items"));
	}

	/**
	 * Joins each key's getString value with single spaces; a missing key gives "null".
	 */
	private static String describe(Bundle event, String... keys) {
		StringBuilder s = new StringBuilder();
		for (String key : keys) {
			s.append(s.length() > 0 ? " " : "").append(event.getString(key));
		}
		return s.toString();
	}
}

/*
 * Checks SamsungPurchaseManager against the fake SamsungIapHelper, whose setPaid puts an item of a
 * given type in a group's inbox, or takes it out when the type is null. Events read "2 id state".
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SamsungPurchaseManagerTest {

	private final RecordingPurchaseListener listener = new RecordingPurchaseListener();
	private final SamsungPurchaseManager manager = new SamsungPurchaseManager();

	@Test
	public void withoutTheKeyThereIsNoStart() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		// without the key (the item group id) there is no start
		assertFalse(manager.start(listener, "", null));
		// No purchase is accepted after a failed start.
		assertFalse(manager.addPurchase("sword", 1, null));
		controller.pause().stop().destroy();
	}

	@Test
	public void anOwnedNonConsumableIsReportedOnceAndRefundedWhenGone() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		SamsungIapHelper.setPaid("100000100002", "castle", "01");
		// Type 00 is not a non-consumable, so potion never shows up in the events.
		SamsungIapHelper.setPaid("100000100002", "potion", "00");
		assertTrue(manager.start(listener, "100000100002", null));
		// Runs the inbox callback posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		manager.stop();
		// The second start finds castle already kept, so no new event is added.
		assertTrue(manager.start(listener, "100000100002", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("2 castle 1"), listener.events);

		// Taking castle out makes the next start report it with state 4.
		SamsungIapHelper.setPaid("100000100002", "castle", null);
		manager.stop();
		assertTrue(manager.start(listener, "100000100002", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("2 castle 1", "2 castle 4"), listener.events);
		controller.pause().stop().destroy();
	}
}

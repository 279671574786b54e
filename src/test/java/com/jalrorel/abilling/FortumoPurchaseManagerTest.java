/*
 * Checks FortumoPurchaseManager with two products, gold and sword. Each test starts the activity
 * and the manager first and stops both after.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalrorel.sdk.android.HCApplication;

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
	/**
	 * A fresh manager per test, since JUnit makes a new instance for each test.
	 */
	private final FortumoPurchaseManager manager = new FortumoPurchaseManager();
	private final RecordingPurchaseListener listener = new RecordingPurchaseListener();

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(HCApplication.class).setup();
		// start accepts a null key; products are name=price=flag entries between the PRDCTS
		// markers, separated by ';'.
		assertTrue(manager.start(listener, null, "PRDCTS--BEGINgold=0.99=1;sword=1.99=0PRDCTS--END"));
	}

	@After
	public void tearDown() {
		manager.stop();
		app.pause().stop().destroy();
	}

	@Test
	public void unknownProductIsRefused() {
		assertFalse(manager.addPurchase("shield", 1, null));
		// A refused product launches no activity.
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}
}

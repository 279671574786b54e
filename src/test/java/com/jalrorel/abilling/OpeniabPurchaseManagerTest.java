/*
 * Checks that OpeniabPurchaseManager.start returns false when given a key and a one-product list
 * but no store id.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertFalse;

import com.jalrorel.sdk.android.HCApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpeniabPurchaseManagerTest {

	/**
	 * Set up when JUnit creates the test instance, before the test method runs.
	 */
	private final ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
	private final OpeniabPurchaseManager manager = new OpeniabPurchaseManager();

	@After
	public void tearDown() {
		// The manager is stopped even though start failed.
		manager.stop();
		controller.pause().stop().destroy();
	}

	@Test
	public void startNeedsTheStoreId() {
		assertFalse(manager.start(new RecordingPurchaseListener(), "KEY", "PRDCTS--BEGINgems=1PRDCTS--END"));
	}
}

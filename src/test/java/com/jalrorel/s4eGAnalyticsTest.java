/*
 * Drives s4eGAnalytics through one session against a test GoogleAnalyticsTracker whose hits list
 * records each hit as the account followed by "event" or "page" and the details. An activity is
 * set up first. Dispatch answers false before start, true once there are queued hits, false when
 * nothing is pending, and tracking after stop leaves nothing to dispatch.
 */
package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class s4eGAnalyticsTest {

	@Test
	public void sessionTracksAndDispatches() {
		ActivityController<HCApplication> app = Robolectric.buildActivity(HCApplication.class).setup();
		s4eGAnalytics analytics = new s4eGAnalytics();
		// Before start there is nothing to send.
		assertFalse(analytics.s4eGAnalyticsDispatch());

		analytics.s4eGAnalyticsStart("UA-1", 20);
		analytics.s4eGAnalyticsTrackEvent("level", "won", "3", 120);
		analytics.s4eGAnalyticsTrackPageView("/shop");
		assertEquals(Arrays.asList("UA-1 event level/won/3/120", "UA-1 page /shop"), GoogleAnalyticsTracker.getInstance().hits);
		assertTrue(analytics.s4eGAnalyticsDispatch());
		// The first dispatch emptied the queue, so a second one finds nothing.
		assertFalse(analytics.s4eGAnalyticsDispatch());

		analytics.s4eGAnalyticsStop();
		analytics.s4eGAnalyticsTrackPageView("/after");
		assertFalse(analytics.s4eGAnalyticsDispatch());
		app.pause().stop().destroy();
	}
}

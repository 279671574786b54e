/*
 * Checks how the install-referrer broadcast is declared and handled. It covers which receivers the
 * package lists for each action, that CommonReceiver keeps the referrer and passes it on to
 * AnalyticsReceiver, and that ReferrerCatcher passes it on too. Both receivers must ignore any
 * other action.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.jalrorel.sdk.ReferrerCatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	@Test
	public void installReferrerIsKeptAndHandedOn() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		HCApplication app = controller.get();
		// Both receivers are registered for the referrer; the list is sorted by name, so this
		// order is alphabetical.
		assertEquals(Arrays.asList(ReferrerCatcher.class.getName(), CommonReceiver.class.getName()), receivers(app, INSTALL_REFERRER));
		// Fortumo's status broadcast reaches FortumoR through CommonReceiver alone
		assertEquals(Arrays.asList(CommonReceiver.class.getName()), receivers(app, "mp.info.PAYMENT_STATUS_CHANGED"));

		app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=a"));
		// sendBroadcast only queues the delivery; running the main looper delivers it.
		shadowOf(Looper.getMainLooper()).idle();
		// A new CommonReceiver still returns the referrer, so the value is kept beyond the
		// instance that received it.
		assertEquals("utm_source=a", new CommonReceiver().getReferrer());
		assertEquals("utm_source=a", AnalyticsReceiver.referrer);

		// ReferrerCatcher overwrites AnalyticsReceiver's referrer but not CommonReceiver's kept
		// one, as the later check for "utm_source=a" shows.
		new ReferrerCatcher().onReceive(app, new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=b"));
		assertEquals("utm_source=b", AnalyticsReceiver.referrer);

		// another action is ignored
		Intent other = new Intent("com.example.OTHER").putExtra("referrer", "utm_source=c");
		new ReferrerCatcher().onReceive(app, other);
		new CommonReceiver().onReceive(app, other);
		assertEquals("utm_source=b", AnalyticsReceiver.referrer);
		assertEquals("utm_source=a", new CommonReceiver().getReferrer());
		controller.pause().stop().destroy();
	}

	/**
	 * Names the package's receivers that match the action, sorted so that the checks do not depend
	 * on resolution order.
	 */
	private static List<String> receivers(HCApplication app, String action) {
		List<String> names = new ArrayList<String>();
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)) {
			names.add(info.activityInfo.name);
		}
		Collections.sort(names);
		return names;
	}
}

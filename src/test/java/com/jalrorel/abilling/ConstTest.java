/*
 * Checks that Const.loadStringManager reads the strings.bin asset into a table split at ':',
 * giving two entries, while the activity is alive.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConstTest {

	@Test
	public void loadStringManagerReadsAStringTableAsset() {
		// Only create() runs before the load.
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).create();
		Hashtable<String, String> strings = Const.loadStringManager("strings.bin", ':');
		assertEquals(2, strings.size());
		assertEquals("Hi there", strings.get("HELLO"));
		assertEquals("So long", strings.get("BYE"));
		// A missing asset gives an empty table, not an exception.
		assertTrue(Const.loadStringManager("missing.bin", ':').isEmpty());
		controller.destroy();
	}
}

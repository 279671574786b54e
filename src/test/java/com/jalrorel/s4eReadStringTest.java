/*
 * Opens the s4eReadString text prompt and plays the user's answer through the AlertDialog it
 * shows. The native result method is replaced by the Natives shadow, which appends to RunningApp's
 * shared natives list, so the test can see what reaches the native side. The class's package is
 * instrumented so that the shadow applies.
 */
package com.jalrorel;

import static com.jalrorel.testing.RunningApp.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.jalrorel.testing.RunningApp;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.s4eReadString"}, shadows = {s4eReadStringTest.Natives.class})
public class s4eReadStringTest {

	/** The native side: records each result. */
	@Implements(s4eReadString.class)
	public static class Natives {
		/**
		 * Stands in for the native method; the list it fills is checked at the end of the test.
		 */
		@Implementation
		protected void s4eReadStringHandleFinished(String result) {
			natives.add(result);
		}
	}

	@Rule
	public final RunningApp app = new RunningApp();

	@Test
	public void typedTextComesBackAndOnlyOnePromptOpens() {
		s4eReadString prompt = new s4eReadString();
		// A null title is rejected with ERR_PARAM and opens nothing, as the next call's ERR_NONE
		// shows.
		assertEquals(s4eReadString.ERR_PARAM, prompt.s4eReadStringUtf8Async(null, "", 0));
		assertEquals(s4eReadString.ERR_NONE, prompt.s4eReadStringUtf8Async("Your name?", "bob", 0));
		assertTrue(prompt.s4eReadStringIsOpened());
		// Only one prompt may be open at a time; a second call while one is shown gets
		// ERR_ALREADY.
		assertEquals(s4eReadString.ERR_ALREADY, prompt.s4eReadStringUtf8Async("Again?", "", 0));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the edit field, filled in with the default text.
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("bob", field.getText().toString());
		field.setText("alice");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending tasks lets the click's effects finish before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.s4eReadStringIsOpened());
		assertEquals(Arrays.asList("alice"), natives);
	}
}

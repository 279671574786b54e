/*
 * Tests s4eNativeGUI's dialogs under Robolectric, with the native callbacks shadowed by Natives,
 * which append strings to RunningApp's natives list. The RunningApp rule provides the running
 * activity. shown() idles the main looper because the show calls post their work, then returns the
 * latest alert dialog. view() finds widgets by resource id name in the app package. Most tests
 * show a dialog, press its rows or buttons, remove it, then check that it is closed and that the
 * callbacks came in press order.
 */
package com.jalrorel.nativegui;

import static com.jalrorel.testing.RunningApp.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrorel.testing.RunningApp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.nativegui"}, shadows = {s4eNativeGUITest.Natives.class})
public class s4eNativeGUITest {

	/** The native side: records each callback. */
	@Implements(s4eNativeGUI.class)
	public static class Natives {
		@Implementation
		protected static void s4eNativeGUISelectBoxPressedItem(int index) {
			natives.add("select " + index);
		}

		@Implementation
		protected static void s4eNativeGUIMessageBoxPressedItem(int index) {
			natives.add("message " + index);
		}

		@Implementation
		protected static void s4eNativeGUIInputBoxPressedItem(String[] input, int index) {
			natives.add("input " + Arrays.toString(input) + " " + index);
		}

		@Implementation
		protected static void s4eNativeGUIPairPromocodePressedItem(String op) {
			natives.add(op);
		}
	}

	@Rule
	public final RunningApp app = new RunningApp();
	private s4eNativeGUI gui;

	@Before
	public void setUp() {
		gui = new s4eNativeGUI();
	}

	private AlertDialog shown() {
		// The show calls post to the main looper, so the dialog exists only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private View view(AlertDialog dialog, String name) {
		// Resolves the id name at run time, since the layouts are looked up by name.
		return dialog.findViewById(app.get().getResources().getIdentifier(name, "id", app.get().getPackageName()));
	}

	// Horizontal position within the window, used to check that buttons do not overlap.
	private int x(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[0];
	}

	private String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void selectBoxSendsTheTappedRow() {
		gui.s4eSelectBoxShow(new String[] {"Easy", "Hard"}, 2, 0);
		AlertDialog dialog = shown();
		ListView list = (ListView) view(dialog, "ListContent");
		assertEquals("Hard", text(list.getChildAt(1)));
		// Tapping row 1 sends its index, not its text.
		shadowOf(list).performItemClick(1);
		gui.s4eSelectBoxRemove();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("select 1"), natives);
	}

	@Test
	public void popUpBoxShowsAToast() {
		gui.s4ePopUpBoxShow("Saved", Toast.LENGTH_LONG);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressIndicatorShowsAndGoes() {
		gui.s4eProgressIndicatorShow();
		AlertDialog dialog = shown();
		gui.s4eProgressIndicatorRemove();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void messageBoxSendsThePressedButton() {
		gui.s4eMessageBoxInit("Saving", "Please wait", true);
		// The number given to each button becomes both its view id (looked up below) and the value
		// sent back when it is pressed.
		gui.s4eMessageBoxAddPositiveButton("OK", 5);
		gui.s4eMessageBoxAddNegativeButton("Cancel", 6);
		gui.s4eMessageBoxAddNeutralButton("Background", 8);
		gui.s4eMessageBoxAddStackedButton("Later", 7);
		gui.s4eMessageBoxSetProgress(40);
		gui.s4eMessageBoxShow();
		AlertDialog dialog = shown();
		assertEquals("Saving", text(view(dialog, "MessageDialogTitle")));
		assertEquals("Please wait", text(view(dialog, "MessageDialogMessage")));
		assertEquals(40, ((ProgressBar) view(dialog, "MessageDialogProgress")).getProgress());
		// on the default 320dp phone: neutral at the left, then negative and positive at the right, none over another
		View neutral = dialog.findViewById(8), negative = dialog.findViewById(6), positive = dialog.findViewById(5);
		assertTrue(x(neutral) + neutral.getWidth() <= x(negative) && x(negative) + negative.getWidth() <= x(positive));
		// The stacked button 7 and then positive 5 are pressed; both reach the native side, in
		// that order.
		dialog.findViewById(7).performClick();
		dialog.findViewById(5).performClick();
		gui.s4eMessageBoxRemove();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("message 7", "message 5"), natives);
	}

	@Test
	public void inputBoxSendsTheTypedValuesAndTheButton() {
		gui.s4eInputBoxInit("Sign in", "Your account");
		gui.s4eInputBoxAddField("Name", 0);
		// Field type 1 makes the second field a password field; fields are named
		// InputDialogEditText_ from 1 upward.
		gui.s4eInputBoxAddField("Password", 1);
		gui.s4eInputBoxAddNegativeButton("Cancel", 2);
		gui.s4eInputBoxAddStackedButton("Go", 3);
		gui.s4eInputBoxShow();
		AlertDialog dialog = shown();
		EditText password = (EditText) view(dialog, "InputDialogEditText_2");
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		((EditText) view(dialog, "InputDialogEditText_1")).setText("bob");
		password.setText("secret");
		dialog.findViewById(3).performClick();
		dialog.findViewById(2).performClick();
		gui.s4eInputBoxRemove();
		assertFalse(dialog.isShowing());
		// Each press sends every typed value together with the pressed button's number.
		assertEquals(Arrays.asList("input [bob, secret] 3", "input [bob, secret] 2"), natives);
	}

	@Test
	public void dialogsRemovedFromTheEngineThreadBeforeTheUiShowsThemStayClosed() throws Exception {
		// Every show and remove runs on another thread, so each remove is issued before the main
		// looper has shown anything.
		Thread engine = new Thread(() -> {
			gui.s4eProgressIndicatorShow();
			gui.s4eProgressIndicatorRemove();
			gui.s4eMessageBoxInit("Saving", "Please wait", false);
			gui.s4eMessageBoxShow();
			gui.s4eMessageBoxRemove();
			gui.s4eInputBoxInit("Sign in", "Your account");
			gui.s4eInputBoxShow();
			gui.s4eInputBoxRemove();
		});
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper runs, all three dialogs are shown, yet none is left showing.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void pairPromocodeSendsEachButtonsCode() {
		gui.s4ePairPromocodeShow("Pair", "Or enter a friend's code", "AB12", "Copy", "Enter code", "Cancel");
		AlertDialog dialog = shown();
		assertEquals("AB12", text(view(dialog, "PairPromocodeTextField")));
		// Buttons are found by the PairPromocodeButton prefix plus a suffix; the last three
		// presses send 1, 2 and 0 for Facebook, Twitter and Vk instead of a name.
		for(String button : new String[] {"Copy", "Enter", "Cancel", "Mail", "Facebook", "Twitter", "Vk"}) {
			view(dialog, "PairPromocodeButton" + button).performClick();
		}
		gui.s4ePairPromocodeRemove();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("bCopy", "bECode", "bCancel", "bMail", "1", "2", "0"), natives);
	}
}

/*
 * Checks HCApplication as the host activity. It reads its config at start, forwards each lifecycle
 * call to RecordingListener, keeps localized strings apart, and passes the trial component's act
 * commands to the native side through ApplicationDemo's command queue. ShadowApplicationDemo
 * stands in for the native side: it records each call in calls along with lastCallId, so act() can
 * answer a command as the engine would.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.jalrorel.game.ApplicationDemo;
import com.jalrorel.game.ShadowApplicationDemo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HCApplicationTest {

	@Before
	public void setUp() {
		// The shadow's call list is static, so each test starts with it empty.
		ShadowApplicationDemo.calls.clear();
	}

	@Test
	public void startReadsTheConfigAndForwardsEveryCall() {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).create().start().resume();
		HCApplication app = controller.get();
		// HIDENAV: 1 hides the system UI
		assertEquals(5894, app.getWindow().getDecorView().getSystemUiVisibility());
		// DMVER2 brings in DemoListener, whose onResume turns to the trial component (not loaded here)
		assertFalse(ShadowLog.getLogsForTag("toDClass()").isEmpty());
		// Forwarded with its request and result codes.
		app.onActivityResult(7, 1, null);
		// the game's activity handles a rotation itself: the same instance hears of it
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		assertSame(app, controller.configurationChange(landscape).get());
		app.onWindowFocusChanged(true);
		controller.pause().stop().destroy();
		// Order matters here: start comes between onCreate and onStart, stop comes after
		// onDestroy, and a single onConfigurationChanged with no second onCreate shows that the
		// activity was not re-created.
		assertEquals(Arrays.asList("onCreate", "start", "onStart", "onResume", "onActivityResult 7 1",
				"onConfigurationChanged", "onWindowFocusChanged true", "onPause", "onStop", "onDestroy", "stop"),
				RecordingListener.last.events);
	}

	@Test
	public void registerAndPasswordRecoveryKeepTheirOwnTexts() {
		Strings.setProperty(Strings.TXT_REGISTER, "Register");
		Strings.setProperty(Strings.TXT_PASSWORD_RECOVERY, "Forgot your password?");
		// Setting one key must not change the other.
		assertEquals("Register", Strings.getProperty(Strings.TXT_REGISTER));
		assertEquals("Forgot your password?", Strings.getProperty(Strings.TXT_PASSWORD_RECOVERY));
	}

	@Test
	public void demoCommandsAreAnsweredByTheNativeSide() throws Exception {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).create().start().resume();
		HCApplication app = controller.get();

		// ACT_DEMO_UNLOCK becomes native call 1 with null params, and the result 1 comes back as
		// TRUE.
		assertEquals(Boolean.TRUE, act(app, ApplicationDemo.ACT_DEMO_UNLOCK, new Hashtable(), "1 null", 1));

		final List<Integer> pressed = new Vector<Integer>();
		Hashtable params = new Hashtable();
		params.put("title", "Trial");
		params.put("text", "Buy?");
		params.put("buttons", new String[] {"Yes", "No"});
		params.put("button_callbacks", new Runnable[] {() -> pressed.add(0), () -> pressed.add(1)});
		// The params are flattened into key=value pairs ended by ";", with the buttons joined by
		// commas. The result 42 becomes the dialog's id, and act returns a Runnable that closes
		// it.
		Runnable close = (Runnable) act(app, ApplicationDemo.ACT_SHOW_MESSAGE_BOX, params, "3 title=Trial;text=Buy?;buttons=Yes,No", 42);
		// The native side's dialog.result names the dialog and the button; button 1 runs the
		// second callback.
		assertTrue(ApplicationDemo.processCommandFromNative("dialog.result", "id=42, buttonId=1"));
		assertEquals(Arrays.asList(1), pressed);
		// Closing queues CLOSE_WND_COMMAND for id 42, which is sent when the queue is processed.
		close.run();
		ApplicationDemo.processCommands();
		assertEquals(Arrays.asList(ApplicationDemo.CLOSE_WND_COMMAND + " id=42"), ShadowApplicationDemo.calls);

		// a dialog the native side does not open gives nothing to close
		ShadowApplicationDemo.calls.clear();
		params.remove("buttons");
		// With the buttons removed the string stops after the text pair, and the result 0 makes
		// act return null.
		assertNull(act(app, ApplicationDemo.ACT_SHOW_PROGRESS_DIALOG, params, "2 title=Trial;text=Buy?;", 0));
		controller.pause().stop().destroy();
	}

	/** Calls act() as the trial component does, on its own thread, and plays the engine's loop until the command is answered with the result. */
	private Object act(final HCApplication app, final int id, final Hashtable params, String nativeCall, int result) throws Exception {
		// act blocks until it is answered, so it runs on its own thread while this one plays the
		// engine loop.
		FutureTask<Object> task = new FutureTask<Object>(() -> app.act(id, params));
		new Thread(task).start();
		long end = System.currentTimeMillis() + 5000;
		// processCommands sends queued commands to the native shadow; the loop stops once one
		// arrives or after 5 s.
		while(ShadowApplicationDemo.calls.isEmpty() && System.currentTimeMillis() < end) {
			ApplicationDemo.processCommands();
			Thread.sleep(5);
		}
		assertEquals(nativeCall, ShadowApplicationDemo.calls.remove(0));
		// Answering with the call's id releases act, and its return value is then read within 5 s.
		ApplicationDemo.executeCommandFinishedWithResult(ShadowApplicationDemo.lastCallId, result);
		return task.get(5, TimeUnit.SECONDS);
	}
}

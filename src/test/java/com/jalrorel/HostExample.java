package com.jalrorel;

import com.jalrorel.game.ApplicationDemo;
import com.jalrorel.game.ShadowApplicationDemo;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches HCApplication under Robolectric as Android would, then plays the
 * Marmalade engine's part, creating extension classes as its loader does and printing what
 * they answer and each native callback they make. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).setup();
		final HCApplication app = controller.get();
		System.out.println("started " + app.getClass().getName());

		s4eDeviceInfo deviceInfo = new s4eDeviceInfo();
		System.out.println("s4eDeviceGetPackageName: " + deviceInfo.s4eDeviceGetPackageName());
		System.out.println("s4eDeviceGetRealWidth: " + deviceInfo.s4eDeviceGetRealWidth());
		System.out.println("s4eDeviceGetNetworkConnectionInfo: " + deviceInfo.s4eDeviceGetNetworkConnectionInfo());

		// the trial component asks to unlock; the engine's loop runs the command and answers it
		FutureTask<Object> unlock = new FutureTask<Object>(() -> app.act(ApplicationDemo.ACT_DEMO_UNLOCK, new Hashtable()));
		new Thread(unlock).start();
		while(ShadowApplicationDemo.calls.isEmpty()) {
			ApplicationDemo.processCommands();
			Thread.sleep(5);
		}
		System.out.println("native ApplicationDemo.executeCommand: " + ShadowApplicationDemo.calls);
		ApplicationDemo.executeCommandFinishedWithResult(ShadowApplicationDemo.lastCallId, 1);
		System.out.println("act(ACT_DEMO_UNLOCK) answered " + unlock.get());

		controller.pause().stop().destroy();
		System.out.println("stopped");
	}
}

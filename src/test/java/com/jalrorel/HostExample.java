/*
 * Drives the app's Java side end to end under Robolectric, with this thread standing in for the
 * engine. After the activity is set up and device info is printed, an unlock request runs on its
 * own thread while this one pumps the demo command loop and answers the native call it sees. Then
 * an SMS purchaser is created by reflection and a payment is confirmed on its dialog. The send is
 * reported back as successful, and the native purchase event is awaited before everything stops.
 */
package com.jalrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.jalrorel.abilling.ShadowS4eAndroidBilling;
import com.jalrorel.game.ApplicationDemo;
import com.jalrorel.game.ShadowApplicationDemo;
import com.jalrorel.sdk.android.HCApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches HCApplication under Robolectric as Android would, then plays the
 * Marmalade engine's part, creating extension classes as its loader does and printing what
 * they answer and each native callback they make. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalrorel.abilling.s4eAndroidBilling"}, shadows = {ShadowS4eAndroidBilling.class})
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
		// act blocks until its command is answered, so it cannot run on the thread that pumps the
		// commands.
		new Thread(unlock).start();
		// Polls every 5 ms, with no time limit, until the shadow records the native executeCommand
		// call.
		while(ShadowApplicationDemo.calls.isEmpty()) {
			ApplicationDemo.processCommands();
			Thread.sleep(5);
		}
		System.out.println("native ApplicationDemo.executeCommand: " + ShadowApplicationDemo.calls);
		// Answering the recorded call id with 1 lets act return, and unlock.get waits for that.
		ApplicationDemo.executeCommandFinishedWithResult(ShadowApplicationDemo.lastCallId, 1);
		System.out.println("act(ACT_DEMO_UNLOCK) answered " + unlock.get());

		// billing: start the SMS purchaser and buy one product; the player says yes and the network sends it
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
		// The private constructor is opened by reflection; the class sits in an instrumented
		// package, so its native methods land in ShadowS4eAndroidBilling.
		Class<?> billingClass = Class.forName("com.jalrorel.abilling.s4eAndroidBilling");
		Constructor<?> create = billingClass.getDeclaredConstructor();
		create.setAccessible(true);
		Object billing = create.newInstance();
		Method start = billingClass.getMethod("s4eABillingStart", int.class, String.class);
		Method addPayment = billingClass.getMethod("s4eABillingAddPayment", int.class, String.class, int.class, String.class);
		System.out.println("s4eABillingStart(SMS): " + start.invoke(billing, 1, null));
		// One key=value per line: the SMS number and text, then the dialog's title, message,
		// button labels and error text.
		String product = "sms-number=7132\nsms-text=GAME 1\ngui-title=Buy\ngui-message=Send an SMS?\ngui-yesno=Yes;No\ngui-error=Not sent";
		System.out.println("s4eABillingAddPayment: " + addPayment.invoke(billing, 1, product, 1, "[[\"TAG\",\"shop\"]]"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, which sends the SMS.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		System.out.println("SMS sent to " + sms.getDestinationAddress());
		// Replays the saved sent intent with RESULT_OK, as the network would on delivery.
		app.sendOrderedBroadcast(shadowOf(sms.getSentIntents().get(0)).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		ShadowS4eAndroidBilling.await(1);
		System.out.println("native s4eABillingHandlePurchaseEvent: " + ShadowS4eAndroidBilling.events);
		billingClass.getMethod("s4eABillingStop", int.class).invoke(billing, 1);

		controller.pause().stop().destroy();
		System.out.println("stopped");
	}
}

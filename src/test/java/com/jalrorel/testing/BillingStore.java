package com.jalrorel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;
import com.jalrorel.sdk.android.HCApplication;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** The running game with an in-app billing store (version 3) installed as the device has it, and the game's server on 127.0.0.1. */
public class BillingStore {

	/**
	 * Built and set up when the field is initialised, before the constructor body runs, so the
	 * constructor can take its application from it.
	 */
	public final ActivityController<HCApplication> game = Robolectric.buildActivity(HCApplication.class).setup();
	public final InAppBillingService service;
	public final RecordingPurchaseListener events;
	public final GameServer server;
	/** Whether the game's server accepts the purchase checks. */
	public volatile boolean serverAccepts = true;

	/** Installs the store's billing service for its bind intent, as the device would. */
	public BillingStore(String bindAction, String storePackage) throws Exception {
		Application application = game.get().getApplication();
		service = new InAppBillingService(application);
		// Installed before the game binds; a bind intent with this action and package then gets
		// this service.
		install(application, bindAction, storePackage, service);
		events = new RecordingPurchaseListener(service);
		// The flag is read on each request: verified(query) while serverAccepts is true, "false"
		// otherwise.
		server = new GameServer(query -> serverAccepts ? verified(query) : "false");
	}

	public void close() {
		game.pause().stop().destroy();
		server.stop();
	}

	/** Installs a store's service for its bind intent, as the device would. */
	public static void install(Application application, String bindAction, String storePackage, IBinder service) {
		// The component name is made from the store's package and the service's own class name.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(bindAction).setPackage(storePackage),
				new ComponentName(storePackage, service.getClass().getName()), service);
	}

	/** The store's buy screen closes with the answer the service gave it. */
	public void answerBuyScreen() {
		answerBuyScreen(game.get());
	}

	/** The buy screen last started by the game closes with the answer its store's service gave it. */
	public static void answerBuyScreen(Activity game) {
		ShadowActivity screen = shadowOf(game);
		ShadowActivity.IntentSenderRequest request = screen.getLastIntentSenderRequest();
		// Assumes the game's last request used a RoboIntentSender; the answer is the intent saved
		// in its PendingIntent.
		Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		// RESPONSE_CODE 0 closes the screen with RESULT_OK; any other code, or none (read as -1),
		// with RESULT_CANCELED.
		int resultCode = answer.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		screen.callOnActivityResult(request.requestCode, resultCode, answer);
	}

	/** The answer to a purchase check the server accepts: md5(data time game_id store_id "true"). */
	public static String verified(String query) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// Every parameter needs an "=". One without it, a null query or a bad encoding ends in
			// IllegalStateException. The limit of 2 keeps any later "=" in the value, and a
			// repeated key keeps its last value.
			for(String param : query.split("&")) {
				String[] pair = param.split("=", 2);
				params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
			}
			// A missing parameter enters the text as "null".
			String text = params.get("data") + params.get("time") + params.get("game_id") + params.get("store_id") + "true";
			// BigInteger drops leading zeros, so "%032x" pads back to 32 hex digits: a digest
			// starting 0x0a gives "0a...", not "a...".
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

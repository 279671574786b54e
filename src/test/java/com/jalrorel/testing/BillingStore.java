package com.jalrorel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** The device's side of an in-app billing store (version 3), and the game server's answer to its purchase checks. */
public class BillingStore {

	/** Installs the store's billing service for its bind intent, as the device would. */
	public static InAppBillingService install(Activity activity, String bindAction, String storePackage) throws Exception {
		InAppBillingService service = new InAppBillingService(activity.getApplication());
		Intent bind = new Intent(bindAction).setPackage(storePackage);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(storePackage, InAppBillingService.class.getName()), service);
		return service;
	}

	/** The store's buy screen closes with the answer the service gave it. */
	public static void answerBuyScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		int resultCode = answer.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
	}

	/** The game server's answer to a purchase check it accepts: md5(data time game_id store_id "true"). */
	public static String verified(String query) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			for(String param : query.split("&")) {
				String[] pair = param.split("=", 2);
				params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
			}
			String text = params.get("data") + params.get("time") + params.get("game_id") + params.get("store_id") + "true";
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Handles two broadcast actions. An install-referrer broadcast stores the intent's referrer extra
 * in private shared preferences, then passes the intent to the analytics receiver. A
 * payment-status broadcast is passed to the Fortumo receiver. getReferrer later reads the stored
 * value back through the game's activity, using the same preference file and key that saveReferrer
 * writes.
 */
package com.jalrorel.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.jalrorel.hcsdk.Game;
import com.jalrorel.sdk.fortumo.FortumoR;

public class CommonReceiver extends BroadcastReceiver {

	/**
	 * Serves as both the shared preferences file name and the key inside it, so saveReferrer and
	 * getReferrer must keep using this one constant.
	 */
	private final static String REFERRER_PARAM = new String(new byte[]{ '_', 'h', 'c', 'A', 'n', 'a', 'l', 'y', 't', 'i', 'c', 's', 'I', 'n', 's', 't', 'a', 'l', 'l', 'R', 'e', 'f', '_' });

	private static String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static String ACTION_FORTUMO_PAYMENT_STATUS_CHANGED = "mp.info.PAYMENT_STATUS_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			Log.i("HCSDK", "CommonReceiver oR(" + context + ", " + intent + ") a=" + action);
			// check HC Analytics
			if(ACTION_INSTALL_REFERRER.equals(action)) {
				// Saving runs before forwarding, so the referrer is stored even if the analytics
				// receiver throws.
				saveReferrer(context, intent);
				try {
					new AnalyticsReceiver().onReceive(context, intent);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			// check Fortumo
			} else if(ACTION_FORTUMO_PAYMENT_STATUS_CHANGED.equals(action)) {
				try {
					new FortumoR().onReceive(context, intent);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A missing referrer extra writes nothing and leaves any earlier value in place; commit writes
	 * synchronously and its result is ignored.
	 */
	private final void saveReferrer(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra("referrer");
			Log.i("HCSDK", "CommonReceiver saveReferrer='" + referrer + "'");
			if(referrer != null) {
				SharedPreferences sp = context.getSharedPreferences(REFERRER_PARAM, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(REFERRER_PARAM, referrer);
				editor.commit();
			}
		} catch (Exception ex) {
			Log.e("HCSDK", "CommonReceiver saveReferrer error: " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when nothing was saved or when the lookup throws.
	 */
	public String getReferrer() {
		String referrer = null;
		try {
			SharedPreferences sp = Game.getActivity().getSharedPreferences(REFERRER_PARAM, Context.MODE_PRIVATE);
			referrer = sp.getString(REFERRER_PARAM, null);
			System.out.println("CommonReceiver getReferrer='" + referrer + "'");
		} catch (Exception ex) {
			System.out.println("CommonReceiver getReferrer error: " + ex);
			ex.printStackTrace();
		}
		return referrer;
	}
}

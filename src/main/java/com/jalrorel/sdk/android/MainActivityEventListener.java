/*
 * Sets up the main activity when it is created. It forces AsyncTask initialization on older
 * platforms and reads an app config whose properties choose a demo APK, an extra listener class
 * and whether to hide the system UI. It then creates and registers optional listeners: each is
 * instantiated by reflection, given onCreate with the saved state and added through
 * HCApplication.addListener, and a failure in one is logged while the next is still tried.
 * onResume and regained window focus reapply the system UI flags.
 */
package com.jalrorel.sdk.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

class MainActivityEventListener extends AbstractActivityEventListener {

	/**
	 * Encoded name of the config file, turned into a String by Strings.utfBytes2String before
	 * Strings.readFile loads it.
	 */
	private final static byte[] MIDLET_APP_CONFIG = {0, 6, 47, 100, 110, 97, 99, 104};

	private String demoApkName = null;
	private boolean hideSystemUI = true;
	
	private final void initAppConfig(Bundle savedInstanceState) {
		try {
			Strings.reset();
			// UTF read mode is off only while the config is read, and it is switched back on at
			// the end even when reading fails.
			Strings.setUTFReadMode(false);
			Strings.readFile(Strings.utfBytes2String(MIDLET_APP_CONFIG, true), null, null, null);
		} catch(Exception e) {
			System.out.println("no " + MIDLET_APP_CONFIG);
		}
		try {
			demoApkName = Strings.getProperty("DMVER2");
			try {
				String autoAel = Strings.getProperty("AUTOAEL");
				if(autoAel != null && autoAel.length() > 0) {
					Class cl = Class.forName(autoAel);
					if(cl != null) {
						// The AUTOAEL class needs an accessible no-argument constructor and must
						// implement IActivityEventListener; otherwise the Throwable catch logs the
						// problem and startup goes on.
						IActivityEventListener obj = (IActivityEventListener)cl.newInstance();
						obj.onCreate(savedInstanceState);
						HCApplication.addListener(obj);
					}
				}
			} catch(Throwable t) {
				System.out.println("MainActivityEventListener: AUTOAEL error");
				t.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hideSystemUI = Strings.getProperty("HIDENAV", true);
		Strings.setUTFReadMode(true);
	}
	
	private final void fixAsyncTask() {
		// Executing an empty task forces AsyncTask class initialization on the thread running
		// onCreate, before other code uses it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			new AsyncTask<Void, Void, Void>() {
				protected void onPreExecute() {}
	
				@Override
				protected Void doInBackground(Void... params) { return null; }
	
				protected void onPostExecute(Void v) {}
			}.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private final void checkSystemUIState() {
		if(hideSystemUI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				// Applies a fixed visibility flag set to the decor view; any error is logged and
				// the flags stay unchanged.
				HCApplication.getInstance().getWindow().getDecorView().setSystemUiVisibility(5894);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("[HCSDK] Activity - onCreate(" + savedInstanceState + ")");
		// fix AsyncTask
		fixAsyncTask();
		// read app config for embedded ext modules
		initAppConfig(savedInstanceState);
		// check UI state
		checkSystemUIState();
		// check if we should load ApplicationDemo
		if(demoApkName != null && demoApkName.length() > 0) {
			DemoListener demoListener = new DemoListener(demoApkName);
			// The demo listener gets null rather than the saved state.
			demoListener.onCreate(null);
			HCApplication.addListener(demoListener);
		}
		// check s3eGooglePlayServices
		try {
			// A missing class throws ClassNotFoundException, so each of these blocks only logs
			// when its module is absent.
			Class cl = Class.forName("com.ideaworks3d.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity");
			if(cl != null) {
				IActivityEventListener obj = (IActivityEventListener)cl.newInstance();
				obj.onCreate(savedInstanceState);
				HCApplication.addListener(obj);
			}
		} catch(Throwable e) {
			System.out.println("MainActivityEventListener: s3eGooglePlayServices error");
			e.printStackTrace();
		}
		// check s3eFacebook
		try {
			Class cl = Class.forName("com.jalrorel.facebook.s3eFacebookActivity");
			if(cl != null) {
				IActivityEventListener obj = (IActivityEventListener)cl.newInstance();
				obj.onCreate(savedInstanceState);
				HCApplication.addListener(obj);
			}
		} catch(Throwable e) {
			System.out.println("MainActivityEventListener: s3eFacebook error");
			e.printStackTrace();
		}
		// check s4eFyber
		try {
			Class cl = Class.forName("com.jalrorel.sdk.s4efyber.FyberActivity");
			if(cl != null) {
				IActivityEventListener obj = (IActivityEventListener)cl.newInstance();
				obj.onCreate(savedInstanceState);
				HCApplication.addListener(obj);
			}
		} catch(Throwable e) {
			System.out.println("MainActivityEventListener: s4eFyber error");
			e.printStackTrace();
		}
		// AppsFlyer
		try {
			Class cl = Class.forName("com.jalrorel.sdk.s4eappsflyer.AppsFlyerActivity");
			if(cl != null) {
				IActivityEventListener obj = (IActivityEventListener)cl.newInstance();
				obj.onCreate(savedInstanceState);
				HCApplication.addListener(obj);
			}
		} catch(Throwable e) {
			System.out.println("MainActivityEventListener: s4eAppsFlyer init class error");
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		System.out.println("[HCSDK] Activity - onDestroy()");
	}
	
	@Override
	public void onResume() {
		System.out.println("[HCSDK] Activity - onResume()");
		// check UI state
		checkSystemUIState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		System.out.println("[HCSDK] Activity - onWindowFocusChanged(" + hasFocus + ")");
		// check UI state
		if(hasFocus) checkSystemUIState();
	}
}

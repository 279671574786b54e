/*
 * Forwards activity lifecycle calls, plus start, stop and act, to an ApplicationDemo created for
 * the given APK name. onCreate must run first, because appDemo stays null until then and the
 * forwarding methods dereference it.
 */
package com.jalrorel.sdk.android;

import android.content.res.Configuration;
import android.os.Bundle;

import com.jalrorel.game.ApplicationDemo;

import java.util.Hashtable;

class DemoListener extends AbstractActivityEventListener {
	
	private final String demoApkName;
	private ApplicationDemo appDemo;

	public DemoListener(String apkName) {
		demoApkName = apkName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appDemo = new ApplicationDemo(HCApplication.getInstance(), demoApkName);
		appDemo.init();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		appDemo.toDemoClass("onResume");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void start() {
		appDemo.start();
	}

	@Override
	public void stop() {
		appDemo.stop();
	}

	@Override
	public Object act(int p1, Hashtable p2) {
		return appDemo.act(p1, p2);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		appDemo.onStart();
	}
	
	/**
	 * The demo stops before the superclass, the reverse of onStart, where the superclass goes
	 * first.
	 */
	@Override
	public void onStop() {
		appDemo.onStop();
		super.onStop();
	}
}

/*
 * Implements every IActivityEventListener callback as doing nothing and act as returning null, so
 * a subclass overrides only the events it needs; a null from act lets HCApplication ask the next
 * listener.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Hashtable;

public abstract class AbstractActivityEventListener implements IActivityEventListener {

	public void onCreate(Bundle savedInstanceState) {}

	public void onStart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {}

	public void onConfigurationChanged(Configuration newConfig) {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void onWindowFocusChanged(boolean hasFocus) {}

	public void start() {}

	public void stop() {}

	public Object act(int id, Hashtable params) {
		return null;
	}
}

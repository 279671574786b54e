/*
 * Lets the HCApplication tests see which lifecycle calls the activity forwards and in what order.
 * Each override appends one short entry to events, and the constructor publishes the newest
 * instance in last, so a test can reach the instance the activity made.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.Vector;

/** The AUTOAEL listener named in the tests' dnach: records the calls it gets. */
public class RecordingListener extends AbstractActivityEventListener {

	/**
	 * Set by each new instance, so it holds only the most recent one; it is static, so it carries
	 * over between tests.
	 */
	public static RecordingListener last;

	public final List<String> events = new Vector<String>();

	public RecordingListener() {
		last = this;
	}

	public void onCreate(Bundle savedInstanceState) { events.add("onCreate"); }

	public void onStart() { events.add("onStart"); }

	public void onResume() { events.add("onResume"); }

	public void onPause() { events.add("onPause"); }

	public void onStop() { events.add("onStop"); }

	public void onDestroy() { events.add("onDestroy"); }

	public void onConfigurationChanged(Configuration newConfig) { events.add("onConfigurationChanged"); }

	/**
	 * The codes are kept so a test can check that they are passed on unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("onActivityResult " + requestCode + " " + resultCode); }

	public void onWindowFocusChanged(boolean hasFocus) { events.add("onWindowFocusChanged " + hasFocus); }

	public void start() { events.add("start"); }

	public void stop() { events.add("stop"); }
}

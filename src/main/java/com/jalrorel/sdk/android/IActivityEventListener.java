/*
 * Callbacks that HCApplication forwards from its activity lifecycle, plus start and stop, which it
 * calls at create and destroy, and act for numbered requests that carry a params table.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Hashtable;

public interface IActivityEventListener {

	void onCreate(Bundle savedInstanceState);

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onConfigurationChanged(Configuration newConfig);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onWindowFocusChanged(boolean hasFocus);

	void start();

	void stop();

	Object act(int id, Hashtable params);
}

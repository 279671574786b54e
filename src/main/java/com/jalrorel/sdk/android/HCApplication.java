/*
 * Hosts the app's LoaderActivity and passes each lifecycle event to a static, shared list of
 * listeners. onCreate records the running instance, adds a MainActivityEventListener and calls
 * start on every listener. Create-side events reach the listeners after the superclass handles
 * them; pause, stop and destroy reach them before it. onDestroy stops each listener and empties
 * the list. act asks the listeners in order and returns the first non-null answer.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.Hashtable;
import java.util.Vector;

public class HCApplication extends LoaderActivity {

	/**
	 * Set in onCreate and not cleared by any code here, so it can outlast a destroyed activity.
	 */
	private static HCApplication instance;

	/**
	 * Static, so listeners registered before onCreate are kept and also get start; the contains
	 * check keeps each listener in the list once.
	 */
	private static final Vector<IActivityEventListener> listeners = new Vector<IActivityEventListener>();

	public static HCApplication getInstance() {
		return instance;
	}

	public static void addListener(IActivityEventListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(IActivityEventListener listener) {
		listeners.remove(listener);
	}

	// a copy, since listeners add and remove themselves while they are called
	private static IActivityEventListener[] getListeners() {
		return listeners.toArray(new IActivityEventListener[0]);
	}

	public Object act(int id, Hashtable params) {
		for(IActivityEventListener listener : getListeners()) {
			Object result = listener.act(id, params);
			if(result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		MainActivityEventListener mainListener = new MainActivityEventListener();
		// Only this listener is given onCreate; listeners registered elsewhere get just start.
		mainListener.onCreate(savedInstanceState);
		addListener(mainListener);
		for(IActivityEventListener listener : getListeners()) {
			listener.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for(IActivityEventListener listener : getListeners()) {
			listener.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for(IActivityEventListener listener : getListeners()) {
			listener.onResume();
		}
	}

	@Override
	protected void onPause() {
		for(IActivityEventListener listener : getListeners()) {
			listener.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		for(IActivityEventListener listener : getListeners()) {
			listener.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		for(IActivityEventListener listener : getListeners()) {
			listener.onDestroy();
			listener.stop();
		}
		// Once the list is cleared, a later onCreate starts only the listeners added after this
		// point.
		listeners.clear();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for(IActivityEventListener listener : getListeners()) {
			listener.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for(IActivityEventListener listener : getListeners()) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		for(IActivityEventListener listener : getListeners()) {
			listener.onWindowFocusChanged(hasFocus);
		}
	}
}

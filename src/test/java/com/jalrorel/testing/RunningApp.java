package com.jalrorel.testing;

import com.jalrorel.sdk.android.HCApplication;

import java.util.List;
import java.util.Vector;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** HCApplication started for each test and stopped after it (listeners are static), and what its native side heard. */
public class RunningApp extends ExternalResource {

	public static final List<String> natives = new Vector<String>();
	private ActivityController<HCApplication> controller;

	@Override
	protected void before() {
		// natives is static and shared by all tests, so it is emptied before each one.
		natives.clear();
		// As a @Rule, this runs ahead of the test class's @Before methods.
		controller = Robolectric.buildActivity(HCApplication.class).setup();
	}

	@Override
	protected void after() {
		controller.pause().stop().destroy();
	}

	public HCApplication get() {
		return controller.get();
	}
}

/*
 * Replaces ApplicationDemo's native methods with static recorders. executeCommand logs its id and
 * params and returns the next id, and the three set methods each log their own name.
 */
package com.jalrorel.game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Vector;

/** The native side of ApplicationDemo: records each call and answers with the next call id. */
@Implements(ApplicationDemo.class)
public class ShadowApplicationDemo {

	public static final List<String> calls = new Vector<String>();
	/**
	 * Pre-incremented, so the first call returns 11; it is never reset here, so later calls keep
	 * counting from where earlier ones stopped.
	 */
	public static int lastCallId = 10;

	@Implementation
	protected static int executeCommand(int cId, String cParams) {
		calls.add(cId + " " + cParams);
		return ++lastCallId;
	}

	@Implementation
	protected static void setDemo() {
		calls.add("setDemo");
	}

	@Implementation
	protected static void setNotDemo() {
		calls.add("setNotDemo");
	}

	@Implementation
	protected static void setFinish() {
		calls.add("setFinish");
	}
}

/*
 * Static access to the running HCApplication, null until its onCreate.
 */
package com.jalrorel.hcsdk;

import com.jalrorel.sdk.android.HCApplication;

public class Game {

	public static HCApplication getActivity() {
		return HCApplication.getInstance();
	}
}

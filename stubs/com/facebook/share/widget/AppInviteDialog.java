// Stand-in for the Facebook SDK 4.x's AppInviteDialog: the code only creates it.
package com.facebook.share.widget;

import android.app.Activity;

public class AppInviteDialog {

	public AppInviteDialog(Activity activity) {
	}
}

// Stand-in for the Facebook SDK 4.x's FacebookActivity, which login and the dialogs start for a result.
// Facebook cannot be reached from here: it signs nobody in and shows nothing, it finishes cancelled.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

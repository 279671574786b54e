// Stand-in for the Facebook SDK 4.x's CallbackManager: hands activity results on to login and the dialogs.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}

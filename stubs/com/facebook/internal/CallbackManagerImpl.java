// Stand-in for the Facebook SDK 4.x's CallbackManager implementation: login and the dialogs start
// FacebookActivity for a result, and it hands that result to the callback registered for its request code.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

	/** Reads a granted result from the activity's result data; throws FacebookException if it holds none. */
	public interface ResultParser<RESULT> {
		RESULT parse(Intent data);
	}

	private interface Callback {
		void onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public static void startActivity(Activity activity, int requestCode, Bundle extras) {
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class).putExtras(extras), requestCode);
	}

	public <RESULT> void registerCallback(int requestCode, final FacebookCallback<RESULT> callback, final ResultParser<RESULT> parser) {
		callbacks.put(requestCode, (resultCode, data) -> {
			if (resultCode != Activity.RESULT_OK) {
				callback.onCancel();
				return;
			}
			RESULT result;
			try {
				result = parser.parse(data == null ? new Intent() : data);
			} catch (FacebookException e) {
				callback.onError(e);
				return;
			}
			callback.onSuccess(result);
		});
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}

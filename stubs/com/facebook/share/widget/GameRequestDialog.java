// Stand-in for the Facebook SDK 4.x's GameRequestDialog: requests are sent only by the result
// of the activity it starts; the stand-in FacebookActivity cancels.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

	private static final int REQUEST_CODE = 0xface + 2;

	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback, data -> new Result());
	}

	public void show(GameRequestContent content) {
		CallbackManagerImpl.startActivity(activity, REQUEST_CODE, content.getParameters());
	}

	/** Sent requests (the code reads nothing from it). */
	public static class Result {
	}
}

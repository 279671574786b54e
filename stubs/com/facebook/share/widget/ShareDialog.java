// Stand-in for the Facebook SDK 4.x's ShareDialog: a share is done only by the result of the
// activity it starts (a "post_id" extra gives the post); the stand-in FacebookActivity cancels.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	private static final int REQUEST_CODE = 0xface + 1;

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/** A link can always be shown (the SDK falls back to its web dialog). */
	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback,
				data -> new Sharer.Result(data.getStringExtra("post_id")));
	}

	public void show(ShareLinkContent content) {
		CallbackManagerImpl.startActivity(activity, REQUEST_CODE, content.getParameters());
	}
}

// Stand-in for the Facebook SDK 4.x's FacebookCallback: how login and the dialogs end.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}

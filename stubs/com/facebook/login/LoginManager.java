// Stand-in for the Facebook SDK 4.x's LoginManager: a login is granted only by the result of the
// activity it starts carrying an "access_token" extra; the stand-in FacebookActivity gives none.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

	private static final int REQUEST_CODE = 0xface;
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback, data -> {
			String token = data.getStringExtra("access_token");
			if (token == null) {
				throw new FacebookException("The login gave no access token");
			}
			AccessToken.setCurrentAccessToken(new AccessToken(token));
			return new LoginResult();
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Bundle extras = new Bundle();
		extras.putStringArrayList("permissions", new ArrayList<String>(permissions));
		CallbackManagerImpl.startActivity(activity, REQUEST_CODE, extras);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}

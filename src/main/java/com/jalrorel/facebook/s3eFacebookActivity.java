/*
 * Wraps the Facebook Android SDK for the native bridge in s3eFacebook, which reaches this class
 * through the static singleton set in onCreate. Three inner classes keep per-operation state:
 * LoginSession runs SDK initialisation and login, ShareSession shows a link-share or game-request
 * dialog, and RequestSession sends one asynchronous graph request. The public methods cast the
 * opaque handle back to its session type, return S3E_RESULT_ERROR for a null handle, and otherwise
 * delegate. Login and dialog results come back through the shared callbackManager, which
 * onActivityResult feeds. Each SDK callback records its outcome in the session's fields and then
 * calls the matching static native callback in s3eFacebook, so later polling calls can read the
 * recorded state.
 */
package com.jalrorel.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Arrays;

public class s3eFacebookActivity extends AbstractActivityEventListener {

    private final static String TAG = s3eFacebookActivity.class.getSimpleName();

    /**
     * Shared by the login and share sessions. Each new LoginSession replaces it, and a
     * ShareSession creates one only if none exists yet. Without it, onActivityResult has nothing
     * to forward to, and no login or dialog callback ever fires.
     */
    private CallbackManager callbackManager;

    /**
     * Collects the parameters and graph path for one graph request; the GraphRequest itself is
     * built only when request() runs.
     */
    class RequestSession {
        protected Bundle parameters;
        protected String graphPath;
        protected GraphRequest request;

        boolean requestCompleted;
        GraphResponse responseMessage;

        RequestSession() {
            Log.d(TAG, "RequestSession Init()");
            this.parameters = new Bundle();
            // Default path, which CreateRequest overwrites right away with the path the caller
            // gives.
            graphPath = "me";
            requestCompleted = false;
            responseMessage = null;

        }

        void addParameterString(String key, String param) {
            Log.d(TAG, "RequestSession addParameterString()");
            parameters.putString(key, param);
        }

        void addParameterNumber(String key, long param) {
            Log.d(TAG, "RequestSession addParameterNumber()");
            // Bundle values are all strings, so numbers are stored in decimal form, e.g. 42
            // becomes "42". Reusing a key replaces the earlier value.
            parameters.putString(key, Long.toString(param));
        }

        void setGraphPath(String path) {
            Log.d(TAG, "RequestSession setGraphPath()");
            graphPath = path;
        }

        /**
         * Resets every field to null or false; the handle object itself stays with whoever holds
         * it.
         */
        void delete() {
            Log.d(TAG, "RequestSession delete()");
            parameters = null;
            graphPath = null;
            request = null;
            requestCompleted = false;
            responseMessage = null;
        }

        public int request() {
            Log.d(TAG, "RequestSession request() with graph = " + graphPath);
            // Takes the access token that is current at send time, which is null if no login has
            // finished.
            request = GraphRequest.newGraphPathRequest( AccessToken.getCurrentAccessToken(), graphPath, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse message) {
                    Log.d(TAG, "Callback() onCompleted");
                    // The response is stored and the flag set before native code is notified, so
                    // the callback handler can already read the error and body. Success is
                    // reported as true even when the response carries an error.
                    responseMessage = message;
                    requestCompleted = true;
                    s3eFacebook.RequestCallback(RequestSession.this, true);
                };
            });

            request.setParameters(parameters);
            request.executeAsync();

            // Returns success as soon as the request is queued by executeAsync; the outcome is
            // known only after onCompleted.
            return S3E_RESULT_SUCCESS;
        }

        public boolean isReceivedError() {
            Log.d(TAG, "RequestSession isReceivedError()");

            // An error counts only when the response exists, has an error object and that error's
            // code is non-zero; before completion this returns false.
            if(responseMessage != null && responseMessage.getError() != null && responseMessage.getError().getErrorCode() != 0) {
                return true;
            }

            return false;
        }

        public int getErrorCode() {
            Log.d(TAG, "RequestSession getErrorCode()");
            // Returns 0 both before a response arrives and when the response has no error.
            if(responseMessage == null || responseMessage.getError() == null) {
                return 0;
            }

            return responseMessage.getError().getErrorCode();
        }

        public String getErrorMessage() {
            Log.d(TAG, "RequestSession getErrorMessage()");
            if(responseMessage == null || responseMessage.getError() == null) {
                return null;
            }

            return responseMessage.getError().getErrorMessage();
        }

        public boolean isCompleted() {
            Log.d(TAG, "RequestSession isCompleted()");
            return requestCompleted;
        }

        /**
         * Null until onCompleted has run; after that it holds the raw body text as the SDK
         * received it.
         */
        public String getResponse() {
            Log.d(TAG, "RequestSession getResponse()");
            if(responseMessage == null) {
                return null;
            }

            return responseMessage.getRawResponse();
        }
    }

    /**
     * State for one share or invite dialog: the parameters gathered before show(), plus completed,
     * cancelled, error and postId, which the SDK callbacks set.
     */
    class ShareSession {
        private Bundle parameters;
        private ShareDialog shareDialog;
        private GameRequestDialog requestDialog;
        private AppInviteDialog appInviteDialog;
        private String shareType;
        private boolean completed;
        private boolean cancelled;
        private boolean error;
        private String postId;

        ShareSession() {
            Log.d(TAG, "ShareSession Init()");
            this.parameters = new Bundle();
            // Keeps a manager that a LoginSession already created, so login callbacks stay
            // registered; one is created here only when a share is opened before any login.
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            // All three dialogs are built from the application instance when the session is
            // constructed, whichever type is later shown.
            requestDialog = new GameRequestDialog(HCApplication.getInstance());
            shareDialog = new ShareDialog(HCApplication.getInstance());
            appInviteDialog = new AppInviteDialog(HCApplication.getInstance());
            completed = false;
            cancelled = false;
            error = false;
            postId = "";
            shareType = "";
        }

        void addParameterString(String key, String param) {
            Log.d(TAG, "ShareSession addParameterString()");
            parameters.putString(key, param);
        }

        void addParameterNumber(String key, long param) {
            Log.d(TAG, "ShareSession addParameterNumber()");
            parameters.putString(key, Long.toString(param));
        }

        void delete() {
            Log.d(TAG, "ShareSession delete()");
            parameters = null;
            shareDialog = null;
            requestDialog = null;
            appInviteDialog = null;
            completed = false;
            cancelled = false;
            error = false;
            postId = null;
            shareType = null;
        }

        void setShareType(String type) {
            shareType = type;
        }

        int show() {
            // The comparison is exact and case-sensitive; any other type, including "", goes to
            // the link share.
            return (shareType.equals("invitefriends") ? showInvite() : showShare());
        }

        int showShare() {
            Log.d(TAG, "ShareSession showShare()");
            // The callback is registered on each call, before the dialog is shown, so the SDK
            // result reaches this session through callbackManager.
            shareDialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Log.d(TAG, "FacebookCallback<Sharer.Result> onSuccess");
                            completed = true;
                            // The post id is set only on a successful link share; cancel and error
                            // leave it at "".
                            postId = result.getPostId();
                            s3eFacebook.DialogCallback(ShareSession.this, true);
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "FacebookCallback<Sharer.Result> onCancel");
                            cancelled = true;
                            s3eFacebook.DialogCallback(ShareSession.this, false);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d(TAG, "FacebookCallback<Sharer.Result> onError");
                            ShareSession.this.error = true;
                            s3eFacebook.DialogCallback(ShareSession.this, false);
                        }
                    });

            // The keys read are "name", "description", "link" and "picture"; a missing key gives
            // null, and a null link or picture is passed as a null Uri instead of being parsed.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                String link = parameters.getString("link");
                String picture = parameters.getString("picture");
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(parameters.getString("name"))
                        .setContentDescription(parameters.getString("description"))
                        .setContentUrl(link == null ? null : Uri.parse(link))
                        .setImageUrl(picture == null ? null : Uri.parse(picture)).build();

                shareDialog.show(linkContent);
            } else {
                // In this case no DialogCallback is issued, so native code learns of the failure
                // only from the return value and from isReceivedError.
                error = true;
                return S3E_RESULT_ERROR;
            }

            return S3E_RESULT_SUCCESS;
        }

        int showInvite() {
            Log.d(TAG, "ShareSession showInvite()");
            requestDialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            Log.d(TAG, "FacebookCallback<GameRequestDialog> onSuccess");
                            // Invites never set postId, so getPostId stays "" for them.
                            completed = true;
                            s3eFacebook.DialogCallback(ShareSession.this, true);
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "FacebookCallback<GameRequestDialog> onCancel");
                            cancelled = true;
                            s3eFacebook.DialogCallback(ShareSession.this, false);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d(TAG, "FacebookCallback<GameRequestDialog> onError");
                            ShareSession.this.error = true;
                            s3eFacebook.DialogCallback(ShareSession.this, false);
                        }
                    });

            // The invite always carries this fixed message; the parameters added to the session
            // are not used for invites.
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage("Let's play!")
                    .build();

            requestDialog.show(content);
            return S3E_RESULT_SUCCESS;
        }

        public boolean isReceivedError() {
            Log.d(TAG, "ShareSession isReceivedError()");
            return error;
        }

        public boolean isCompleted() {
            Log.d(TAG, "ShareSession isCompleted()");
            return completed;
        }

        boolean isCancelled() {
            Log.d(TAG, "ShareSession isCancelled()");
            return cancelled;
        }

        String getPostId() {
            Log.d(TAG, "ShareSession getUrl()");
            return postId;
        }
    }



    /**
     * Holds the app id for one login and the m_LoggedIn flag. Creating it initialises the SDK and
     * installs a new callback manager, so it must exist before login, sharing or requests.
     */
    class LoginSession {

        String m_AppID;
        boolean m_LoggedIn = false;

        LoginSession(String appID) {
            Log.d(TAG, "LoginSession Init()");

            m_AppID = appID;
            FacebookSdk.setApplicationId(m_AppID);
            FacebookSdk.sdkInitialize(HCApplication.getInstance());
            FacebookSdk.setApplicationId(m_AppID);
            // This replaces any earlier manager, so callbacks registered on the old one stop
            // receiving activity results.
            callbackManager = CallbackManager.Factory.create();
        }

        int login(final String[] permissions) {
            Log.d(TAG, "LoginSession login() ====>");
            // The callback is registered on the process-wide LoginManager on each login call; its
            // result arrives through onActivityResult and callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "FacebookCallback<LoginResult> onSuccess");
                            m_LoggedIn = true;
                            Log.d(TAG, "login complete");
                            s3eFacebook.LoginCallback(LoginSession.this, true);
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "FacebookCallback<LoginResult> onCancel");
                            s3eFacebook.LoginCallback(LoginSession.this, false);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d(TAG, "FacebookCallback<LoginResult> onError");
                            s3eFacebook.LoginCallback(LoginSession.this, false);
                        }
                    });

            // The strings are requested as read permissions; the array is wrapped with
            // Arrays.asList, so it must not be null.
            LoginManager.getInstance().logInWithReadPermissions(HCApplication.getInstance(), Arrays.asList(permissions));
            Log.d(TAG, "LoginSession login() <====");

            return S3E_RESULT_SUCCESS;
        }

        boolean isLoggedIn() {
            Log.d(TAG, "LoginSession isLoggedIn()");
            // Reads the SDK's current token rather than m_LoggedIn, so a login made through any
            // session makes this true.
            return AccessToken.getCurrentAccessToken() != null;
        }

        public int logout() {
            Log.d(TAG, "LoginSession logout()");
            // Logging out clears the SDK's current token, so isLoggedIn becomes false for every
            // LoginSession.
            LoginManager.getInstance().logOut();
            m_LoggedIn = false;
            return S3E_RESULT_SUCCESS;
        }

        public String getAccessToken() {
            Log.d(TAG, "LoginSession getAccessToken()");
            return isLoggedIn() ? AccessToken.getCurrentAccessToken().getToken() : null;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // The singleton is set before super.onCreate runs, and a later instance replaces an
        // earlier one.
        singleton = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // The manager exists only after Init or CreateShare, so results that arrive earlier are
        // passed only to the superclass.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Read by s3eFacebook for each call; it stays null until onCreate runs.
     */
    public static s3eFacebookActivity singleton;

    /**
     * These are the result codes returned to native code: 0 means success and 1 means a null
     * handle, or a link share that cannot be shown.
     */
    private final static int S3E_RESULT_SUCCESS = 0;
    private final static int S3E_RESULT_ERROR = 1;

    public Object Init(String appID) {
        return new LoginSession(appID);
    }

    /**
     * Calls logout on the session, which stays usable afterwards; the null check is the only check
     * that makes this return an error.
     */
    public int Terminate(Object session) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((LoginSession) session).logout();
        return S3E_RESULT_SUCCESS;
    }

    public int Login(Object session, String[] permissions) {
        // The handle must be a LoginSession returned by Init; otherwise the cast throws.
        return (session == null) ? S3E_RESULT_ERROR : ((LoginSession) session).login(permissions);
    }

    public int Logout(Object session) {
        return (session == null) ? S3E_RESULT_ERROR : ((LoginSession) session).logout();
    }

    public boolean IsLoggedIn(Object session) {
        return (session == null) ? false : ((LoginSession) session).isLoggedIn();
    }

    public String GetAccessToken(Object session) {
        return (session == null) ? null : ((LoginSession) session).getAccessToken();
    }

    public Object CreateShare(String type) {
        // Each call builds a new session and its dialogs; the caller gets it back as an opaque
        // handle to pass to the later share calls.
        ShareSession session = new ShareSession();
        session.setShareType(type);

        return session;
    }

    public int ShareDelete(Object session) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((ShareSession) session).delete();
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterStringToShare(Object session, String name, String value) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((ShareSession) session).addParameterString(name, value);
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterNumberToShare(Object session, String name, long value) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((ShareSession) session).addParameterNumber(name, value);
        return S3E_RESULT_SUCCESS;
    }

    public int Show(Object session) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        return ((ShareSession) session).show();
    }

    public boolean isReceivedErrorOnShare(Object session) {
        return (session == null) ? false : ((ShareSession) session).isReceivedError();
    }

    public int s3eFBDialog_ErrorCode(Object session) {
        return 0;
    }


    public String s3eFBDialog_ErrorString(Object session) {
        return "";
    }

    public boolean IsShareCompleted(Object session) {
        return (session == null) ? false : ((ShareSession) session).isCompleted();
    }

    public String GetPostId(Object session) {
        return (session == null) ? null : ((ShareSession) session).getPostId();
    }

    public Object CreateRequest(String path) {
        RequestSession session = new RequestSession();
        // The path is stored unchecked; a null path replaces the "me" default.
        session.setGraphPath(path);

        return session;
    }

    public int RequestDelete(Object session) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((RequestSession) session).delete();
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterStringToRequest(Object session, String name, String value) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((RequestSession) session).addParameterString(name, value);
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterNumberToRequest(Object session, String name, long value) {
        if (session == null) {
            return S3E_RESULT_ERROR;
        }

        ((RequestSession) session).addParameterNumber(name, value);
        return S3E_RESULT_SUCCESS;
    }

    public int RequestSend(Object session) {
        // The handle must be a RequestSession from CreateRequest; the result code only reflects
        // queuing the request.
        return (session == null) ? S3E_RESULT_ERROR : ((RequestSession) session).request();
    }

    public boolean IsReceivedErrorOnRequest(Object session) {
        return (session == null) ? false : ((RequestSession) session).isReceivedError();
    }

    public int GetErrorCodeOnRequest(Object session) {
        // A null handle yields S3E_RESULT_ERROR (1) as the error code, while a valid request
        // without an error yields 0.
        return (session == null) ? S3E_RESULT_ERROR : ((RequestSession) session).getErrorCode();
    }

    public String GetErrorMessageOnRequest(Object session) {
        return (session == null) ? null : ((RequestSession) session).getErrorMessage();
    }

    public boolean IsRequestCompleted(Object session) {
        return (session == null) ? false : ((RequestSession) session).isCompleted();
    }

    public String GetResponseOnRequest(Object session) {
        return (session == null) ? null : ((RequestSession) session).getResponse();
    }

}

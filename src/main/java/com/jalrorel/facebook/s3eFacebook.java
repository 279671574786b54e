/*
 * Forwards each Facebook call from native code to the s3eFacebookActivity singleton and returns
 * its result unchanged, logging the call name first. Login, share and request sessions are opaque
 * Object handles created by s3eFBInit, s3eFBDialog_WithAction and s3eFBRequest_WithGraphPath; the
 * native side passes them back into the later calls. Results that arrive later are reported
 * through the three static native callbacks, and the caller can also poll the Error and Complete
 * methods. An activity instance must have run onCreate before any forwarding call, because that is
 * what sets the singleton.
 */
package com.jalrorel.facebook;

import android.util.Log;

public class s3eFacebook {
	private final static String TAG = s3eFacebook.class.getSimpleName();
	
	public s3eFacebook()
	{
	}
	
	/**
	 * Reads the static singleton, which s3eFacebookActivity.onCreate sets; it is null until an
	 * activity has been created, and in that case only an error line is logged.
	 */
	private s3eFacebookActivity GetActivity()
	{
		if (s3eFacebookActivity.singleton ==null )
		{
			Log.v(TAG,"ERROR: com.jalrorel.facebook.s3eFacebookActivity doesn't exist!");
			return null;
		}
	
		return s3eFacebookActivity.singleton;
	}

	public Object s3eFBInit(String appid)
	{
		Log.v(TAG,"s3eFBInit");
		// Returns a LoginSession handle; building it initialises the SDK with this app id and
		// replaces the activity's callback manager.
		return GetActivity().Init(appid);
	}
	
	public int s3eFBTerminate(Object session)
	{
		Log.v(TAG,"s3eFBTerminate");
		return GetActivity().Terminate(session);
	}
	
	public int s3eFBSession_Login(Object session, String[] permission)
	{
		Log.v(TAG,"s3eFBSession_Login");
		// The returned code only says the login flow was started; the outcome arrives later
		// through LoginCallback.
		return GetActivity().Login(session, permission);
	}
	
	public int s3eFBSession_Logout(Object session)
	{
		Log.v(TAG,"s3eFBSession_Logout");
		return GetActivity().Logout(session);
	}
	
	public boolean s3eFBSession_LoggedIn(Object session)
	{
		Log.v(TAG,"s3eFBSession_LoggedIn");
		return GetActivity().IsLoggedIn(session);
	}
	
	public String s3eFBSession_AccessToken(Object session)
	{
		Log.v(TAG,"s3eFBSession_AccessToken");
		return GetActivity().GetAccessToken(session);
	}

	// Dialog (Share)
	public Object s3eFBDialog_WithAction(Object session, String action)
	{
		// Only the action string reaches the activity, where it becomes the share type:
		// "invitefriends" picks the game-request dialog and any other value picks the link share.
		Log.v(TAG,"s3eFBDialog_WithAction");
		return GetActivity().CreateShare(action);
	}
	
	public int s3eFBDialog_Delete(Object session)
	{
		Log.v(TAG,"s3eFBDialog_Delete");
		return GetActivity().ShareDelete(session);
	}

	public int s3eFBDialog_AddParamString(Object session, String name, String value)
	{
		Log.v(TAG,"s3eFBDialog_AddParamString");
		return GetActivity().AddParameterStringToShare(session, name, value);
	}
	
	public int s3eFBDialog_AddParamNumber(Object session, String name, long value)
	{
		Log.v(TAG,"s3eFBDialog_AddParamNumber");
		return GetActivity().AddParameterNumberToShare(session, name, value);
	}
	
	public int s3eFBDialog_Show(Object session)
	{
		Log.v(TAG,"s3eFBDialog_Show");
		// Returns 1 when the link share dialog cannot be shown, otherwise 0; the user's choice
		// arrives later through DialogCallback.
		return GetActivity().Show(session);
	}
	
	public boolean s3eFBDialog_Error(Object session)
	{
		Log.v(TAG,"s3eFBDialog_Error");
		return GetActivity().isReceivedErrorOnShare(session);
	}
	
	public int s3eFBDialog_ErrorCode(Object session)
	{
		return 0;
	}
	
	public String s3eFBDialog_ErrorString(Object session)
	{
		return "";
	}
	
	public boolean s3eFBDialog_Complete(Object session)
	{
		Log.v(TAG,"s3eFBDialog_Complete");
		return GetActivity().IsShareCompleted(session);
	}
	
	public String s3eFBDialog_DidNotCompleteWithUrl(Object session)
	{
		Log.v(TAG,"s3eFBDialog_DidNotCompleteWithUrl");
		// Returns the post id recorded by a successful link share: "" before any success and null
		// after s3eFBDialog_Delete.
		return GetActivity().GetPostId(session);
	}
	
	// Request
	public Object s3eFBRequest_WithMethodName(Object session, String methodName, String httpMethod)
	{
		return null;
	}
	
	public Object s3eFBRequest_WithGraphPath(Object session, String graphPath, String httpMethod)
	{		
		Log.v(TAG,"s3eFBRequest_WithGraphPath");
		// Only the graph path is passed on; the created request is always a graph path request
		// built with the current access token.
		return GetActivity().CreateRequest(graphPath);
	}
	
	public Object s3eFBRequest_WithURL(Object session, String url, String httpMethod)
	{
		return null;
	}
	
	public int s3eFBRequest_Delete(Object session)
	{
		Log.v(TAG,"s3eFBRequest_Delete");
		return GetActivity().RequestDelete(session);
	}
	
	public int s3eFBRequest_AddParamString(Object session, String name, String value)
	{
		Log.v(TAG,"s3eFBRequest_AddParamString");
		return GetActivity().AddParameterStringToRequest(session, name, value);
	}
	
	public int s3eFBRequest_AddParamNumber(Object session, String name, long value)
	{
		Log.v(TAG,"s3eFBRequest_AddParamNumber");
		return GetActivity().AddParameterNumberToRequest(session, name, value);
	}
	
	public int s3eFBRequest_Send(Object session)
	{
		Log.v(TAG,"s3eFBRequest_Send");
		// Returns 0 as soon as the request is queued; the response arrives later through
		// RequestCallback.
		return GetActivity().RequestSend(session);
	}
	
	public boolean s3eFBRequest_Error(Object session)
	{
		Log.v(TAG,"s3eFBRequest_Error");
		return GetActivity().IsReceivedErrorOnRequest(session);
	}
	
	public int s3eFBRequest_ErrorCode(Object session)
	{
		Log.v(TAG,"s3eFBRequest_ErrorCode");
		// A null handle yields 1 here, while a request that has no error yields 0.
		return GetActivity().GetErrorCodeOnRequest(session);
	}
	
	public String s3eFBRequest_ErrorString(Object session)
	{
		Log.v(TAG,"s3eFBRequest_ErrorString");
		return GetActivity().GetErrorMessageOnRequest(session);
	}
	
	public boolean s3eFBRequest_Complete(Object session)
	{
		Log.v(TAG,"s3eFBRequest_Complete");
		return GetActivity().IsRequestCompleted(session);
	}
	
	public int s3eFBRequest_ResponseType(Object session)
	{
		return 0;
	}
	
	public String s3eFBRequest_ResponseRaw(Object session)
	{
		Log.v(TAG,"s3eFBRequest_ResponseRaw");
		// Returns the raw response body, or null until the request has completed.
		return GetActivity().GetResponseOnRequest(session);
	}
	
	public String s3eFBRequest_ResponseAsString(Object session)
	{
		return "";
	}
	
	public long s3eFBRequest_ResponseAsNumber(Object session)
	{
		return 0L;
	}
	
	public int s3eFBRequest_ResponseArrayCount(Object session)
	{
		return 0;
	}
	
	public String s3eFBRequest_ResponseArrayItemAsString(Object session, int index)
	{
		return null;
	}
	
	public boolean s3eFBRequest_ResponseDictionaryContainsItem(Object session, String name)
	{		
		return false;
	}
	
	public String s3eFBRequest_ResponseDictionaryItemAsString(Object session, String name)
	{
		return "";
	}
	
	/**
	 * Implemented in native code and called from Facebook SDK callbacks with the same handle
	 * object that was given out and a success flag; RequestCallback always passes true, so errors
	 * must be checked with s3eFBRequest_Error.
	 */
	public static native void LoginCallback(Object session, boolean success);
	public static native void DialogCallback(Object session, boolean success);
	public static native void RequestCallback(Object session, boolean success);
	
}

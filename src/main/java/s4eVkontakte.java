/*
 * Connects native game code to the VK Android SDK for login, user and friend queries, invites and
 * wall posts. s4eVKInit registers the object for activity events, prepares VKUIHelper and
 * initialises VKSdk with vkListener, and must run before the other calls. Login results come back
 * through the SDK listener and LoginCallback as a serialized token. Each request method starts an
 * asynchronous VK API call and answers once through RequestCallback, passing back the caller's
 * handler integer so native code can match the answer to its request. Activity resume, destroy and
 * result events are passed on to VKUIHelper.
 */
import android.content.Intent;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class s4eVkontakte extends AbstractActivityEventListener  {
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////    
	public void s4eVKInit(String aAppId) {
        
        // Registering with HCApplication is what makes onResume, onDestroy and onActivityResult
        // below get called.
        HCApplication.addListener(this);
        VKUIHelper.onCreate(HCApplication.getInstance());
        // vkListener is set by a field initialiser when the object is built, so it is already
        // non-null here.
        VKSdk.initialize(vkListener, aAppId);        
    }
           
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKLogin(String[] aScopes, boolean aRevokeAccess, boolean aForceOAuth, boolean aUseQRFromSlashEverywhere) {
        
        // Authorisation runs asynchronously; its result arrives in vkListener, which calls
        // LoginCallback.
        VKSdk.authorize(aScopes, aRevokeAccess, aForceOAuth);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKLoginWithToken(String aTokenJson) {
        
        // The string is parsed by tokenFromUrlString, so it must be in that format; the true flag
        // is handed to the SDK along with the token.
        VKSdk.setAccessToken(VKAccessToken.tokenFromUrlString(aTokenJson), true);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKLogout() {
        
        VKSdk.logout();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean s4eVKIsLogged() {
        
        // Asks the SDK directly, with no network call.
        return VKSdk.isLoggedIn();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKRequestUserInfo(final int aCallbackHandler) {
        
        // A one-element array lets the nested anonymous listeners change the shared result string,
        // which a captured final local could not hold otherwise.
        final String[] utfJson = {null};
        // Three requests are chained: user info, then friend ids, then friends who use the app;
        // each starts only from the previous one's onComplete.
        VKApi.users().get(VKParameters.from(
            "fields","nickname,email,photo_max,contacts,country,screen_name,timezone,city,verified,bdate,sex"))
            .executeWithListener(new VKRequest.VKRequestListener() {

            @Override 
            public void onComplete(VKResponse response) {

                try {
                    // Holds the text of the user-info response; if parsing fails it stays null and
                    // the chain still goes on to the friends request.
                    utfJson[0] = response.json.get("response").toString();
                } catch (JSONException e) {
                    System.out.printf("<s4eVKRequestUserInfo> [ERROR] 0: JSONException\n"); 
                }

                // Only friend ids are asked for, since only the id of each item is copied out.
                VKApi.friends().get(VKParameters.from("fields","id")).executeWithListener(new VKRequest.VKRequestListener() {

                    @Override 
                    public void onComplete(VKResponse response) {

                        JSONArray fArray = new JSONArray();
                        JSONObject friendielJson = new JSONObject();
                        JSONObject mainJson = new JSONObject();

                        try {
                            JSONObject responseJson = response.json.getJSONObject("response");
                            JSONArray items = responseJson.getJSONArray("items");
                        
                            for(int i = 0; i < items.length(); i++) {
                                // Collects just the id of each friend, e.g. items with ids 5 and 7
                                // give [5,7].
                                fArray.put(items.getJSONObject(i).get("id"));
                            }

                            friendielJson.put("items", fArray);
                            mainJson.put("friends", friendielJson);
                            // Opens the combined array: for user text X and friends 5 and 7 it
                            // becomes "[X,{"friends":{"items":[5,7]}}", still missing its closing
                            // bracket.
                            utfJson[0] = "[" + utfJson[0] + "," + mainJson.toString();                           

                        } catch (JSONException e) {
                            System.out.printf("<s4eVKRequestUserInfo> [ERROR] 1: JSONException\n"); 
                            // On a parse failure the chain stops here with one failed callback and
                            // no data.
                            RequestCallback(null, false, aCallbackHandler);
                            return;
                        }


                        VKApi.friends().getAppUsers(
                            VKParameters.from("fields","id")).executeWithListener(new VKRequest.VKRequestListener() {

                            @Override 
                            public void onComplete(VKResponse response) {                                

                                try {
                                    JSONObject mainJson = new JSONObject();
                                    JSONArray fArray = new JSONArray();                          
                                    
                                    // Unlike friends.get, this response is read as a plain array
                                    // directly under "response".
                                    JSONArray items = response.json.getJSONArray("response");
                                    
                                    for(int i = 0; i < items.length(); i++) {
                                        fArray.put(items.get(i));
                                    }
                                    
                                    mainJson.put("appfriends", fArray);                                    
                                    // Closes the array, e.g.
                                    // "[X,{"friends":{"items":[5,7]}},{"appfriends":[7]}]".
                                    utfJson[0] = utfJson[0] + "," + mainJson.toString() + "]";                                    
                                } catch (JSONException e) {
                                    System.out.printf("<s4eVKRequestUserInfo> [ERROR] 1/1: JSONException\n"); 
                                    RequestCallback(null, false, aCallbackHandler);
                                    return;
                                }
                        
                                // Every branch of the chain ends in a single RequestCallback:
                                // success here, or a failure from a parse error or any onError.
                                RequestCallback(utfJson[0], true, aCallbackHandler);
                            }

                            @Override 
                            public void onError(VKError error) {
                        
                                // Uses the message when there is one, otherwise the reason, and
                                // sends it back as the failure text.
                                String errorDescription = (error.errorMessage == null) ? error.errorReason : error.errorMessage;                         
                                System.out.printf("<s4eVKRequestUserInfo> error code (%d) description:\n%s\n", error.errorCode, errorDescription);
                        
                                RequestCallback(errorDescription, false, aCallbackHandler);
                            }

                            @Override 
                            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                                // another attempt follows; onComplete or onError reports how the request ends
                            }
                        });       
                    }

                    @Override 
                    public void onError(VKError error) {
                
                        String errorDescription = (error.errorMessage == null) ? error.errorReason : error.errorMessage;                         
                        System.out.printf("<s4eVKRequestUserInfo> error code (%d) description:\n%s\n", error.errorCode, errorDescription);
                
                        RequestCallback(errorDescription, false, aCallbackHandler);
                    }
                
                    @Override 
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        // another attempt follows; onComplete or onError reports how the request ends
                    }
                });    
            }
            
            @Override 
            public void onError(VKError error) {
                
                String errorDescription = (error.errorMessage == null) ? error.errorReason : error.errorMessage;                 
                System.out.printf("<s4eVKRequestUserInfo> error code (%d) description:\n%s\n", error.errorCode, errorDescription);
                
                RequestCallback(errorDescription, false, aCallbackHandler);
            }
            
            @Override 
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // another attempt follows; onComplete or onError reports how the request ends
            }
        });        
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public VKRequest getWithPOST(VKParameters aParameters) {

        // Builds a users.get request sent with HTTP POST whose parser turns the JSON into a VKList
        // of VKApiUserFull.
        return VKApi.users().prepareRequest(
            "get", 
            aParameters,
            VKRequest.HttpMethod.POST, 
            new VKParser() {
                @Override
                public Object createModel(JSONObject aJson) {
                    return new VKList<VKApiUserFull>(aJson, VKApiUserFull.class);
                }
            });
    }    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKRequestFriendsInfo(String aIds, final int aCallbackHandler) {
        
        final String whitespace = " ";
        // Removes spaces only, so "1, 2, 3" becomes "1,2,3"; tabs and other whitespace stay.
        aIds = aIds.replaceAll(whitespace, "");
                
        VKParameters aParameters = VKParameters.from("user_ids", aIds, 
            "fields","id,nickname,email,photo_max,contacts,country,screen_name,timezone,first_name,last_name,sex,bdate,city");
        getWithPOST(aParameters).executeWithListener(new VKRequest.VKRequestListener() {
            
            @Override 
            public void onComplete(VKResponse response) {

                String result;
                try {
                    // The response must be a JSON array; its text is handed back unchanged.
                    JSONArray rJson = response.json.getJSONArray("response");                    
                    result = rJson.toString();
                } catch (JSONException e) {
                    System.out.printf("<s4eVKRequestFriendsInfo> [ERROR] 1: JSONException\n"); 
                    RequestCallback(null, false, aCallbackHandler);
                    return;
                }
                
                RequestCallback(result, true, aCallbackHandler);
            }
            
            @Override 
            public void onError(VKError error) {
                
                String errorDescription = (error.errorMessage == null) ? error.errorReason : error.errorMessage;                 
                System.out.printf("<s4eVKRequestFriendsInfo> error code (%d) description:\n%s\n", error.errorCode, errorDescription);
                
                RequestCallback(errorDescription, false, aCallbackHandler);
            }
            
            @Override 
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // another attempt follows; onComplete or onError reports how the request ends
            }
        });        
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKInviteFriend(int aFriendId, String aInviteText, final int aCallbackHandler) {
                
        // Sends an apps.sendRequest invite of type "invite" to one user, with the user id turned
        // into decimal text.
        VKParameters parameters = VKParameters.from("user_id", Integer.toString(aFriendId), "type", "invite", "key", "herokey", "text", aInviteText);
        VKRequest request = new VKRequest("apps.sendRequest", parameters);        
        request.executeWithListener(new VKRequest.VKRequestListener() {
            
            @Override 
            public void onComplete(VKResponse response) {

                String result;
                try {
                    // Read with get instead of a typed getter, so any response value is accepted
                    // and turned into text, e.g. a number comes back as its digits.
                    Object rJson = response.json.get("response");
                    
                    result = rJson.toString();
                } catch (JSONException e) {
                    System.out.printf("<s4eVKInviteFriend> [ERROR] 1: JSONException\n"); 
                    RequestCallback(null, false, aCallbackHandler);
                    return;
                }
                
                RequestCallback(result, true, aCallbackHandler);
            }
            
            @Override 
            public void onError(VKError error) {
                
                String errorDescription = (error.errorMessage == null) ? error.errorReason : error.errorMessage;                 
                System.out.printf("<s4eVKInviteFriend> error code (%d) description:\n%s\n", error.errorCode, errorDescription);
                
                RequestCallback(errorDescription, false, aCallbackHandler);
            }
            
            @Override 
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // another attempt follows; onComplete or onError reports how the request ends
            }
        });        
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eVKStreamPublish(int aUserId, String aMessage, String aAttachIds, final int aCallbackHandler) {
                
        // aAttachIds goes to VK as the attachments text without changes; owner_id is the decimal
        // text of aUserId.
        VKParameters parameters = VKParameters.from("owner_id", Integer.toString(aUserId), "message", aMessage, "attachments", aAttachIds);
        VKRequest request = new VKRequest("wall.post", parameters);        
        request.executeWithListener(new VKRequest.VKRequestListener() {
            
            @Override 
            public void onComplete(VKResponse response) {

                String result;
                try {
                    // wall.post must answer with a JSON object here; any other shape ends in a
                    // failed callback with null.
                    JSONObject rJson = response.json.getJSONObject("response");
                    
                    result = rJson.toString();
                } catch (JSONException e) {
                    System.out.printf("<s4eVKStreamPublish> [ERROR] 1: JSONException\n"); 
                    RequestCallback(null, false, aCallbackHandler);
                    return;
                }
                
                RequestCallback(result, true, aCallbackHandler);
            }
            
            @Override 
            public void onError(VKError error) {
                
                String errorDescription = (error.errorMessage == null) ? error.errorReason : error.errorMessage;                 
                System.out.printf("<s4eVKStreamPublish> error code (%d) description:\n%s\n", error.errorCode, errorDescription);
                
                RequestCallback(errorDescription, false, aCallbackHandler);
            }
            
            @Override 
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // another attempt follows; onComplete or onError reports how the request ends
            }
        });        
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public native void LoginCallback(String aUserInfo, boolean aIsSuccess);    
    /**
     * aUserInfo carries the result text on success, and the error description or null on failure;
     * aCallbackHandler is the value the caller passed in.
     */
    public native void RequestCallback(String aUserInfo, boolean aIsSuccess, int aCallbackHandler);

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final VKSdkListener vkListener = new VKSdkListener() {
        
        @Override
        public void onAccessDenied(final VKError aError) {
            
            // A denied login is reported with no token.
            LoginCallback(null, false);
        }
        
        @Override
        public void onReceiveNewToken(final VKAccessToken aNewToken) {
            
            // New, accepted and renewed tokens are all reported the same way, as a serialized
            // token with success true.
            LoginCallback(aNewToken.serialize(), true);
        }
        
        @Override
        public void onAcceptUserToken(final VKAccessToken aToken) {
            
            LoginCallback(aToken.serialize(), true);
        }
        
        @Override
        public void onCaptchaError(final VKError captchaError) {
            
            // Captcha requests are shown to the user by the SDK's dialog instead of being sent to
            // native code.
            new VKCaptchaDialog(captchaError).show();
        }
        
        @Override
        public void onTokenExpired(final VKAccessToken aExpiredToken) {
        }
        
        @Override
        public void onRenewAccessToken(final VKAccessToken aToken) {
            
            LoginCallback(aToken.serialize(), true);
        }
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        // VKUIHelper is always given the application instance, not the activity, matching the call
        // in s4eVKInit.
        VKUIHelper.onResume(HCApplication.getInstance());        
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(HCApplication.getInstance());
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        // Passes activity results on, through which the SDK finishes authorisation started by
        // VKSdk.authorize.
        VKUIHelper.onActivityResult(HCApplication.getInstance(), aRequestCode, aResultCode, aData);        
    }
    
}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

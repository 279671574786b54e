/*
 * Bridges the game's Facebook analytics calls to the Facebook SDK's AppEventsLogger, using the
 * loader activity as the Android context. s4eFacebookAppEventsSetDefaultAppId initialises the SDK
 * and builds one logger bound to the given app id. Every later activate, flush and log method goes
 * through that shared logger, so the setup method must be called first. Purchase amounts and event
 * parameters arrive as strings and are turned into BigDecimal, Currency and Bundle values before
 * they are logged.
 */
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.StringTokenizer;

class s4eFacebookAppEvents  {
    
    private String appId;
    /**
     * Created only by s4eFacebookAppEventsSetDefaultAppId; every other method that logs
     * dereferences it and throws NullPointerException if setup has not run.
     */
    private AppEventsLogger appEventsLogger;

    private static final boolean DEBUG = false;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////   
	public void s4eFacebookAppEventsSetDefaultAppId(String aAppId) {

        // The SDK is initialised before newLogger, so the logger is built against an already
        // set-up SDK.
        FacebookSdk.sdkInitialize(LoaderActivity.m_Activity);
        appId = aAppId;
        appEventsLogger = AppEventsLogger.newLogger(LoaderActivity.m_Activity, appId);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eFacebookAppEventsActivateApp() {

        // Activation uses the same app id the logger was built with.
        appEventsLogger.activateApp(LoaderActivity.m_Activity, appId);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eFacebookAppEventsDeactivateApp() {
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eFacebookAppEventsEnableLogging() {
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void s4eFacebookAppEventsFlush() {

        appEventsLogger.flush();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////     
    public void s4eFacebookAppEventsLogEvent(String aEventName) {

        appEventsLogger.logEvent(aEventName);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////     
    public void s4eFacebookAppEventsLogPurchase(String aPurchaseAmount, String aCurrency, String aContentId, int aNumItems) {

        // A malformed amount such as "abc" is logged as 0, because the helper falls back to 0
        // instead of throwing.
        BigDecimal amount = doubleString_2_bigDecimal(aPurchaseAmount);
        Bundle params = new Bundle();
        params.putString("fb_currency", aCurrency);
        params.putString("fb_content_type", "product");
        params.putString("fb_content_id", aContentId);
        // The item count is stored as decimal text, so 3 becomes "3".
        params.putString("fb_num_items", Integer.toString(aNumItems));

        // The currency code goes in both as a parameter string and as a Currency object; an
        // unknown code turns into a null Currency here.
        appEventsLogger.logPurchase(amount, string_2_Currency(aCurrency), params);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////     
    public void s4eFacebookAppEventsLogEventWithParams(String aEventName, String aParams) {

        Bundle params = null;

        // Divide aParams into pairs: key_1|value_1|key_2|value_2|...|key_n|value_n
        StringTokenizer st = new StringTokenizer(aParams, "|");
        // Integer division drops an unpaired last token: "level|5|mode" gives 3 tokens and 1 pair,
        // so "mode" is ignored. StringTokenizer skips empty tokens, so "a||1" pairs "a" with "1".
        int numberOfPairs = st.countTokens() / 2;

        params = new Bundle();

        // Tokens are taken in order, the first of each pair as key and the second as value; a
        // repeated key keeps its last value.
        for (int i = 0; i < numberOfPairs; i++ ) {
            params.putString(st.nextToken(), st.nextToken());
        }

        // Log the event
        if (params != null) {
            appEventsLogger.logEvent(aEventName, params);
        } else {
            appEventsLogger.logEvent(aEventName);
        }        
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private BigDecimal doubleString_2_bigDecimal(String aDuobleAsString) {
        double value = 0;
        BigDecimal bigDecimal;
        
        try {
            // Double.parseDouble throws NumberFormatException on bad text and NullPointerException
            // on null; both are caught and value stays 0.
            value = Double.parseDouble(aDuobleAsString);
        }
        catch(Exception e) {
            System.out.println("s4eFacebookAppEvents doubleString_2_bigDecimal error: " + e);
            e.printStackTrace();           
        }
        
        // valueOf goes through Double.toString, so "19.99" becomes exactly 19.99, not the long
        // binary expansion new BigDecimal(double) would give.
        bigDecimal = BigDecimal.valueOf(value);
        return bigDecimal;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Currency string_2_Currency(String aCurrencyAsString) {
        Currency currency = null;
        
        try {
            // getInstance accepts only known ISO 4217 codes in upper case: "EUR" works, while
            // "eur" or null throws and the method returns null.
            currency = Currency.getInstance(aCurrencyAsString);
        }
        catch(Exception e) {
            System.out.println("s4eFacebookAppEvents string_2_Currency error: " + e);
            e.printStackTrace();
        }
        
        return currency;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
}

/*
 * Receives purchase state changes and product listings from the store managers; the constants are
 * the listing delimiters and the caller-tag key.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseEventListener
{
    static public final String FIELD_DELIM = "__FDLM2014__";
    static public final String REC_DELIM = "__RECDLM2014__";
    static public final String TAG_TAG = "TAG";

    void handlePurchaseEvent(int nStoreID, String sProductID, int nTransactionState, int nPurchaseState, Object oTransaction, Hashtable<String, String> additionalInfo);
    void handleSkuDetails(int nStoreID, String results);
}

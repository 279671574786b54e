/*
 * Common contract of the store managers: start with listener, key and parameters, purchase, query
 * state, stop.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseManager
{
    boolean start(IPurchaseEventListener listener, String b64k, String additionalParams);
        
    void stop();
    
    boolean isStarted();

    boolean addPurchase(String sReference, int nQuantity, Hashtable<String, String> additionalParams);
    
    void finishTransaction(Object oTransaction);

    void requestProductsInfo();
}

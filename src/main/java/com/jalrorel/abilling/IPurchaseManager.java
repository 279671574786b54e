package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseManager
{
    boolean start(IPurchaseEventListener listener, String b64k, String key);
        
    void stop();
    
    boolean isStarted();

    boolean addPurchase(String sReference, int nPrice, Hashtable<String, String> additionalParams);
    
    void finishTransaction(Object oTransaction);

    void requestProductsInfo();
}

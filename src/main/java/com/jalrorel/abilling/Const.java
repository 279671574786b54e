/*
 * Holds shared integer codes for the billing managers and two helpers. Store type ids go in the
 * first argument of handlePurchaseEvent and handleSkuDetails, and purchase state codes go in its
 * state argument. The helpers are a quiet sleep and a loader for key/value string tables kept in
 * assets.
 */
package com.jalrorel.abilling;

import com.jalrorel.sdk.android.HCApplication;

import java.io.DataInputStream;
import java.util.Hashtable;

public class Const {

    // purchase types
    public static final int ABILLING_TYPE_UNKNOWN = 0;
    /**
     * Each manager reports with its own distinct id, so the listener can tell which store sent an
     * event.
     */
    public static final int ABILLING_TYPE_SMS = 1;
    public static final int ABILLING_TYPE_SAMSUNG = 2;
    public static final int ABILLING_TYPE_AMAZON = 3;
    public static final int ABILLING_TYPE_GOOGLEPLAY = 4;
    public static final int ABILLING_TYPE_NOKIA = 5;
    public static final int ABILLING_TYPE_OPENIAB = 6;
    public static final int ABILLING_TYPE_BAZAAR = 7;
    public static final int ABILLING_TYPE_FORTUMO = 8;
    public static final int ABILLING_TYPE_SFR = 9;

    // purchase states
    public static final int ABILLING_PURCHASE_STATE_PURSCHASING = 0;
    public static final int ABILLING_PURCHASE_STATE_PURCHASED = 1;
    public static final int ABILLING_PURCHASE_STATE_FAILED = 2;
    public static final int ABILLING_PURCHASE_STATE_RESTORED = 3;

    // additionally states
    public static final int ABILLING_PURCHASE_STATE_REFUNDED = 4;
    /**
     * Sent from onError when the store reports that online verification failed; every other error
     * uses FAILED.
     */
    public static final int ABILLING_PURCHASE_STATE_FAILED_VERIFY = 5;

    //Utils

    public static void sleep(long millis) {
        // An interruption ends the sleep early and is swallowed.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Reads readUTF strings while available() is positive and splits each at the first splittor.
     * The value starts two characters after it: with '=' the entry A= b gives key A and value b.
     * An entry without the separator throws and ends loading, so the entries read so far are
     * returned. The stream is closed in every case.
     */
    public static Hashtable<String, String> loadStringManager(String fileName, char splittor) {
        Hashtable<String, String> out = new Hashtable<String, String>();
        DataInputStream input = null;
        try {
            input = new DataInputStream(HCApplication.getInstance().getAssets().open(fileName));
            while (input.available() > 0) {
                String data = input.readUTF();
                int splitIndex = data.indexOf(splittor);

                String key = data.substring(0, splitIndex);
                String str = data.substring(splitIndex + 2, data.length());
                out.put(key, str);
            }
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
                input = null;
            }
        }
        return out;
    }
}

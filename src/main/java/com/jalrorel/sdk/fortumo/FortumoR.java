/*
 * Turns a payment-status broadcast into a status code (0 when billing_status is 2, otherwise 1)
 * and a text copy of its extras. It passes the result to the open FortumoA activity, if there is
 * one, and to FortumoBase's listener when the broadcast has a product name.
 */
package com.jalrorel.sdk.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Hashtable;

/* Receives Fortumo's payment status broadcast (mp.info.PAYMENT_STATUS_CHANGED). */
public class FortumoR extends BroadcastReceiver {
    private static final String TAG = "_fortumoR_";
    private static final String EXTRA_BILLING_STATUS = "billing_status";
    private static final String EXTRA_PRODUCT_NAME = "product_name";
    private static final int BILLING_STATUS_BILLED = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String productId = extras.getString(EXTRA_PRODUCT_NAME);
        // getInt reads a missing billing_status as 0, which is not 2, so it maps to 1.
        int state = (extras.getInt(EXTRA_BILLING_STATUS) == BILLING_STATUS_BILLED ? 0 : 1);
        Hashtable<String, String> params = new Hashtable<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                params.put(key, value.toString());
            }
        }
        Log.v(TAG, "FortumoR.onReceive " + productId + " " + state);

        FortumoA activity = FortumoBase.activePurchaseActivity;
        if (activity != null) {
            activity.onReceiverEvent(productId, state);
        }
        FortumoBase.EventListener listener = FortumoBase.listener;
        // The activity hears the event even when the product name is null; the listener does not.
        if (listener != null && productId != null) {
            listener.onEvent(new FortumoBase.Event(productId, state, params));
        }
    }
}

/*
 * An activity that runs one payment, through the payment library's PaymentActivity, for a product
 * passed in its launch intent, and finishes itself when the flow ends. onCreate reads the product
 * and verbose flag from the intent, and the first onStart calls startPurchase, which registers
 * this activity with FortumoBase and submits the request. Cancel, failure, success and
 * alternative-method callbacks, plus a receiver event with state 0 for the same product id, all
 * end in close. onDestroy clears the FortumoBase registration.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class FortumoA extends PaymentActivity {
    private static final String TAG = "_fortumoA_";
    static final String EXTRA_PRODUCT = "prdct";
    static final String EXTRA_VERBOSE = "vrbs";
    private FortumoBase.Product product = null;
    private boolean verbose = false;
    /**
     * Makes onStart begin the purchase only the first time, not each time the activity becomes
     * visible again.
     */
    private boolean bStarted = false;
    /**
     * Set by close so that finish runs once even when several callbacks end the flow.
     */
    private boolean bClosed = false;

    /* Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // verbose is read from the intent only further down, so here it still holds its field
        // value.
        if (verbose) {
            Log.v(TAG, "FortumoA.onCreate("+savedInstanceState+")");
        }
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        product = intent.getParcelableExtra(EXTRA_PRODUCT);
        verbose = intent.getBooleanExtra(EXTRA_VERBOSE, false);
    }

    /* Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy() {
        if (verbose) {
            Log.v(TAG, "FortumoA.onDestroy()");
        }
        super.onDestroy();
        FortumoBase.setActivePurchaseActivity(null);
    }

    @Override
    protected void onStart() {
        if (verbose) {
            Log.v(TAG, "FortumoA.onStart()");
        }
        super.onStart();
        if (!bStarted) {
            bStarted = true;
            startPurchase();
        }
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse resp) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onPaymentCanceled("+resp+")");
        }
        close();
    }

    @Override
    protected void onPaymentFailed(PaymentResponse resp) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onPaymentFailed("+resp+")");
        }
        close();
    }

    /**
     * The activity stays open while a payment is pending; a later callback or onReceiverEvent
     * closes it.
     */
    @Override
    protected void onPaymentPending(PaymentResponse resp) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onPaymentPending("+resp+")");
        }
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse resp) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onPaymentSuccess("+resp+")");
        }
        close();
    }

    @Override
    protected void onUseAlternativePaymentMethod(PaymentResponse resp) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onUseAlternativePaymentMethod("+resp+")");
        }
        close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onActivityResult("+requestCode+", "+resultCode+", "+data+")");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only state 0 for the product this activity is paying for closes it; other states and other
     * ids are ignored.
     */
    final void onReceiverEvent(String prodId, int state) {
        if (verbose) {
            Log.v(TAG, "FortumoA.onReceiverEvent("+prodId+", "+state+")");
        }
        if (product != null && prodId != null && prodId.equals(product.id)) {
            if (state == 0) {
                close();
            }
        }
    }

    private final void startPurchase() {
        try {
            // A missing product extra is raised as an exception so that the catch below closes the
            // activity.
            if (product == null) {
                throw new RuntimeException("FortumoA null product");
            }
            FortumoBase.setActivePurchaseActivity(this);

            PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
            builder.setService(product.id, product.secret);
            builder.setProductName(product.id);
            if (product.title != null) {
                builder.setDisplayString(product.title);
            }
            // Consumable products are sent as type 0 and all others as type 1.
            builder.setType(product.consumable ? 0 : 1);
            makePayment(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * synchronized plus the bClosed check lets callbacks and receiver events call close repeatedly
     * without finishing twice.
     */
    private final synchronized void close() {
        if (!bClosed) {
            bClosed = true;
            finish();
        }
    }
}

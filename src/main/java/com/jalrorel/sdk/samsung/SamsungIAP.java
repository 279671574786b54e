package com.jalrorel.sdk.samsung;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class SamsungIAP {

    private static final String TAG = "SamsungIAP";

    // preferences file name for the non-consumables seen in the inbox, kept under the item group id
    private static final String PREFS_NAME = "samsungiap";

    // inbox item type of a non-consumable
    private static final String TYPE_NON_CONSUMABLE = "01";

    private static final int INBOX_SIZE = 100;
    private static final String INBOX_SINCE = "20130101";


    private static volatile SamsungIAP inst = null;


    private Activity activity = null;
    private StateListener stateListener = null;
    private SamsungIapHelper helper = null;
    private String itemGroupId = null;

    // singleton: use {@link getInstance} method
    private SamsungIAP() {
    }

    public static synchronized SamsungIAP getInstance() {
        if (inst == null) {
            inst = new SamsungIAP();
        }
        return inst;
    }


    // the billing key is the item group id of the game's items
    public synchronized void init(final String billingKey, final Activity activity, final StateListener listener, final int mode) {
        this.activity = activity;
        this.stateListener = listener;
        this.itemGroupId = billingKey;
        this.helper = SamsungIapHelper.getInstance(activity, mode);

        // the inbox tells which non-consumables are owned
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        helper.getItemInboxList(itemGroupId, 1, INBOX_SIZE, today, INBOX_SINCE, new OnGetInboxListener() {
            @Override
            public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList) {
                boolean ok = errorVo != null && errorVo.getErrorCode() == 0;
                Log.v(TAG, "inbox: " + (errorVo == null ? null : errorVo.getErrorCode()));

                listener.onInited(ok);
                if (ok) {
                    syncPurchased(listener, inboxList);
                }
            }
        });
    }


    public synchronized void deinit() {
        helper = null;
    }


    public synchronized PurchaseResponseCode purchase(final String sku) {
        if (helper == null) {
            return PurchaseResponseCode.NOT_INITED;
        }

        final StateListener listener = stateListener;
        helper.startPayment(itemGroupId, sku, true, new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
                int code = errorVo == null ? -1 : errorVo.getErrorCode();
                Log.v(TAG, "payment of " + sku + ": " + code);

                if (code == 0 && purchaseVo != null) {
                    listener.onPurchase(purchaseVo.getItemId());
                } else {
                    listener.onError(sku, new Error(code));
                }
            }
        });

        return PurchaseResponseCode.OK;
    }


    // non-consumables are kept in the preferences: a new one in the inbox is a purchase,
    // a kept one gone from it a refund
    private void syncPurchased(final StateListener listener, final ArrayList<InboxVo> inboxList) {
        Set<String> owned = new HashSet<String>();
        if (inboxList != null) {
            for (InboxVo item : inboxList) {
                if (TYPE_NON_CONSUMABLE.equals(item.getType())) {
                    owned.add(item.getItemId());
                }
            }
        }

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        Set<String> kept = prefs.getStringSet(itemGroupId, new HashSet<String>());

        for (String sku : owned) {
            if (!kept.contains(sku)) {
                listener.onPurchase(sku);
            }
        }
        for (String sku : kept) {
            if (!owned.contains(sku)) {
                listener.onRefund(sku);
            }
        }

        prefs.edit().putStringSet(itemGroupId, owned).commit();
    }


    // interface classes below

    public static interface StateListener {
        // called after initialization with its success state
        public abstract void onInited(boolean bSuccess);

        // called when a product is purchased, or a non-consumable is found owned
        public abstract void onPurchase(String sku);

        // called when a non-consumable owned earlier is no longer in the inbox
        public abstract void onRefund(String sku);

        // called when a payment fails
        public abstract void onError(String sku, Error error);
    }


    public static final class Error {
        private Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private final int code;
    }

    public static enum PurchaseResponseCode {
        OK,
        NOT_INITED;

        public final boolean isSuccess() {
            return this == OK;
        }
    }
}

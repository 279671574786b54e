/*
 * Wraps the BazaarIAP singleton behind IPurchaseManager, and here the billing key is mandatory.
 * start checks the key and the listener, parses a game id and a map of product ids to consumable
 * flags from marker-delimited additionalParams, and passes them with a key built from keyBytes to
 * BazaarIAP.init. It then registers an activity listener that forwards onActivityResult to
 * BazaarIAP. The StateListener callbacks turn results into Const state codes for the stored
 * listener. enabled is set by start, onInited and stop, and it gates addPurchase.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.bazaar.BazaarIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BazaarPurchaseManager implements IPurchaseManager, BazaarIAP.StateListener {

    private static final boolean DEBUG = false;
    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false; // billing started?
    /**
     * Converted to a String in start and passed to BazaarIAP.init along with billingKey.
     */
    private static final byte[] keyBytes = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    public void requestProductsInfo() {
        Log.v("BazaarPurchaseManager", "requestProductsInfo");
    }

    /**
     * The empty-key check runs before the listener check, and both return false with no state
     * changed. After that start always returns true: it does not read enabled, and exceptions from
     * init are not caught.
     */
    public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams) {
        Log.v("_BZR_", "_BZR_ start");

        if (billingKey == null || billingKey.length() == 0) {
            Log.e(getClass().getName(), "_BZR_ Start failed. The billing key argument is EMPTY but Bazaar requires it");
            return false;
        }

        if (listener == null) {
            Log.e(getClass().getName(), "_BZR_ Start failed. listener == null");
            return false;
        }

        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "_BZR_ Possible error! need additionalParams!");
        }

        enabled = true;
        purchaseEventListener = listener;

        String gId = parseGameId(additionalParams);
        Hashtable<String, Boolean> products = parseConsumables(additionalParams);
        String key = new String(keyBytes);

        BazaarIAP.getInstance().init(products, HCApplication.getInstance(), billingKey, this, key, DEBUG, gId);

        HCApplication.addListener(activityEventListener);

        // Because the return value ignores enabled, an onInited(false) shows only through
        // isStarted.
        SystemClock.sleep(10L);

        return true;
    }

    public void stop() {
        BazaarIAP.getInstance().deinit();
        // Cleared whether or not start succeeded earlier.
        enabled = false;
        HCApplication.removeListener(activityEventListener);
    }

    public boolean isStarted() {
        return enabled;
    }

    /**
     * quantity and additionalParams are ignored. Returns true only when BazaarIAP accepts the
     * request; the outcome arrives later through onPurchase or onError.
     */
    public boolean addPurchase(String sku, int quantity, Hashtable<String, String> additionalParams) {
        boolean ok = false;
        if (!enabled) {
            Log.e("_BZR_ BazaarPurchaseManager", "_BZR_ addPurchase failed. not enabled!");
            return false;
        }

        if (sku != null && sku.length() > 0) {
            try {
                BazaarIAP.PurchaseResponseCode r = BazaarIAP.getInstance().purchase(sku);
                if (r.isSuccess()) {
                    ok = true;
                } else {
                    Log.e(getClass().getName(), "_BZR_ aP error: " + r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    public void finishTransaction(Object object) {
    }

    @Override
    public void onInited(boolean inited) {
        enabled = inited;
    }

    /**
     * These callbacks dereference purchaseEventListener, so they rely on a successful start.
     * Quantity is always reported as 1.
     */
    @Override
    public void onPurchase(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, sku, 1,
                Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, sku, 1,
                Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }

    /**
     * A null error is reported as FAILED; only isOnlineVerifyFailed gives FAILED_VERIFY.
     */
    @Override
    public void onError(String sku, BazaarIAP.Error error) {
        boolean onlineVerifyMode = (error != null && error.isOnlineVerifyFailed());
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, sku, 1,
                (onlineVerifyMode ? Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY : Const.ABILLING_PURCHASE_STATE_FAILED),
                null, null);
    }

    /**
     * Each non-null product gives sku, price and name, each followed by __FDLM2014__, then the
     * description followed directly by __RECDLM2014__. Null fields are left empty. Example: a, 1,
     * n, d gives a__FDLM2014__1__FDLM2014__n__FDLM2014__d__RECDLM2014__.
     */
    @Override
    public void onGotSkuDetails(BazaarIAP.ProductInfo[] skuList) {
        String result = "";
        if (skuList != null) {
            for (int i = 0; i < skuList.length; i++) {
                if (skuList[i] != null) {
                    result += (skuList[i].sku != null
                            ? skuList[i].sku : "") + "__FDLM2014__";
                    result += (skuList[i].price != null
                            ? skuList[i].price : "") + "__FDLM2014__";
                    result += (skuList[i].name != null
                            ? skuList[i].name : "") + "__FDLM2014__";
                    result += (skuList[i].description != null
                            ? skuList[i].description : "") + "__RECDLM2014__";
                }
            }
        }
        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_BAZAAR, result);
    }

    /**
     * Only onActivityResult is forwarded, and exceptions are printed and swallowed. Registered in
     * start and removed in stop.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                BazaarIAP.getInstance().onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final static String PRODUCTS_DELIMITER = ";";
    private final static String KS_DELIMITER = "=";

    /**
     * Returns the greedy match between NAME--BEGIN and NAME--END on one line, or null when an
     * argument is empty or nothing matches.
     */
    private final String getParamValue(String params, String paramName) {
        String value = null;
        if (params != null && params.length() > 0 && paramName != null && paramName.length() > 0) {
            try {
                Pattern p = Pattern.compile(paramName + "--BEGIN(.*)" + paramName + "--END");
                Matcher m = p.matcher(params);
                if (m.find()) {
                    value = m.group(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    private final String parseGameId(String params) {
        return getParamValue(params, "GID");
    }

    private final String parseVerifyUrl(String params) {
        return getParamValue(params, "VRFYURL");
    }

    private final String parseOVErrorText(String params) {
        return getParamValue(params, "ONLN_VRF_ER");
    }

    /**
     * PRDCTS holds ;-separated id=flag entries, where flag 1 marks a consumable. Example:
     * coins=1;noads=0;bad gives coins true and noads false. bad is dropped because it has one
     * part, and any entry with three parts is dropped too. A repeated id keeps its last flag. A
     * missing PRDCTS gives an empty map.
     */
    private final Hashtable<String, Boolean> parseConsumables(String params) {
        final Hashtable<String, Boolean> result = new Hashtable<String, Boolean>();
        String res = getParamValue(params, "PRDCTS");
        if (res != null && res.length() > 0) {
            try {
                String[] arr = res.split(PRODUCTS_DELIMITER);
                for (String str : arr) {
                    String[] ob = str.split(KS_DELIMITER);
                    if (ob != null && ob.length == 2 && ob[0] != null && ob[0].length() > 0) {
                        String key = ob[0];
                        boolean value = false;
                        try {
                            value = "1".equals(ob[1]);
                        } catch (Exception e) {
                        }
                        result.put(key, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}

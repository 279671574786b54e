/*
 * Wraps the AmazonIAP singleton behind IPurchaseManager. start reads a game id, a verify URL and a
 * SKU list from marker-delimited additionalParams and passes them to AmazonIAP.init with this
 * object as state listener. It also registers an activity listener that forwards resume and pause.
 * AmazonIAP reports back through onInited, onPurchase, onRefund, onError and onGotSkuDetails, and
 * each becomes a Const state code for the listener stored by start. The enabled flag is shared by
 * start, stop, onInited and addPurchase, and it gates purchases.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.amazon.AmazonIAP;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonPurchaseManager implements IPurchaseManager, AmazonIAP.StateListener {

    private static final String TAG = "AmIap_pm_";
    private static final boolean DEBUG = false;
    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * Raised by start before init, overwritten by onInited, and cleared by stop or by an init
     * exception.
     */
    private boolean enabled = false;

    public void requestProductsInfo() {
        Log.v("AmazonPurchaseManager", "requestProductsInfo");
    }

    /**
     * A null listener returns false with no state changed. Empty additionalParams only log; the
     * parsers then give null ids and an empty SKU list.
     */
    public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams) {
        boolean ok = false;
        if (listener == null) {
            Log.e(TAG, TAG + "Start failed. listener == null");
        } else {
            if (additionalParams == null || additionalParams.length() == 0) {
                Log.e(TAG, TAG + "Possible error! need additionalParams!");
            }
            enabled = true;
            purchaseEventListener = listener;
            String gId = parseGameId(additionalParams);
            String verifyUrl = parseVerifyUrl(additionalParams);
            Vector<String> skus = parseSKUs(additionalParams);
            try {
                AmazonIAP.getInstance().init(skus, HCApplication.getInstance(),
                        AmazonPurchaseManager.this, DEBUG, gId, verifyUrl);
                HCApplication.addListener(activityEventListener);
                // ok is read after this 10 ms pause, so an onInited(false) that lands before then
                // makes start return false. A later one only changes isStarted.
                SystemClock.sleep(10L);
                ok = enabled;
            } catch (Throwable e) {
                Log.e(TAG, TAG + "init error! => disable");
                e.printStackTrace();
                enabled = false;
            }
        }
        return ok;
    }

    public void stop() {
        HCApplication.removeListener(activityEventListener);
        AmazonIAP.getInstance().deinit();
        enabled = false;
    }

    public boolean isStarted() {
        return enabled;
    }

    /**
     * quantity and additionalParams are ignored. A null or empty SKU, a rejected response code or
     * an exception gives false; the purchase result arrives later through onPurchase or onError.
     */
    public boolean addPurchase(String sku, int quantity, Hashtable<String, String> additionalParams) {
        boolean ok = false;
        if (!enabled) {
            Log.e(TAG, TAG + "addPurchase failed. not enabled!");
        } else if (sku != null && sku.length() > 0) {
            try {
                AmazonIAP.PurchaseResponseCode r = AmazonIAP.getInstance().purchase(sku);
                if (r.isSuccess()) {
                    ok = true;
                } else {
                    Log.e(TAG, TAG + "GPPM error: " + r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    public void finishTransaction(Object object) {

    }

    /**
     * The callbacks below dereference purchaseEventListener, so start must have stored a listener
     * first.
     */
    @Override
    public void onInited(boolean inited) {
        enabled = inited;
    }

    @Override
    public void onPurchase(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1,
                Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1,
                Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }

    /**
     * A null error counts as a plain failure; only isOnlineVerifyFailed maps to FAILED_VERIFY.
     */
    @Override
    public void onError(String sku, AmazonIAP.Error error) {
        boolean onlineVerifyMode = (error!=null && error.isOnlineVerifyFailed());

        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1,
                (onlineVerifyMode ? Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY : Const.ABILLING_PURCHASE_STATE_FAILED),
                null, null);
    }

    /**
     * For each non-null product, sku, price, name and description each get __FDLM2014__ appended,
     * with null fields left empty, and then __RECDLM2014__ is added. Example: sku a, price 1, name
     * null, description d gives a__FDLM2014__1__FDLM2014____FDLM2014__d__FDLM2014____RECDLM2014__.
     * A null list still sends an empty string.
     */
    @Override
    public void onGotSkuDetails(AmazonIAP.ProductInfo[] skuList) {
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
                            ? skuList[i].description : "") + "__FDLM2014__";
                    result += "__RECDLM2014__";
                }
            }
        }
        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_AMAZON, result);
    }

    /**
     * Registered in start and removed in stop. AmazonIAP exceptions are printed and swallowed.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {
        public void onResume() {
            try {
                AmazonIAP.getInstance().onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onPause() {
            try {
                AmazonIAP.getInstance().onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the text between NAME--BEGIN and NAME--END, e.g. GID--BEGIN42GID--END gives 42. The
     * group is greedy and does not cross line breaks, so a repeated pair on one line yields
     * everything from the first BEGIN to the last END. Returns null on empty input or no match.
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
     * Splits PRDCTS on commas with no trimming: a,,b gives a, an empty entry and b. If PRDCTS is
     * missing, the result is an empty vector, never null.
     */
    private final Vector<String> parseSKUs(String params) {
        final Vector<String> result = new Vector<String>();
        String res = getParamValue(params, "PRDCTS");
        if (res != null && res.length() > 0) {
            try {
                String[] arr = res.split(","); // skus delimiter
                for (String str : arr) {
                    result.addElement(str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

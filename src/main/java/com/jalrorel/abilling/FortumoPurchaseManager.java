/*
 * Connects the static FortumoBase API to IPurchaseManager. start parses product definitions (id,
 * price, consumable flag) from marker-delimited additionalParams, keeps them in products and
 * passes them to FortumoBase.init. FortumoBase.purchase takes an index, so addPurchase maps a SKU
 * back to its position in that same vector. onEvent and onGotSkuDetails forward results to the
 * stored listener under the Fortumo type code. No activity listener is registered, so stop only
 * destroys FortumoBase and clears enabled.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.fortumo.FortumoBase;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FortumoPurchaseManager implements IPurchaseManager,
        FortumoBase.EventListener {

    private static final boolean DEBUG = false;

    public void requestProductsInfo() {
        Log.v("FortumoPurchaseManager", "requestProductsInfo");
    }

    // overridden methods

    public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams) {
        // A null listener returns false before anything is stored. Otherwise the listener and
        // products are stored even if init fails, and enabled follows init's result.
        Log.v("_fortumo_", "_fortumo_ start");
        boolean ok = false;
        if (listener == null) {
            Log.e(getClass().getName(), "_fortumo_ Start failed. listener == null");
            return false;
        }

        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "_fortumo_ Possible error! need additionalParams!");
        }

        purchaseEventListener = listener;

        products = parseProducts(additionalParams);
        boolean result = FortumoBase.init(products, this, HCApplication.getInstance(), DEBUG);
        Log.v("_f_ FPM", "_f_ FPM.s i:" + result);
        if (result) {
            enabled = true;
            SystemClock.sleep(10L);
            ok = true;
        } else {
            enabled = false;
        }
        return ok;
    }

    public void stop() {
        FortumoBase.destroy();
        enabled = false;
    }

    public boolean isStarted() {
        return enabled;
    }

    /**
     * The TITLE entry of additionalParams, or null, is passed as the title. A SKU missing from
     * products is passed as index -1. Only PurchaseResponseCode.OK gives true.
     */
    public boolean addPurchase(String sku, int quantity, Hashtable<String, String> additionalParams) {
        boolean ok = false;
        if (!enabled) {
            Log.e("_fortumo_ FortumoPurchaseManager",
                    "_fortumo_ addPurchase failed. not enabled!");
            return false;
        }

        if (sku != null && sku.length() > 0) {
            try {
                String title = (additionalParams == null ? null : additionalParams
                        .get("TITLE"));
                FortumoBase.PurchaseResponseCode r = FortumoBase.purchase(
                        getIndexBySku(sku), title,
                        HCApplication.getInstance());
                if (r == FortumoBase.PurchaseResponseCode.OK) {
                    ok = true;
                } else {
                    Log.e(getClass().getName(), "_fortumo_ aP error: " + r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    public void finishTransaction(Object object) {
    }

    // inner methods, overridden methods, etc..

    @Override
    public void onEvent(FortumoBase.Event e) {
        // Status 0 maps to PURCHASED and any other value to FAILED; e.params is passed on as the
        // last argument. Exceptions, including one from a listener that was never set, are printed
        // and swallowed.
        try {
            int state = (e.status == 0 ? Const.ABILLING_PURCHASE_STATE_PURCHASED
                    : Const.ABILLING_PURCHASE_STATE_FAILED);

            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_FORTUMO,
                    e.productId, 1, state, null, e.params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each non-null product gives id, price and title, each followed by __FDLM2014__, then
     * __RECDLM2014__. Example: gold, 0.99 and a null title give
     * gold__FDLM2014__0.99__FDLM2014____FDLM2014____RECDLM2014__.
     */
    @Override
    public void onGotSkuDetails(Vector<FortumoBase.Product> skuList) {
        String result = "";
        if (skuList != null) {
            for (int i = 0; i < skuList.size(); i++) {
                FortumoBase.Product ob = skuList.get(i);
                if (ob != null) {
                    result += (ob.id != null ? ob.id : "")
                            + "__FDLM2014__";
                    result += (ob.price != null ? ob.price : "")
                            + "__FDLM2014__";
                    result += (ob.title != null ? ob.title : "")
                            + "__FDLM2014__";
                    result += "__RECDLM2014__";
                }
            }
        }
        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_FORTUMO, result);
    }

    // variables

    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false; // billing started?
    /**
     * Set by start and searched by getIndexBySku, so each index is a product's position among the
     * valid PRDCTS entries.
     */
    private Vector<FortumoBase.Product> products = null;


    /**
     * Returns the greedy match between NAME--BEGIN and NAME--END on one line, or null when an
     * argument is empty or nothing matches.
     */
    private final String getParamValue(String params, String paramName) {
        String value = null;
        if (params != null && params.length() > 0 && paramName != null
                && paramName.length() > 0) {
            try {
                Pattern p = Pattern.compile(paramName + "--BEGIN(.*)"
                        + paramName + "--END");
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

    /**
     * Returns the first position whose id equals sku. It returns -1 if sku is null, if start has
     * not run, or if nothing matches.
     */
    private final int getIndexBySku(String sku) {
        int index = -1;
        if (sku != null && products != null) {
            for (int i = 0; i < products.size(); i++) {
                FortumoBase.Product p = products.get(i);
                if (sku.equals(p.id)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private final static String PRODUCTS_DELIMITER = ";";
    private final static String KS_DELIMITER = "=";

    /**
     * Reads ;-separated id=price=flag entries and keeps only those with exactly three parts and a
     * non-empty id and price. Flag 1 marks a consumable. Example: gold=0.99=1;gem=1.99=0 makes
     * gold consumable and gem not. split drops trailing empty parts, so gold=0.99= has two parts
     * and is skipped. Titles stay null.
     */
    private final Vector<FortumoBase.Product> parseProducts(String params) {
        final Vector<FortumoBase.Product> result = new Vector<FortumoBase.Product>();
        String res = getParamValue(params, "PRDCTS");
        if (res != null && res.length() > 0) {
            try {
                String[] arr = res.split(PRODUCTS_DELIMITER);
                for (String str : arr) {
                    String[] ob = str.split(KS_DELIMITER);
                    if (ob != null && ob.length == 3 && ob[0] != null
                            && ob[0].length() > 0 && ob[1] != null
                            && ob[1].length() > 0) {
                        String id = ob[0];
                        String price = ob[1];
                        boolean consumable = false;
                        try {
                            consumable = "1".equals(ob[2]);
                        } catch (Exception e) {
                        }
                        FortumoBase.Product p = new FortumoBase.Product(id, price, null, consumable);
                        result.addElement(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}

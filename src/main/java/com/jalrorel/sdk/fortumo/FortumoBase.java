/*
 * Static front for Fortumo payments. init stores the product list, listener and debug flag, then
 * posts the list back to the listener on the UI thread. purchase picks a product by index, sets
 * the given title on it and starts a FortumoA activity that carries it as a Parcelable. Payment
 * results arrive through FortumoR, which reads the package-visible listener and
 * activePurchaseActivity fields directly, without the class lock. destroy clears the products and
 * listener but leaves activePurchaseActivity as it is.
 */
package com.jalrorel.sdk.fortumo;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public final class FortumoBase {
    private static final String TAG = "_fortumoB_";

    public enum PurchaseResponseCode {
        OK, NOT_INITED, PRODUCT_NOT_SUPPORTED, GENERAL_ERROR
    }

    public interface EventListener {
        void onEvent(Event e);

        void onGotSkuDetails(Vector<Product> skuList);
    }

    public static final class Event {
        public final String productId;
        // 0: paid
        public final int status;
        /**
         * Every non-null extra of the status broadcast, turned into text by toString.
         */
        public final Hashtable<String, String> params;

        Event(String productId, int status, Hashtable<String, String> params) {
            this.productId = productId;
            this.status = status;
            this.params = params;
        }
    }

    public static final class Product implements Parcelable {
        public final String id;
        public final String price;
        public final String secret;
        public final boolean consumable;
        /**
         * Not final: purchase overwrites it with the caller's title each time, on the shared
         * object held in the products list.
         */
        public String title = null;

        public Product(String id, String price, String secret, boolean consumable) {
            this.id = id;
            this.price = price;
            this.secret = secret;
            this.consumable = consumable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in this order and CREATOR reads them back in the same order, so
            // changing one side breaks the other.
            dest.writeString(id);
            dest.writeString(price);
            dest.writeString(secret);
            dest.writeInt(consumable ? 1 : 0);
            dest.writeString(title);
        }

        public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
            public Product createFromParcel(Parcel in) {
                // Java evaluates constructor arguments left to right, so the reads follow the
                // write order; the title is read last, after the int.
                Product p = new Product(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
                p.title = in.readString();
                return p;
            }

            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }

    private static Vector<Product> products = null;
    static EventListener listener = null;
    static FortumoA activePurchaseActivity = null;
    private static boolean debug = false;

    private FortumoBase() {
    }

    /**
     * Returns false and changes nothing if any argument is null; calling it again replaces the
     * earlier products and listener.
     */
    public static synchronized boolean init(final Vector<Product> prods, final EventListener lst, Activity activity, boolean dbg) {
        if (prods == null || lst == null || activity == null) {
            Log.e(TAG, "init: null argument");
            return false;
        }
        products = prods;
        listener = lst;
        debug = dbg;
        // Fortumo knows the prices given: report them as the product details
        activity.runOnUiThread(new Runnable() {
            public void run() {
                lst.onGotSkuDetails(prods);
            }
        });
        return true;
    }

    public static synchronized void destroy() {
        products = null;
        listener = null;
    }

    public static synchronized PurchaseResponseCode purchase(int index, String title, Activity activity) {
        if (products == null || activity == null) {
            return PurchaseResponseCode.NOT_INITED;
        }
        // Example: with three products, index 3 or -1 gives PRODUCT_NOT_SUPPORTED.
        if (index < 0 || index >= products.size()) {
            return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        }
        Product product = products.get(index);
        product.title = title;
        try {
            Intent intent = new Intent(activity, FortumoA.class);
            intent.putExtra(FortumoA.EXTRA_PRODUCT, product);
            intent.putExtra(FortumoA.EXTRA_VERBOSE, debug);
            // OK only means the activity was started; the outcome arrives later through the
            // listener.
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "purchase error: " + e);
            return PurchaseResponseCode.GENERAL_ERROR;
        }
        return PurchaseResponseCode.OK;
    }

    public static synchronized void setActivePurchaseActivity(FortumoA activity) {
        activePurchaseActivity = activity;
    }
}

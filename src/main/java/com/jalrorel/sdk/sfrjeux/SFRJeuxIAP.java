/*
 * Wraps the PXInapp payment library in one process-wide object that a game uses to set up billing,
 * start purchases and learn their results through a StateListener. init checks and stores the
 * Options and loads the locally saved non-consumable SKUs. It then creates the library on the UI
 * thread and registers this object as the payment callback; if that succeeds it marks itself ready
 * and, on a background thread, fetches product details and payment status for the numeric SKU keys
 * of the consumable-flags table. purchase allows one payment in flight, tracked by activeSku, and
 * the library reports back through onPayment, which hands the result to a new thread that clears
 * consumables, records non-consumables, or shows an error dialog whose button reports onError.
 * Recorded non-consumables live in a Vector locked on itself and are saved to SharedPreferences as
 * a Base64 string of a count followed by UTF strings.
 */
package com.jalrorel.sdk.sfrjeux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class SFRJeuxIAP implements PXInapp.PaymentCallback {

    // preferences file name and key for saved non-consumable purchases
    private static final String RMS_NAME = new String(new byte[] {'s', 'n', '8', 'p', 'S', 'F', 'R', 'J', '_', 'F', 'F', '2', '0', '1', '4', '1', '1'});  


    /**
     * Prefix for every log line and for the messages of exceptions thrown by init.
     */
    private static final String DEBUG_TAG = new String(new byte[] {'S', 'J', '_', 'I'});
    
    
    /**
     * Created lazily by getInstance and then reused for the process lifetime; nothing here resets
     * it.
     */
    private static volatile SFRJeuxIAP inst = null;
    
    
    private Activity activity = null;
    private StateListener stateListener = null;
    /**
     * SKUs of non-consumables known to be owned; every read or write synchronizes on this Vector,
     * and savePurchasedProducts mirrors it to preferences after each change.
     */
    private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>();
    /**
     * The same Hashtable object passed in Options, not a copy. Its keys are the only SKUs queried
     * for details and status, and its values decide whether a SKU is consumable.
     */
    private Hashtable<String, Boolean> consumableFlags = null;
    
    /**
     * Set by init and cleared by deinit; isReadyToWork needs this and bReady both true.
     */
    private boolean bInited = false;
    /**
     * Becomes true only when setPaymentCallback returns 1, and guards the pause, resume and
     * destroy calls into the library.
     */
    private boolean bReady = false;
    
    private boolean debug = false;
    
    /**
     * SKU of the payment currently in flight, normalized to its integer form; while non-null,
     * purchase answers IN_PROGRESS. It is cleared by onPayment or when starting the payment fails.
     */
    private String activeSku = null;

    // singleton: use {@link getInstance} method
    private SFRJeuxIAP() {
    };

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized SFRJeuxIAP getInstance() {
        if (inst == null) {
            inst = new SFRJeuxIAP();
        }
        return inst;
    }
    
    
    /**
     * Can succeed only once: activity is never reset, so a second call throws
     * IllegalStateException even after deinit. Returns before the library exists; success or
     * failure arrives later through onInited on the UI thread.
     */
    public synchronized void init(final Activity act, final Options opt, final boolean dbg) {
        if (activity != null) {
            throw new IllegalStateException(DEBUG_TAG + " inited" );
        }
        if (opt == null) {
            throw new NullPointerException(DEBUG_TAG + " null options");
        }
        if (act == null) {
            throw new NullPointerException(DEBUG_TAG + " null cntxt"); 
        }
        if (opt.key == null || opt.key.trim().length() == 0) {
            throw new NullPointerException(DEBUG_TAG + " null key");
        }
        if (opt.stateListener == null) {
            throw new NullPointerException(DEBUG_TAG + " null lst"); 
        }
        
        activity = act;
        debug = dbg;
        consumableFlags = opt.consumableFlags;
        stateListener = opt.stateListener;
        bInited = true;
        
        // Loaded before the library starts, so the stored list is in place when
        // queryProductsStatus later syncs it against the library's payment state.
        loadPurchasedProducts();
        
        act.runOnUiThread(new Runnable(){
            public void run() {
                if (debug) System.out.println(DEBUG_TAG + " init.runOnUiThread... k='" + opt.key + "', t=" + opt.test);
                
                PXInapp.create(act, opt.key, 0, opt.test);
                
                int res = PXInapp.setPaymentCallback(SFRJeuxIAP.this);
                // Only 1 counts as success; any other value leaves bReady false, and every
                // purchase then returns NOT_INITED.
                if (res == 1) {
                    bReady = true;
                    
                    if (stateListener != null)
                        stateListener.onInited(true);
                    

                    // do inventory check in background thread
                    new Thread() { public void run() {
                        // Checked again because deinit may run before this thread starts.
                        if (isReadyToWork()) {
                            // Details then status run in order on this one thread, so
                            // onGotSkuDetails fires before any purchases restored at startup are
                            // processed.
                            queryProductsDetails();
                            queryProductsStatus();
                        } }
                    }.start();
                } else {
                    System.out.println(DEBUG_TAG + "  init.runOnUiThread ERROR: " + res);
                    
                    if (stateListener != null)
                        stateListener.onInited(false);
                }
                return;
            }
        });
        
        Thread.yield();
    }


    /**
     * Only clears bInited; the library stays created and bReady stays true, so onPause, onResume
     * and onDestroy still forward to the library.
     */
    public synchronized void deinit() {
        bInited = false;
    }


    /**
     * OK only means the payment was started; the real outcome arrives through onPayment. The SKU
     * must parse as a decimal integer: for "12" activeSku becomes "12" and initiatePayment(12)
     * runs, while "abc" or "-1" both give -1 from str2int, start nothing, and return
     * GENERAL_ERROR.
     */
    public synchronized PurchaseResponseCode purchase(final String sku, final String playload) {
        if (debug) System.out.println(DEBUG_TAG + " p(" + sku + ", " + playload + ")...");

        PurchaseResponseCode result = PurchaseResponseCode.GENERAL_ERROR;
        if (!isReadyToWork()) {
            result = PurchaseResponseCode.NOT_INITED;
        } else if (sku == null || sku.length() == 0) {
            result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        } else if (activeSku != null) {
            // prevent multiple simultaneous purchases
            result = PurchaseResponseCode.IN_PROGRESS;
        } else {
            
            // Parsing normalizes the SKU, so "012" is tracked as "12".
            int iSku = str2int(sku, -1);
            
            try {
                if (iSku != -1) {
                    activeSku = "" + iSku;
                    
                    int rz = PXInapp.initiatePayment(iSku);
                    if (rz >= 0) {
                        result = PurchaseResponseCode.OK;
                    } else {
                        activeSku = null;
                        System.out.println(DEBUG_TAG + "  p(" + sku + ", " + playload + ") ERROR: " + rz);
                        // For this code a restore is started in the background and the caller
                        // still gets GENERAL_ERROR; -1 maps to IN_PROGRESS, and any other negative
                        // result stays GENERAL_ERROR.
                        if (rz == -116) {
                            // product already exists
                            // probably should restore purchases
                            restorePurchases();
                        } else if (rz == -1) {
                            result = PurchaseResponseCode.IN_PROGRESS;
                        }
                    }
                }
            } catch (Exception e) {
                activeSku = null;
                System.out.println(DEBUG_TAG + " p(" + sku + ", " + playload + ") exc=" + e);
                e.printStackTrace();
            }
        }
        
        if (debug) System.out.println(DEBUG_TAG + "  p() result:" + result);
        
        return result;
    }
    

	/**
	 * Not synchronized and returns at once. The stored list is emptied and saved before the status
	 * query, so every non-consumable still reported as paid comes back through onPurchase. None of
	 * them can trigger onRefund, because the list it is compared against is empty.
	 */
	public void restorePurchases() {
		// do in background thread
		new Thread() {
			public void run() {
				if (isReadyToWork()) {
					// remove purchased first:
					clearPurchasedProducts();
					// then restore.
					queryProductsStatus();
				}
			}
		}.start();
	}
    
	
	/**
	 * Forwards the lifecycle only when the library accepted the callback; without that nothing was
	 * set up to pause.
	 */
	public void onPause() {
		if (bReady) {
			PXInapp.pause();
		}
	}
	
	public void onResume() {
		if (bReady) {
			PXInapp.resume();
		}
	}
	
	public void onDestroy() {
		if (bReady) {
			PXInapp.destroy();
		}
	}
	
	
    /**
     * activeSku is read and cleared on the calling thread before the worker starts, so a new
     * purchase may begin while this result is still being handled.
     */
    @Override
    public void onPayment(final PXInappProduct product, final int rcode) {
    	final String currentSku = activeSku;
    	activeSku = null;
    	
        // handle on background thread
        new Thread() {
            public void run() {
                if (isReadyToWork()) {
                    try {
                        if (debug) System.out.println(DEBUG_TAG + " onPayment(" + product + ", " + rcode + ")");
                        else System.out.println(DEBUG_TAG + " oP-" + (product == null ? 0 : 1) + "/" + rcode);
                        
                        // Success needs both a product and a non-negative code; processPurchase
                        // catches its own exceptions, so this path returns and no error dialog
                        // follows.
                        if (product != null && rcode >= 0) {
                            processPurchase(product);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String sku = currentSku;

                    // Prefer the library's product id over the SKU remembered from purchase; a
                    // negative id keeps the remembered one, which may be null.
                    if (product != null && product.id >= 0) {
                        sku = "" + product.id;
                    }

                    // handleError acts only on negative codes, so a null product with a
                    // non-negative code produces no callback at all.
                    handleError(product, rcode, sku);
                }
            }
        }.start();
    }
    
    private final boolean isReadyToWork() {
        return bReady && bInited;
    }


    /**
     * Every SKU for which checkPayment returns a non-negative value is treated as paid and passed
     * to processInventory. When consumableFlags is null or empty the list stays null,
     * processInventory is skipped, and the stored non-consumables are neither confirmed nor
     * refunded.
     */
    private void queryProductsStatus() {
        try {
        	List<String> alUnpaidSkus = null;
        	
            if (consumableFlags != null && consumableFlags.size() > 0) {
                alUnpaidSkus = new ArrayList<String>();
                
                Enumeration<String> enumeration = consumableFlags.keys();
                while (enumeration.hasMoreElements()) {
                    String sku = enumeration.nextElement();
                    if (sku != null && sku.length() > 0) {
                        if (debug) System.out.println(DEBUG_TAG + " qPS:  mS.a(" + sku + ")");
                        
                        int iSku = str2int(sku, -1);
                        // Keys that fail to parse give -1 and are only logged.
                        if (iSku >= 0) {
                            int pr = PXInapp.checkPayment(iSku);
                            if (pr >= 0) {
                                // unpaid payment:
                                alUnpaidSkus.add("" + iSku);
                            } else if (debug) {
                                System.out.println("... " + DEBUG_TAG + " qPS ('" + sku + "') FALSE : " + pr + " / " + getErrorString(pr));
                            }
                        } else {
                            System.out.println("... " + DEBUG_TAG + " qPS err: bogus sku '" + sku + "'");
                        }
                    }
                }
            }
            
            if (alUnpaidSkus != null) {
            	processInventory(alUnpaidSkus);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return;
    }
    
    
    /**
     * The listener gets an array holding one entry per SKU the library knows, possibly empty. It
     * gets null if an exception interrupts the loop, because pids is assigned only after the whole
     * loop.
     */
    private void queryProductsDetails() {
    
        ProductInfo[] pids = null;
        
        try {
            
            final Vector<ProductInfo> vPids = new Vector<ProductInfo>();
            
            if (consumableFlags != null && consumableFlags.size() > 0) {
                Enumeration<String> enumeration = consumableFlags.keys();
                
                while (enumeration.hasMoreElements()) {
                    String sku = enumeration.nextElement();
                    if (sku != null && sku.length() > 0) {
                        if (debug) System.out.println(DEBUG_TAG + " qPD:  mS.a(" + sku + ")");
                        
                        int iSku = str2int(sku, -1);
                        if (iSku >= 0) {
                            PXInappProduct inAppProduct = PXInapp.getInappProduct(iSku);
                            
                            if (inAppProduct != null) {
                                ProductInfo dtls = new ProductInfo();
                                // Keeps the key exactly as written in the table, not the
                                // normalized integer form.
                                dtls.sku = sku;
                                dtls.price = inAppProduct.priceString;
                                dtls.name = null;
                                dtls.description = inAppProduct.descriptionString;
                                
                                vPids.add(dtls);
                                
                                if (debug) System.out.println(DEBUG_TAG + " pSD *** dtls:'" + dtls + "'");
                            } else {
                                System.out.println("... " + DEBUG_TAG + " qPD ('" + sku + "') err: can't find inapp product - " + iSku);
                            }
                        } else {
                            System.out.println("... " + DEBUG_TAG + " qPD err: bogus sku '" + sku + "'");
                        }
                    }
                }
            }
            
            pids = new ProductInfo[vPids.size()];
            for (int i = 0; i < pids.length; i++) {
                pids[i] = vPids.elementAt(i);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (stateListener != null)
            stateListener.onGotSkuDetails(pids);
        
        return;
    }
    
    
    private String getRMSName() {
        return RMS_NAME;
    }


    // here we have to check if we in-app purchased the product; 
    // also we can consume unconsumed purchases.
    // Note that we do not use skuDetails, so we don't need to worry about 
    // getting purchase list before getting sku details lists.
    // processing may be a long task, so do it in a worker thread
    private final void processInventory(final List<String> alPurchasedSkus) {
        // The list is handed to the new thread without a copy; queryProductsStatus builds a fresh
        // list on each call, so the worker is its only user afterwards.
        new Thread() {
            public void run() {
                processInventoryProc(alPurchasedSkus);
                return;
            }
        }.start();
        
        Thread.yield();
    }


    /**
     * Example: stored {"5","3"}, paid {"5","7","9"}, with "9" consumable and "7" not. Then "7" is
     * added and reported by onPurchase, "3" is removed and reported by onRefund, the list is saved
     * once, and "9" is cleared and reported by onPurchase.
     */
    private final void processInventoryProc(final List<String> alPurchasedSkus) {
        if (debug) System.out.println(DEBUG_TAG + " pIP:" + alPurchasedSkus);

        try {
            // 1) separate consumables and non-consumables
            final Vector<String> unconsumPurchases = new Vector<String>();
            final Vector<String> consumPurchases = new Vector<String>();

            separatePurchases(alPurchasedSkus, consumPurchases, unconsumPurchases);

            // 2) sync internal non-consumes with inventory
            // 2a) add new
            // 2b) remove non-existing
            
            // need lock here:
            synchronized (alreadyPurchasedNonConsumable) {
                // do save in case of modifications only
                boolean toSave = false;

                try {
                    for (String purchasedSku : unconsumPurchases) {
                        if (!alreadyPurchasedNonConsumable.contains(purchasedSku)) {
                            // new non-consumable
                            alreadyPurchasedNonConsumable.add(purchasedSku);
                            toSave = true;
                            stateListener.onPurchase(purchasedSku);
                        }
                    }

                    // The iterator's remove is used so the Vector can shrink during the scan
                    // without a ConcurrentModificationException; the surrounding lock keeps other
                    // threads out.
                    for (Iterator<String> iterator = alreadyPurchasedNonConsumable.iterator(); iterator.hasNext();) {
                        final String recent = iterator.next();

                        if (!unconsumPurchases.contains(recent)) {
                            if (debug) System.out.println("..." + DEBUG_TAG + " pIP rfnd: " + recent);
                            
                            iterator.remove();
                            toSave = true;
                            stateListener.onRefund(recent);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("..." + DEBUG_TAG + " pIP NC exc: " + e);
                    e.printStackTrace();
                } finally {
                    // save for future
                    if (toSave) {
                        savePurchasedProducts();
                    }
                }
            }

            // 3) consume those purchases that are consumable
            for (String sku : consumPurchases) {
                processConsumablePurchase(sku, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }


    // trivial, separates purchases by type
    // no params must be null
    private final void separatePurchases(final List<String> alPurchases, final Vector<String> vConsumables, final Vector<String> vNonConsumables) {
        // Any null argument makes the call do nothing, and empty or null SKUs are logged and
        // dropped.
        if (alPurchases != null) {
            if (vConsumables != null) {
                if (vNonConsumables != null) {
                    for (String sku : alPurchases) {
                        if (sku != null && sku.length() > 0) {
                            // A SKU absent from consumableFlags counts as non-consumable, because
                            // isConsumable returns false for it.
                            if (isConsumable(sku)) {
                                vConsumables.add(sku);
                            } else {
                                vNonConsumables.add(sku);
                            }
                        } else {
                            System.out.println(DEBUG_TAG + " sP bogus sku:" + sku);
                        }
                    }
                }
            }
        }
    }


    // second thread work here
    private final void processPurchase(final PXInappProduct product) {
        if (debug) System.out.println(DEBUG_TAG + " pP: " + product);

        try {
            if (isReadyToWork()) {
                // The product id becomes the SKU string used for the consumable lookup and for the
                // listener calls.
                String sku = "" + product.id;

                if (isConsumable(sku)) {
                    processConsumablePurchase(sku, true);
                } else {
                    processNonConsumablePurchase(sku);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the SKU and always saves, even when the listener throws, because the save runs in
     * finally.
     */
    private final void processNonConsumablePurchase(final String sku) {
        // non-consumable purchases are remembered in local storage
        synchronized (alreadyPurchasedNonConsumable) {
            try {
                alreadyPurchasedNonConsumable.add(sku);
                stateListener.onPurchase(sku);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                savePurchasedProducts();
            }
        }

        return;
    }

    // consumable purchases must be cleared, otherwise they can not be
    // re-purchased!
    // Note: we don't store them
    private final void processConsumablePurchase(final String sku, final boolean fromPurchase) {
        if (debug) System.out.println(DEBUG_TAG + " processConsumablePurchase(" + sku + ", " + fromPurchase + ")");

        // A negative clearPayment result is only logged, and the SKU is still reported through
        // onPurchase. Only an exception becomes an Error with code 102 and a null message, which
        // the dialog shows as "unknown error".
        if (isReadyToWork()) {
            Error err = null;

            try {
                int iSku = str2int(sku, -1);
                int x = PXInapp.clearPayment(iSku);
                if (x < 0) {
                    System.out.println("... " + DEBUG_TAG + " ppp cons err1: " + x);
                }
            } catch (Exception ee) {
                System.out.println("... " + DEBUG_TAG + " ppp cons err2: " + ee);
                ee.printStackTrace();
                err = new Error(102, null);
            }

            // and finally
            if (err != null) {
                if (fromPurchase)
                    showErrorMessageAndCallListener(sku, err, stateListener);
            } else {
                stateListener.onPurchase(sku);
            }
        }

        return;
    }
    
    /**
     * A SKU with no entry makes get return null, and unboxing that throws NullPointerException, as
     * does a null table; both are caught here and give false.
     */
    private boolean isConsumable(String sku) {
        boolean b = false;
        try {
            b = consumableFlags.get(sku);
        } catch (Exception e) {
        }
        
        return b;
    }


    /**
     * The SKU comes from the product id when a product is present, otherwise from the SKU passed
     * in; the message comes from getErrorString through the one-argument Error constructor.
     */
    private final void handleError(final PXInappProduct product, final int rcode, final String currentSku) {
        if (debug) System.out.println(DEBUG_TAG + " handleError(" + product + ", " + rcode + ", " + currentSku + ")");
        else System.out.println(DEBUG_TAG + " hE-" + (product == null ? 0 : 1) + "/" + rcode);
        
        if (rcode < 0)
            try {
            	String sku = (product == null ? null : "" + product.id);
                showErrorMessageAndCallListener(sku != null ? sku : currentSku, new Error(rcode), stateListener);
            } catch (Exception e) {
                System.out.println(DEBUG_TAG + " hE-exception");
                e.printStackTrace();
            }
        return;
    }

    private final void showErrorMessageAndCallListener(final String sku, final Error error, final StateListener listener) {
        if (debug) System.out.println(DEBUG_TAG + " showErrorMessageAndCallListener(" + sku + ", " + error + ", " + listener + ")");
        else System.out.println(DEBUG_TAG + " sEMACL-(" + sku + ", " + error + ", " + listener + ")");
        
        // An error with no message, such as the 102 error from a failed clear, shows "unknown
        // error".
        String m = error == null ? null : error.getMessage();
        if (m == null || m.length() < 1) m = "unknown error";
        
        // The button label comes from the library's UI text, with "OK" used when that is missing
        // or empty.
        String OK = PXInapp.getUIText(43);
        if (OK == null || OK.length() < 1) OK = "OK";
        
        final String message = m;
        final String fOK = OK;
        
        // The dialog must be built on the UI thread, and this method is called from worker
        // threads.
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	if (debug) System.out.println(DEBUG_TAG + " sEMACL-MB-runOUT m='" + message + "', OK='" + fOK + "'");
            	
                final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

                dlgAlert.setMessage(message);
                dlgAlert.setPositiveButton(fOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onError fires only when the button is pressed; the dialog is not
                        // cancelable, so back or an outside tap cannot dismiss it without
                        // reporting.
                        if (listener != null) {
                            System.out.println(" " + DEBUG_TAG + " emb onClick");
                            listener.onError(sku, error);
                        }
                    }
                });
                dlgAlert.setCancelable(false);
                dlgAlert.show();
            }
        });
        
        Thread.yield();
    }
    
    
    /**
     * Format: a 4-byte count, then one writeUTF per SKU, which is a 2-byte length plus the encoded
     * bytes. Example: {"5","12"} gives 4 + 3 + 4 = 11 bytes before Base64. commit writes
     * synchronously on the calling thread.
     */
    private final void savePurchasedProducts() {
        // save for future
        synchronized(alreadyPurchasedNonConsumable) {
            try {
                final ByteArrayOutputStream bboss = new ByteArrayOutputStream();
                final DataOutputStream boss = new DataOutputStream(bboss);
                
                boss.writeInt(alreadyPurchasedNonConsumable.size());
                for (int i = 0; i < alreadyPurchasedNonConsumable.size(); i++) {
                    boss.writeUTF(alreadyPurchasedNonConsumable.elementAt(i));
                }
                
                String str = new String(Base64.encode(bboss.toByteArray()));
                
                SharedPreferences prefs = activity.getSharedPreferences(getRMSName(), Activity.MODE_PRIVATE);
                
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getRMSName(), str);
                editor.commit();
                
            } catch (Exception e) {
                if (debug) System.out.println(DEBUG_TAG + " ssp err");
                e.printStackTrace();
            }
        } 
    }


    /**
     * Reads back the format written by savePurchasedProducts. Any failure is swallowed, so a
     * damaged value leaves the SKUs read before the failure, or an empty list.
     */
    private final void loadPurchasedProducts() {
        synchronized(alreadyPurchasedNonConsumable) {
            try {
                alreadyPurchasedNonConsumable.clear();
                
                // assume this place for non performance-critical code
                SharedPreferences prefs = activity.getSharedPreferences(getRMSName(), Activity.MODE_PRIVATE);
                
                String str = prefs.getString(getRMSName(), null);
                if (str != null) {
                
                    byte[] data = Base64.decode(str);
    
                    if (data != null && data.length > 0) {
                        final DataInputStream bis = new DataInputStream(new ByteArrayInputStream(data));
                        
                        final int count = bis.readInt();
                        for (int i = 0; i < count; i++) {
                            alreadyPurchasedNonConsumable.addElement(bis.readUTF());
                        }
                    }
                }
            } catch (Exception e) {
                if (debug) System.out.println(DEBUG_TAG + " lpp err");
                // but no exception here
            }
        }

        return;
    }
    
    
    /**
     * Clearing and saving happen under one lock, so no other thread sees the emptied list before
     * it is written.
     */
    private final void clearPurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            alreadyPurchasedNonConsumable.clear();
            savePurchasedProducts();
        }
    }
    
    
    /**
     * Library text comes first. Without it, -1 to -6 get fixed names and any other code becomes
     * "Error " plus the number; for example -4 gives "PAYMENT_TIMEOUT" and -116 gives "Error
     * -116".
     */
    private static final String getErrorString(int error) {
        String str = PXInapp.getUIPaymentErrorText(error);
        
        if (str == null || str.length() == 0) {
            str = "Error " + error;
            
            switch(error) {
            case -6:
                str = "PAYMENT_OFFER_NOT_AVAILABLE";
                break;
            case -5:
                str = "PAYMENT_INSUFFICIENT_CREDIT";
                break;
            case -4:
                str = "PAYMENT_TIMEOUT";
                break;
            case -3:
                str = "PAYMENT_ERROR";
                break;
            case -2:
                str = "PAYMENT_NOT_CREATED";
                break;
            case -1:
                str = "PAYMENT_IN_PROGRESS";
                break;
            }
        }
        
        return str;
    }
    
    /**
     * Any parse failure, including null input, prints a stack trace and returns defVal, so a
     * string equal to defVal cannot be told apart from bad input.
     */
    private static final int str2int(final String s, final int defVal) {
        int ret = defVal;
        try {
            ret = Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    // interface classes below
    
    public static interface StateListener {
        // called after initialization with its success state
        public abstract void onInited(boolean bSuccess);

        // called when a product is purchased or restored
        public abstract void onPurchase(String sku);

        // called when a non-consumable purchased earlier is no longer in the inventory
        // otherwise is never called
        public abstract void onRefund(String sku);
        
        // if error occured than onError will be called with error description
        public abstract void onError(String sku, Error error);
        
        /**
         * Called once after init succeeds, from the background thread; the array may be null or
         * empty.
         */
        public abstract void onGotSkuDetails(ProductInfo[] productDetails);
    }


    /**
     * code is either a negative library result or 102 from a failed consumable clear; message may
     * be null for the latter.
     */
    public static final class Error {
        private Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        private Error(int code) {
            this(code, SFRJeuxIAP.getErrorString(code));
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Always false; no path here marks an error as a user cancellation.
         */
        public boolean isUserCanceled() {
            return false;
        }

        private int code;
        private String message;
    }
    
    /**
     * Result of purchase only; OK means the payment was started, not that it completed.
     */
    public static enum PurchaseResponseCode {
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR,
        IN_PROGRESS;

        public final boolean isSuccess() {
            return this == OK;
        }
    }
    
    /**
     * init requires a non-blank key and a non-null stateListener; consumableFlags keys should be
     * decimal SKU strings, and test is passed straight to PXInapp.create.
     */
    public static class Options {
        public String key = null;
        public Hashtable<String, Boolean> consumableFlags = null;
        public StateListener stateListener = null;
        public boolean test = false;
    }

    /**
     * queryProductsDetails fills sku, price and description and always leaves name null.
     */
    public static class ProductInfo {
        public String sku = null;
        public String price = null;
        public String name = null;
        public String description = null;
        
        public ProductInfo() {
        }
        
        public ProductInfo(String sku, String price, String name, String description) {
            this.sku = sku;
            this.price = price;
            this.name = name;
            this.description = description;
        }
        
        @Override
        public String toString() {
            return "{PI: '" + sku + "', '" + price + "','" + name + "','" + description + "'}";
        }
    }
}

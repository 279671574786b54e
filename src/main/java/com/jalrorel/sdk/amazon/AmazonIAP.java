/*
 * Wraps the Amazon Appstore in-app purchasing service in a singleton: init stores the SKU list and
 * the host callbacks, registers a listener, then requests product data, user data and purchase
 * updates. Each asynchronous service response is handed to its own worker thread and processed one
 * at a time under a shared lock. Receipts from purchases and from purchase updates take one path:
 * consumables and entitlements are checked with a signed request to a verification server,
 * recorded in local data sources, confirmed back to the service as fulfilled and reported through
 * StateListener. Canceled receipts become refunds, and other failures become Error objects.
 */
package com.jalrorel.sdk.amazon;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class AmazonIAP
{

// [ КОНСТАНТЫ
//===========================================================================]

    private static final String TAG = "AmIap_";   

    private static final boolean VERIFY_PURCHASE_ONLINE = true;  // проверка покупки на своём сервере

    /**
     * Store identifier mixed into both the request signature and the expected server reply, and
     * substituted for the [sid] placeholder in the verification URL.
     */
    private static final int    VERIFY_PURCHASE_ONLINE_STORE_ID = 6;
    /**
     * Bytes appended when building the expected server reply, so that a valid reply hashes them
     * together with the request fields.
     */
    private static final byte[] TRUE = {'t', 'r', 'u', 'e'};
    /**
     * Verification endpoint used whenever init received a null or empty vrfyUrl.
     */
    private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = {'h', 't', 't', 'p', ':', '/', '/', 'v', 'e', 'r', 'i', 'f', 'y', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 't', 'o', 'r', 'e', '_', 'v', 'e', 'r', 'i', 'f', 'y', '/'};
    /**
     * Query-string template whose bracketed placeholders are filled in by
     * verifyReceiptFromYourService.
     */
    private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = {'v', '=', '2', '&', 'a', 'c', 't', 'i', 'o', 'n', '=', 's', 't', 'o', 'r', 'e', '_', 'v', 'e', 'r', 'i', 'f', 'y', '&', 'd', 'a', 't', 'a', '=', '[', 'd', ']', '&', 's', 'i', 'g', 'n', '=', '[', 's', ']', '&', 't', 'i', 'm', 'e', '=', '[', 't', ']', '&', 'g', 'a', 'm', 'e', '_', 'i', 'd', '=', '[', 'g', 'i', 'd', ']', '&', 's', 't', 'o', 'r', 'e', '_', 'i', 'd', '=', '[', 's', 'i', 'd', ']', '&', 't', 'a', 'g', '=', '[', 't', 'a', 'g', ']', '&', 's', 'a', 'n', 'd', 'b', 'o', 'x', '=', '[', 's', 'a', 'n', 'd', 'b', 'o', 'x', ']'};
    

    /**
     * Code for receipts that are missing or that could not be processed for a reason other than
     * verification or refund.
     */
    private static final int    ERROR_CODE_DEFAULT                   = 111;
    /**
     * Code for a receipt that the verification server did not confirm; Error.isOnlineVerifyFailed
     * tests for exactly this value.
     */
    private static final int    ERROR_CODE_ONLINE_VERIFY_FAILED      = 101;


// [ ПЕРЕМЕННЫЕ
//===========================================================================]

    //Amazon Sandbox
    private static final String SANDBOX_ONL_VERIFY_USER_ID    = "LRyD0FfW_3zeOlfJyxpVll-Z1rKn6dSf9xD3mUMSFg0=";
    /**
     * Paired with the user id above, this replaces the real user and receipt ids in verification
     * requests made in sandbox mode.
     */
    private static final String SANDBOX_ONL_VERIFY_RECEIPT_ID = "wE1EG1gsEZI9q9UnI5YoZ2OxeoVKPdR5bvPMqyKQq5Y=:1:11";

    /**
     * One listener instance is registered with PurchasingService in setupIAP, and it forwards
     * every response to the _proc handlers of this object.
     */
    private final MyPurchasingListener purchasingListener = new MyPurchasingListener();

    
    //список товаров
    private Vector<String> skus = null;

    /**
     * Receives all results; apart from onInited, its methods are called on worker threads rather
     * than on the thread that called init.
     */
    private StateListener stateListener = null;
    private Activity activity = null;

    /**
     * Local store of consumable receipts and their status (PAID, FULFILLED, UNAVAILABLE), used to
     * grant each receipt only once.
     */
    private PurchaseDataSource dataSourceConsumable = null;
    /**
     * Local store of entitlement records keyed by receipt id, holding purchase and cancel times in
     * milliseconds, with -1 meaning none.
     */
    private EntitlementsDataSource dataSourceEntitlement = null;

    /**
     * Gates verbose logging and the sandbox id substitution; init sets it from
     * PurchasingService.IS_SANDBOX_MODE.
     */
    private boolean debug = false;    
    private String gameId = null; 
    /**
     * Base verification URL; it may be null, in which case the built-in default is used.
     */
    private String vrfyUrl = null; 
    
    /**
     * Set once by init and never cleared; onResume, onPause and purchase do nothing useful until
     * it is true.
     */
    private boolean inited = false;
    /**
     * Last user id reported by a successful user-data response, used as a fallback when a
     * receipt's user data carries a blank id.
     */
    private String activeUserId = null; 
    /**
     * SKU of the single purchase in flight; purchase sets it, and onPurchaseResponse_proc clears
     * it whatever the outcome.
     */
    private String activeSku = null;
    
    
    
// [ ЭКЗЕМПЛЯР КЛАССА
//===========================================================================]

    private static volatile AmazonIAP inst = null;

    private AmazonIAP()
    {
        super();
    }

    /**
     * Lazily creates the one instance; the method lock makes sure concurrent first calls receive
     * the same object.
     */
    public static synchronized AmazonIAP getInstance()
    {
        if (null == inst) inst = new AmazonIAP();
        return inst;
    }

    
// [ СТРУКТУРЫ ДАННЫХ
//===========================================================================]


//===========================================================================]
    public static class ProductInfo
    {
        public String sku = null;
        public String price = null;
        public String name = null;        
        public String description = null;
        
        public ProductInfo()
        {
            super();
        }
        
        public ProductInfo(final String sku, final String price, final String name, final String description)
        {
            super();
            this.sku = sku;
            this.price = price;
            this.name = name;
            this.description = description;
        }
        
        @Override
        public String toString()
        {
            return "{"+TAG+" PI: '"+this.sku+"', '"+this.price+"','"+this.name+"','"+this.description+"'}"; 
        }
    }
    
    
//===========================================================================]
    public interface StateListener
    {
        /**
         * onInited is called synchronously from init, before any product, user or receipt data has
         * arrived.
         */
        public void onInited(boolean result);
        public void onGotSkuDetails(ProductInfo[] info);
        public void onPurchase(final String sku);
        public void onRefund(final String sku);
        public void onError(final String sku, final Error error);
    }
    
    
//===========================================================================]
    public static enum PurchaseResponseCode
    {
        /**
         * OK only means the request was handed to PurchasingService; the real result arrives later
         * through StateListener.
         */
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED, 
        GENERAL_ERROR,
        IN_PROGRESS;
        
        public final boolean isSuccess()
        {
            return this == OK;
        }
    }    
    
    
    //===========================================================================]
    public synchronized void init(final Vector<String> lSkus,
                     final Activity lactivity,
                     final StateListener lstateListener,
                     final boolean debug,
                     final String gid,
                     final String vrfyUrl)        
    {
        // The full argument dump is logged only when the debug argument is true, which is the only
        // place that argument is read.
        if (debug)
            Log.d(TAG, ""+TAG+".init("+lSkus+", "+lactivity+", "+ lstateListener +", "+ debug +", "+gid+", "+ vrfyUrl +")"); 
        else
            Log.d(TAG, TAG+".i >>>");
        
        // A second init call fails instead of registering the listener again.
        if (inited)
        {
            throw new IllegalStateException(TAG+" inited");
        }
        
        if (lSkus == null)
        {
            throw new NullPointerException(TAG+" null skus");
        }
        
        if (lactivity == null)
        {
            throw new NullPointerException(TAG+" null activity");
        }

        if (lstateListener == null)
        {
            throw new NullPointerException(TAG+" null stateListener");
        }

        
        if (gid == null)
        {
            throw new NullPointerException(TAG+" null gid");
        }
        
        // vrfyUrl is not checked, since a null value falls back to the default endpoint during
        // verification.
        this.skus = lSkus;
        this.activity = lactivity;
        
        this.stateListener = lstateListener;
        // Logging and sandbox behaviour follow the service's sandbox flag, not the debug argument.
        this.debug = PurchasingService.IS_SANDBOX_MODE;
        this.gameId = gid;
        this.vrfyUrl = vrfyUrl;
        this.activeUserId = null;
        this.activeSku = null;
        
        // Both data sources are built on the application context so that they do not hold on to
        // the activity.
        this.dataSourceConsumable = new PurchaseDataSource(this.activity.getApplicationContext());
        this.dataSourceEntitlement = new EntitlementsDataSource(this.activity.getApplicationContext());
        
        // Must be set before onResume runs, because onResume returns early while inited is false.
        this.inited = true;

        // Registers the listener and requests product data; onResume then opens the data sources
        // and asks for user data and purchase updates.
        setupIAP();
        onResume();   

        // Reports success right away; product details come later through onGotSkuDetails.
        this.stateListener.onInited(true);
        
        Log.d(TAG, TAG+".i <<<");
    }    
    
    //===========================================================================]
    public synchronized void deinit()
    {
        Log.d(TAG, ""+TAG+".d");
    }
    
    //===========================================================================]
    public synchronized PurchaseResponseCode purchase(final String sSkuID)
    {
        Log.d(TAG, ""+TAG+".p> aS="+this.activeSku);
        
        
        // Starts as GENERAL_ERROR, but every branch below assigns a more specific code.
        PurchaseResponseCode result = PurchaseResponseCode.GENERAL_ERROR;
        
        if (!this.inited)
        {
            result = PurchaseResponseCode.NOT_INITED;
        }
        else
        {        
            // Null and empty SKUs are rejected without calling the service.
            if (sSkuID == null || sSkuID.length() == 0)
            {
                result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
            }
            else if (this.activeSku != null)
            {
                // Only one purchase may be outstanding: for example, purchase("a") returns OK, and
                // purchase("b") before a's response arrives returns IN_PROGRESS.
                result = PurchaseResponseCode.IN_PROGRESS;
            }
            else
            {
                // The SKU is recorded before the request is sent, so a response that carries no
                // receipt can still be reported against it.
                this.activeSku = sSkuID;
                PurchasingService.purchase(sSkuID);
                result = PurchaseResponseCode.OK;
            }
        }
        
        Log.d(TAG, ""+TAG+".p< r="+result);
        
        return result;
    }
    
    
//===========================================================================]
    private final class MyPurchasingListener implements PurchasingListener
    {
        // Here we listen for response messages from the Amazon Appstore.
        private final Object SYNC = new Object();

        //=======================================================================]
        @Override
        public void onUserDataResponse(final UserDataResponse response)
        {
            (new Thread(){
                // Each callback starts a new thread, which keeps work such as the blocking
                // verification request off the thread that delivered the response.
                @Override
                public void run()
                {
                    // The shared SYNC lock means only one response is processed at a time, though
                    // threads may take the lock in a different order from the one in which the
                    // responses arrived.
                    synchronized(MyPurchasingListener.this.SYNC)
                    {
                        AmazonIAP.this.onUserDataResponse_proc(response);
                    }
                }
            }).start();
        }
        
        
        //=======================================================================]
        @Override
        public void onProductDataResponse(final ProductDataResponse response)
        {
            (new Thread(){
                @Override
                public void run()
                {
                    synchronized(MyPurchasingListener.this.SYNC)
                    {
                        AmazonIAP.this.onProductDataResponse_proc(response);
                    }
                }
            }).start();
        }

        //=======================================================================]
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
        {
            (new Thread(){
                @Override
                public void run()
                {
                    synchronized(MyPurchasingListener.this.SYNC)
                    {
                        AmazonIAP.this.onPurchaseUpdatesResponse_proc(response);
                    }
                }
            }).start();
        }

        //=======================================================================]
        @Override
        public void onPurchaseResponse(final PurchaseResponse response)
        {
            (new Thread(){
                @Override
                public void run()
                {
                    synchronized(MyPurchasingListener.this.SYNC)
                    {
                        AmazonIAP.this.onPurchaseResponse_proc(response);
                    }
                }
            }).start();
        }
    }

    
// [ ПОДПРОГРАММЫ
//===========================================================================]
    
    //=======================================================================]
    public void onResume()
    {
        // init calls this itself; afterwards the host is expected to call it again after each
        // onPause so that the data sources are reopened.
        Log.d(TAG, ""+TAG+".oR");
        
        if (!this.inited) return;
        
        // The data sources are opened before the requests below, because the receipt handlers
        // write to them.
        this.dataSourceConsumable.open();
        this.dataSourceEntitlement.open();
        if (this.debug) Log.d(TAG, ""+TAG+"onResume: call getUserData");
        
        // Here we initiate the retrieval of user data.
        // The response is received by the PurchasingListener's onUserDataResponse callback method.
        PurchasingService.getUserData();

        if (this.debug) Log.d(TAG, ""+TAG+"onResume: getPurchaseUpdates");
        
        // Request the user's previous purchases; they are delivered to the
        // onPurchaseUpdatesResponse callback method.
        PurchasingService.getPurchaseUpdates(false);
        
        
    }

    //=======================================================================]
    public void onPause()
    {
        // Does nothing before init; after init it closes both data sources, which the next
        // onResume reopens.
        Log.d(TAG, ""+TAG+".oP");
        
        if (!this.inited) return;
        
        this.dataSourceConsumable.close();
        this.dataSourceEntitlement.close();
    }
    
    
    //===========================================================================]
    private void setupIAP()
    {
        // This is the "callback" registration. The PurchasingService will return asynchronously via a call to PurchasingListener,
        // so we need to specify which object handles to these calls.
        // Here, we specify the implementation of the observer that will receive the response data. 
        // The implementation is the inner class MyPurchasingListener
        
        if (this.debug) Log.d(TAG, ""+TAG+"setupIAP: registering PurchasingListener"); 
        PurchasingService.registerListener(this.activity.getApplicationContext(), this.purchasingListener);
        
        if (this.debug) Log.d(TAG, ""+TAG+"IS_SANDBOX_MODE:"+PurchasingService.IS_SANDBOX_MODE);
        
        // Request product data for the non-blank SKUs passed by the game.
        if (this.skus != null)
        {
            // Blank SKUs are dropped and duplicates collapse in the set, so the product request
            // lists each SKU once.
            final Set<String> skuSet = new HashSet<String>();
            for(final String sku: this.skus)        
            {
                if (sku.trim().length() > 0)  skuSet.add(sku);
            }
                        
            if (this.debug) Log.d(TAG, ""+TAG+"setupIAP: call getProductData for skuSet: " + skuSet);
            PurchasingService.getProductData(skuSet);
        }
    }

    
//===========================================================================]
    private void setAmazonUserId(final String userId, final String marketplace)
    {
        // A null id clears the stored user, and any other id replaces it; the marketplace argument
        // is not kept.
        if (userId == null)
        {
            this.activeUserId = null;
        }
        else
        {
            if (this.activeUserId == null || !userId.equals(this.activeUserId))
            {
                this.activeUserId = userId;
            }            
        }
    }

    
// [ ОБРАБОТЧИКИ
//===========================================================================]

    //===========================================================================]
    private final void onUserDataResponse_proc(final UserDataResponse response)
    {
        // The verbose line is written only in debug mode, and a short trace line otherwise.
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK+ onUserDataResponse: requestId ("
                + response.getRequestId()
                + ") userIdRequestStatus: "
                + response.getRequestStatus()
                + ")\n");
            else
            Log.d(TAG, ""+TAG+".oUDR_p");
            
        // SUCCESSFUL stores the reported user id, while FAILED and NOT_SUPPORTED clear it, so the
        // verification fallback never uses an old user.
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, ""+TAG+"onUserDataResponse: get user id ("
                        + response.getUserData().getUserId()
                        + ", marketplace ("
                        + response.getUserData().getMarketplace()
                        + ") ");
                
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, ""+TAG+"onUserDataResponse failed, status code is " + status);
                setAmazonUserId(null, null);
                // Fail gracefully.
                
                break;
        }
        
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK- onUserDataResponse)\n");
    }


    //=======================================================================]
    private final void onPurchaseUpdatesResponse_proc(final PurchaseUpdatesResponse response)
    {
        // The same handler serves the updates requested in onResume, the follow-up pages requested
        // below and the full history requested after ALREADY_PURCHASED.
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK+ onPurchaseUpdatesResponse: requestId ("+ response.getRequestId()+ ") purchaseUpdatesResponseStatus ("+ response.getRequestStatus()+") userId (" + response.getUserData().getUserId() + ")\n");
            else
            Log.d(TAG, ""+TAG+".oPUR_p");
        
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Each receipt is handled on its own, so a failure on one receipt is logged and
                // the loop goes on with the rest.
                for (final Receipt receipt : response.getReceipts()) {
                    
                    // Verification failures are only logged here, and that receipt is neither
                    // recorded nor confirmed as fulfilled.
                    try
                    {
                        this.handleReceipt(receipt, response.getUserData());
                    }
                    catch(final MyOnlineVerifyException e)
                    {
                        e.printStackTrace();
                    }
                    catch(final MyRefundException e) // Refund обработка
                    {
                        e.printStackTrace();

                        Log.d(TAG, ""+TAG+"onPurchaseUpdatesResponse: refund!");
                        // A canceled receipt has already been revoked by the time
                        // MyRefundException reaches this point, so only the host still needs to be
                        // told.
                        if (this.stateListener != null)
                        {
                            this.stateListener.onRefund(receipt.getSku());
                        }
                    }
                    catch(final Throwable e)
                    {
                        Log.e(TAG, ""+TAG+" onPurchaseUpdatesResponse: Throwable set error!");
                        e.printStackTrace();
                    }
                }
                // Results arrive in pages; asking again without reset fetches the next page, which
                // comes back into this same handler.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                // Updates could not be retrieved; the request is not retried here.
                Log.d(TAG, ""+TAG+"onPurchaseUpdatesResponse: failed, should retry request, status=" + status);
                break;
        }
        
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK- onPurchaseUpdatesResponse\n");
    }
    

    //=======================================================================]
    private final void onPurchaseResponse_proc(final PurchaseResponse response)
    {
        // The switch below sets at most one of error and refund, and the block after the switch
        // reports whichever was set.
        Error error = null;
        boolean refund = false;
            
        // activeSku is read before being cleared, so the error report can name the SKU even when
        // the response has no receipt.
        final String sKuForErrorTemp = this.activeSku;
        this.activeSku = null;
                        
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status =  response.getRequestStatus();
            
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK+ onPurchaseResponse: requestId ("+ requestId+ ") userId (" + userId + ") purchaseRequestStatus (" + status + ")\n");
            else
            Log.d(TAG, ""+TAG+".oPR_p");
                          
        // Successful grants are reported inside the grant methods through onPurchase; this method
        // reports only errors and refunds.
        switch (status) {
            case ALREADY_PURCHASED:
                // Asks for the full purchase history, so the existing receipt is handled by
                // onPurchaseUpdatesResponse_proc, and then goes on to process this response like a
                // success.
                PurchasingService.getPurchaseUpdates(true);
                // falls through to SUCCESSFUL
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                    
                if (this.debug) Log.d(TAG, ""+TAG+" onPurchaseResponse: receipt:" + receipt);
                // A null receipt is reported as an error with ERROR_CODE_DEFAULT.
                if (receipt != null)
                {
                    // Purchase succeeded, handle the purchase.
                    if (this.debug) Log.d(TAG, ""+TAG+" onPurchaseResponse: receipt json:" + receipt.toJSON());
                        
                    try
                    {
                        this.handleReceipt(receipt, response.getUserData());
                    }
                    catch(final MyOnlineVerifyException e)
                    {
                        if (this.debug) Log.d(TAG, ""+TAG+" onPurchaseResponse: MyOnlineVerifyException set error!");
                        // A purchase the server did not confirm is reported as an error with code
                        // 101, which the host can spot with isOnlineVerifyFailed.
                        error = new Error(ERROR_CODE_ONLINE_VERIFY_FAILED, "Purchase cannot be verified, please retry later.");
                        e.printStackTrace();
                    }
                    catch(final MyRefundException e)
                    {
                        if (this.debug) Log.d(TAG, ""+TAG+" onPurchaseResponse: MyOnlineVerifyException set refund!");
                        // A receipt that arrives already canceled counts as a refund rather than
                        // an error.
                        refund = true;
                        e.printStackTrace();
                    }
                    catch(final Throwable e)
                    {
                        Log.e(TAG, ""+TAG+" onPurchaseResponse: Throwable set error!");
                        error = new Error(ERROR_CODE_DEFAULT, "Purchase cannot be processed, please retry later.");
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.e(TAG, ""+TAG+" onPurchaseResponse: receipt is null");
                    error = new Error(ERROR_CODE_DEFAULT, "unknown1");
                }
                break;
                
            case INVALID_SKU:
                // The Purchase Request had an invalid item SKU specified.
                Log.d(TAG, ""+TAG+"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                // falls through
            case FAILED:
            case NOT_SUPPORTED:
                // Fail gracefully.
                Log.d(TAG, ""+TAG+"onPurchaseResponse: failed so remove purchase request from local storage");
                // For these statuses the error code is the ordinal of the status, and the message
                // is its name.
                error = new Error(status);
                break;
        }
        
        // Exceptions thrown by the host's callbacks are caught here so that they cannot end the
        // handler thread.
        try
        {
            if (error != null)
            {
                if (this.debug) Log.d(TAG, ""+TAG+"onPurchaseResponse: error != null: "+error);
                
                // The receipt's SKU is preferred, and the SKU captured from activeSku is used when
                // the receipt is missing or its SKU is blank.
                String errorSku = response.getReceipt() != null ? response.getReceipt().getSku() : null;
                if (errorSku == null || errorSku.trim().length() == 0)
                    errorSku = sKuForErrorTemp;
                
                this.stateListener.onError(errorSku, error);
            }
            else if (refund)
            {
                if (this.debug) Log.d(TAG, ""+TAG+"onPurchaseResponse: refund!");
                this.stateListener.onRefund(response.getReceipt().getSku());
            }
        }
        catch(final Throwable e)
        {
            Log.e(TAG, ""+TAG+" onPR stateListener err th="+e);
            e.printStackTrace();
        }
        
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK- onPurchaseResponse\n");
    }        

    
    

    
    //=======================================================================]
    private final void onProductDataResponse_proc(final ProductDataResponse response)
    {
        // Only SUCCESSFUL leads to onGotSkuDetails; after a failure no product details are
        // reported and the request is not retried.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK+ onProductDataResponse: RequestStatus ("  + status + "), ProductDataResponse("+response+")\n");            
            else
            Log.d(TAG, ""+TAG+".oPDR_p");
                    
        switch (status) {
            case SUCCESSFUL:
                if (this.debug) Log.d(TAG, ""+TAG+"onProductDataResponse: successful.  "
                        + "The item data map in this response includes the valid SKUs: "
                        + response.getProductData());


                (new Thread(){
                    @Override
                    public void run()
                    {
                        // Detail processing runs on yet another thread and is serialized on the
                        // TAG string, not on the listener's SYNC lock.
                        synchronized(TAG)
                        {
                            AmazonIAP.this.processSkuDetails( response.getProductData());
                        }
                    }
                }).start();

                break;

            case FAILED:
            case NOT_SUPPORTED:
                // Fail gracefully.
                Log.d(TAG, ""+TAG+"onProductDataResponse: failed, should retry request");
                break;
        }
        
        if (this.debug) Log.d(TAG, ""+TAG+" CLBCK- onProductDataResponse\n");
    }
    
    

// [ СЛУЖЕБНЫЕ ОБРАБОТЧИКИ
//===========================================================================]
    
      //===========================================================================]
        private final void processSkuDetails( final Map<String, Product> productData)
        {   
            // Builds the list the host receives: one ProductInfo for each configured SKU that the
            // store returned.
            if (this.debug) Log.d(TAG, ""+TAG+"pSD:"+productData);
            // stays null, or partly filled, if collecting the details fails
            ProductInfo[] detailsArray = null;
            try
            {
                Vector<ProductInfo> details = new Vector<ProductInfo>();
                
                Product p;
                // The loop goes over the configured SKUs, not over the map, so the output keeps
                // the order the game passed; for example skus [a, b, c] with data for a and c give
                // [a, c].
                if (this.skus != null && this.skus.size() > 0)
                {
                    for(final String sku: this.skus)        
                    {
                        if (sku != null && sku.length() > 0)
                        {
                            try
                            {
                                // A SKU the store did not return gets a null lookup and is left
                                // out of the result.
                                p = productData.get(sku);                
                                if (p != null)
                                {
                                    final ProductInfo dtls = new ProductInfo();
                                    dtls.sku = sku;                            
                                    dtls.price = p.getPrice();
                                    dtls.name = p.getTitle();
                                    dtls.description = p.getDescription();
                                    
                                    details.add(dtls);
                                    
                                    if (this.debug) Log.d(TAG, ""+TAG+"pSD *** dtls:'"+dtls+"'");
                                }
                            }
                            catch(final Throwable th)
                            {
                                Log.e(TAG, ""+TAG+"pSD error 1 "+th);
                                th.printStackTrace();
                            }
                        }
                    }
                }                
                
                // Copies the collected details into an array of exactly their count, which is an
                // empty array when no SKU matched.
                detailsArray = new ProductInfo[details.size()];
                for(int i = 0; i < detailsArray.length; ++i)
                {
                    detailsArray[i] = details.elementAt(i);
                }                
            }
            catch(final Throwable e)
            {
                Log.e(TAG, ""+TAG+"pSD error 2 "+e);
                e.printStackTrace();
            }
            
            AmazonIAP.this.stateListener.onGotSkuDetails(detailsArray);
    }
    
        //=======================================================================================]
    private static final String urlEncode(final String url)
    {
        // null is passed through unchanged.
        if (null == url) return url;
        
        try
        {
            // URLEncoder turns spaces into '+', so they are rewritten as %20 afterwards, while a
            // literal '+' was already encoded as %2B: "a b+c" becomes "a+b%2Bc" and then
            // "a%20b%2Bc".
            return URLEncoder.encode(url, "UTF-8").replace("+", "%20");
        }
        catch (final Exception th)
        {
            th.printStackTrace();
        }
        // If encoding throws, the raw input is returned.
        return url;
    }

    
    /**
     * Conditional status change: it returns the data source's result, which
     * grantConsumablePurchase uses to decide whether this call granted the purchase.
     */
    private boolean updatePurchaseStatusConsumable(final String receiptID, final PurchaseDataSource.PurchaseStatus currentStatus, final PurchaseDataSource.PurchaseStatus newStatus)
    {
        return this.dataSourceConsumable.updatePurchaseStatus(receiptID, currentStatus, newStatus);        
    }    
    
    
    
     
// [ ЛОГИКА
//===========================================================================]

    public void handleConsumablePurchase(final Receipt receipt, final UserData userData) throws MyOnlineVerifyException, MyRefundException
    {
        // Refunds are checked first, so a canceled receipt is never verified or granted.
        if (receipt.isCanceled()) { // Canceled receipt means the purchase was refunded.
            revokeConsumablePurchase(receipt, userData); // revoking
            throw new MyRefundException("handleConsumablePurchase Canceled");
        }
        
        // need to verify receipts from our service
        if (!verifyReceiptFromYourService(receipt, userData))
        {
            // Verification comes before the duplicate check, so every delivery of a receipt,
            // including a repeat, costs one server request.
            throw new MyOnlineVerifyException("handleConsumablePurchase can't verify");
        }

        // A receipt already FULFILLED or UNAVAILABLE is only confirmed to the service again, and
        // the host gets no second onPurchase.
        if ( this.receiptAlreadyFulfilledConsumable(receipt.getReceiptId(), userData) )
        {
            // If this was a duplicate request then we only confirm the fulfillment again.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        }
        else
        {
            this.grantConsumablePurchase(receipt, userData);
        }
    }
    
    
    
    /**
     * Works like the consumable path but with no duplicate check, so each time a valid receipt
     * reaches this method the record is upserted and onPurchase fires again.
     */
    private void handleEntitlementPurchase( final Receipt receipt, final UserData userData) throws MyOnlineVerifyException, MyRefundException
    {
        // The entitlement is marked canceled in local storage before the refund is signalled to
        // the caller.
        if (receipt.isCanceled()) { // Canceled receipt means the purchase was refunded.
            revokeEntitlement(receipt,userData.getUserId());
            throw new MyRefundException("handleEntitlementPurchase Canceled");
        }
        
        // need to verify receipts from our service
        if (!verifyReceiptFromYourService(receipt, userData))
        {
            throw new MyOnlineVerifyException("handleEntitlementPurchase can't verify");
        }
    
        grantEntitlementPurchase(receipt, userData);
    }
           
    
    private void revokeConsumablePurchase(final Receipt receipt,final UserData userData)
    {
    }
    
    
    private void grantConsumablePurchase(final Receipt receipt, final UserData userData)
    {
        // Records the receipt as PAID before trying to move it to FULFILLED.
        this.createPurchaseConsumable(receipt.getReceiptId(), userData.getUserId());

        // Move the purchase from PAID to FULFILLED; only the first transition grants it.
        if ( this.updatePurchaseStatusConsumable(receipt.getReceiptId(), PurchaseDataSource.PurchaseStatus.PAID, PurchaseDataSource.PurchaseStatus.FULFILLED) )
        {
            if (AmazonIAP.this.debug) Log.i(TAG, ""+TAG+"Successfuly update purchase from PAID->FULFILLED for receipt id "+receipt.getReceiptId());
            // The service is told the purchase is fulfilled only after the local status has
            // changed, and the host is told after that.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            
            
            // A failure in the host's onPurchase is logged and does not undo the fulfillment
            // already confirmed.
            try
            {
                this.stateListener.onPurchase(receipt.getSku());
            }
            catch(final Throwable th)
            {
                Log.e(TAG, ""+TAG+" gCP onPurchase th="+th);
            }
        }
        else

        {
            // The status was already changed, so the purchase is not granted twice.
            Log.w(TAG, ""+TAG+"Failed to update purchase from PAID->FULFILLED for receipt id " +
                    receipt.getReceiptId()+", Status already changed.");
        }        
    }
    
    
    private void saveEntitlementPurchase(final Receipt receipt, final String currentUserId)
    {
        // -1 means no cancel date, which revokeEntitlement reads as an active entitlement.
        final long cancelDateTime = receipt.isCanceled() ? receipt.getCancelDate().getTime() : -1;
        
        // A missing purchase date is stored as -1 as well.
        final long pDate = receipt.getPurchaseDate() != null ? receipt.getPurchaseDate().getTime() : -1;
            
        // Insert-or-update keyed by receipt, so saving the same receipt again overwrites the
        // record rather than adding a duplicate.
        this.dataSourceEntitlement.insertOrUpdateEntitlementRecord(receipt.getReceiptId(), currentUserId, receipt.getSku(), pDate, cancelDateTime);
    }
    
    
       
    private void grantEntitlementPurchase(final Receipt receipt, final UserData userData)
    {
        // The record is saved before the service is notified, so the local state is in place
        // first.
        this.saveEntitlementPurchase(receipt, userData.getUserId());
        
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        
        try
        {
            this.stateListener.onPurchase(receipt.getSku());
        }
        catch(final Throwable th)
        {
            Log.e(TAG, ""+TAG+" gEP onPurchase th="+th);
        }
    }
   
    
    private void createPurchaseConsumable( final String receiptId, final String currentUserId)
    {
        // The new record starts as PAID, and only the change from PAID to FULFILLED grants the
        // purchase.
        dataSourceConsumable.createPurchase(receiptId, currentUserId, PurchaseDataSource.PurchaseStatus.PAID);
    }    
        
    
    /**
     * Marks the matching entitlement canceled in the local store; the caller then raises
     * MyRefundException.
     */
    private void revokeEntitlement(final Receipt receipt, final String currentUserId)
    {
        // Get the receipt id.
        String receiptId = receipt.getReceiptId();
        EntitlementsDataSource.EntitlementRecord record;
        // Without a receipt id, the most recent record for this user and SKU is used, and its
        // receipt id becomes the key for the cancel.
        if (receiptId == null) {
            // Look-up previous entitlement by SKU.
            record = dataSourceEntitlement.getLatestEntitlementRecordBySku(currentUserId,
                    receipt.getSku());
            // The receipt id from the stored record is needed because cancelEntitlement looks
            // records up by receipt id.
            receiptId = record.getReceiptId();
        } else {
            // Look-up previous entitlement by receipt id.
            record = dataSourceEntitlement.getEntitlementRecordByReceiptId(receiptId);
        }

        // Check to see if the entitlement is already revoked.
        if (record != null && (record.getCancelDate() == -1
                || record.getCancelDate() > System.currentTimeMillis()))
        {

            // Revoke the entitlement.
            long cancelTimeMillis = System.currentTimeMillis();

            // Check to see if a cancel date was included in the receipt.
            if (receipt.getCancelDate() != null) {
                // Convert from Date to intervals.
                cancelTimeMillis = receipt.getCancelDate().getTime();
            }
            // Only an active record is changed, meaning one with cancel date -1 or one in the
            // future. For example, a record canceled yesterday is left as it is, so repeated
            // cancel receipts do not move the date. The cancel time is the receipt's cancel date
            // if it has one, and the current time otherwise.
            dataSourceEntitlement.cancelEntitlement(receiptId, cancelTimeMillis);
        }
    }
    

    private boolean receiptAlreadyFulfilledConsumable( final String receiptId, final UserData userData)
    {
         final PurchaseDataSource.PurchaseRecord record = this.dataSourceConsumable.getPurchaseRecord(receiptId, userData.getUserId());
        
         // Both FULFILLED and UNAVAILABLE count as done; a PAID record or no record at all leads
         // to a fresh grant.
         return record != null && (PurchaseDataSource.PurchaseStatus.FULFILLED == record.getStatus() || PurchaseDataSource.PurchaseStatus.UNAVAILABLE == record.getStatus());
    }

    
    //===========================================================================]
    private void handleReceipt(final Receipt receipt, final UserData userData) throws MyOnlineVerifyException, MyRefundException
    {
        if (AmazonIAP.this.debug) Log.d(TAG, ""+TAG+"  handleReceipt("+receipt+", "+userData+") \n");
        
        // Checked exceptions from the handlers pass through to the two response handlers, which
        // turn them into errors or refunds.
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                this.handleConsumablePurchase(receipt, userData);
                break;
            case ENTITLED:
                this.handleEntitlementPurchase(receipt, userData);
                break;
            case SUBSCRIPTION:
                // Subscription receipts are neither verified nor recorded nor confirmed as
                // fulfilled.
                System.out.println(TAG+" handleReceipt skip SUBSCRIPTION");
                break;
        }
    }
    
    //=======================================================================]
        private static final class MyOnlineVerifyException extends Exception {
            private static final long serialVersionUID = 1L;

            /**
             * Thrown when the verification server does not confirm a receipt; in the purchase flow
             * this becomes an Error with code 101.
             */
            public MyOnlineVerifyException() {
                super();
            }

            public MyOnlineVerifyException(final String detailMessage, final Throwable throwable) {
                super(detailMessage, throwable);
            }

            public MyOnlineVerifyException(final String detailMessage) {
                super(detailMessage);
            }

            public MyOnlineVerifyException(final Throwable throwable) {
                super(throwable);
            }
        }
     
    //=======================================================================]
        private static final class MyRefundException extends Exception {
            private static final long serialVersionUID = 1L;

            /**
             * Thrown after a canceled receipt has been revoked; both response handlers turn it
             * into onRefund.
             */
            public MyRefundException() {
                super();
            }

            public MyRefundException(final String detailMessage, final Throwable throwable) {
                super(detailMessage, throwable);
            }

            public MyRefundException(final String detailMessage) {
                super(detailMessage);
            }

            public MyRefundException(final Throwable throwable) {
                super(throwable);
            }
        }
    
    //=======================================================================]
    // Sends the signed receipt data to the verification server and compares its answer
    // with the locally computed expected response.
    private boolean verifyReceiptFromYourService(final Receipt receipt, final UserData userData)
    {
        if (this.debug) Log.d(TAG, ""+TAG+".vRFYS");
        
        boolean result = false;
        
        try
        
        {
            
            // With a null receipt or null user data no request is sent, and the method returns
            // false.
            if (receipt != null &&  userData != null)
            {
                // Blocks the handler thread for 50 ms before building the request.
                SystemClock.sleep(50);
                
                
                String receiptID = receipt.getReceiptId();
                String userID = userData.getUserId();
                // A blank user id in the receipt's user data is replaced by the id stored from the
                // last successful user-data response, if there is one.
                if ((userID == null || userID.trim().length() == 0) && this.activeUserId != null)
                {
                    userID = this.activeUserId;
                }
                
                // The current time in milliseconds is used in the signature, in the expected reply
                // and as the [t] parameter.
                String sTime = ""+System.currentTimeMillis();
                
                
                // Since debug mirrors the sandbox flag, this substitution happens whenever the
                // service runs in sandbox mode, and the fixed sandbox ids are then verified in
                // place of the real ones.
                if (PurchasingService.IS_SANDBOX_MODE && this.debug)
                {
                    if (this.debug) Log.d(TAG, ""+TAG+".vRFYS - SANDBOX_MODE");
                    
                    userID = SANDBOX_ONL_VERIFY_USER_ID;
                    receiptID = SANDBOX_ONL_VERIFY_RECEIPT_ID;
                }
                
                // The data parameter is the user id and receipt id joined by a comma, then
                // Base64-encoded.
                final String dParamSrc = ""+userID + "," + receiptID;
                if (this.debug) Log.d(TAG, ""+TAG+".vRFYS dParamSrc='"+dParamSrc+"'");
                
                final String dParam = Base64.encode(dParamSrc.getBytes());
                // The signature source is the hash of the data parameter followed by the time, the
                // game id and the store id. Only its hash is sent, as [s].
                final String sSig = Utils.MD5(dParam)+sTime+gameId+VERIFY_PURCHASE_ONLINE_STORE_ID;
                if (this.debug) Log.d(TAG, ""+TAG+".vRFYS sParamSrc='"+sSig+"'");
                
                final String sSigEnc = Utils.MD5(sSig);
                // The expected reply source holds the same fields as the signature source, but
                // with the raw data parameter in place of its hash and the TRUE bytes appended.
                final String pRespSrc = ""+dParam + sTime + gameId +VERIFY_PURCHASE_ONLINE_STORE_ID+ new String(TRUE);
                if (this.debug) Log.d(TAG, ""+TAG+".vRFYS pRespSrc='"+pRespSrc+"'");
                
                final String pRespEnc = Utils.MD5(pRespSrc);
                
                String sUrlEnc = this.vrfyUrl;
                // A missing or empty vrfyUrl falls back to the built-in endpoint.
                if (sUrlEnc == null || sUrlEnc.length() < 1)
                {
                    sUrlEnc = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
                }
                
                // Adds the right separator before the parameters: "host/path" gets "?",
                // "host/path?a=1" gets "&", and a URL that already ends in "?" or "&" is left
                // unchanged.
                if ( !sUrlEnc.endsWith("?") && !sUrlEnc.endsWith("&"))
                {
                    if (sUrlEnc.contains("?"))
                    {
                        sUrlEnc += "&";
                    }
                    else
                    {
                        sUrlEnc += "?";
                    }
                }
                
                sUrlEnc += new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);
                
                // Every substituted value is URL-encoded, so brackets inside it become %5B and %5D
                // and cannot be matched by a later placeholder replacement.
                sUrlEnc = sUrlEnc.replace("[d]",      urlEncode(dParam));
                sUrlEnc = sUrlEnc.replace("[s]",      urlEncode(sSigEnc));
                sUrlEnc = sUrlEnc.replace("[t]",      urlEncode(sTime));
                sUrlEnc = sUrlEnc.replace("[gid]",    urlEncode(gameId));
                // The store id is a plain integer and needs no encoding.
                sUrlEnc = sUrlEnc.replace("[sid]",    ""+VERIFY_PURCHASE_ONLINE_STORE_ID);
                // The tag parameter is always sent empty.
                sUrlEnc = sUrlEnc.replace("[tag]",    urlEncode(""));                
                sUrlEnc = sUrlEnc.replace("[sandbox]",urlEncode(PurchasingService.IS_SANDBOX_MODE ? "1":"0"));

                
                
                if (this.debug) Log.d(TAG, ""+TAG+".vRFYS vPO URL='"+sUrlEnc+"'");
                    
                // Utils.httpRequest blocks this handler thread until the server answers.
                byte[] bb = Utils.httpRequest(sUrlEnc);
                
                if (this.debug) Log.d(TAG, ""+TAG+".vRFYS vPO respData='"+bb+"' length="+(bb==null?-1:bb.length));
                
                // A null or empty body leaves the result false.
                if (bb != null && bb.length > 0)
                {                
                    final String s = new String(bb);
                    if (this.debug) Log.d(TAG, ""+TAG+".vRFYS vPO resp='"+pRespEnc+" <|> "+ s +"'");
                    
                    // Success requires the body to equal the locally computed hash exactly, with
                    // no trimming, so trailing whitespace in the reply makes it fail.
                    result = pRespEnc.equals(s);
                    System.out.println(TAG+".vRFYS vPO r-"+(result?1:0));
                }
            }
    
        } catch(final Exception e)
        {
            Log.e(TAG, ""+TAG+".vRFYS err="+e);
            e.printStackTrace();
        }
        
        return result;
    }

    
//===========================================================================]
    // Receipt ошибка
    public static final class Error
    {
        /**
         * Holds either one of the ERROR_CODE constants or the ordinal of a PurchaseResponse
         * status.
         */
        private int code;
        private String message;

        /**
         * The constructors are private, so only this class creates errors.
         */
        private Error(final int code, final String message)
        {
            this.code = code;
            this.message = message;
        }

        private Error(final PurchaseResponse.RequestStatus status)
        {
            // A null status falls back to ERROR_CODE_DEFAULT, with the message set to that code as
            // text.
            this.code = status == null ? ERROR_CODE_DEFAULT : status.ordinal();
            this.message = status!=null ? status.toString() : ""+ERROR_CODE_DEFAULT;
        }

        public int getCode()
        {
            return code;
        }

        public String getMessage()
        {
            return message;
        }

        public boolean isUserCanceled()
        {
            return false;
        }

        /**
         * True only for errors created after a receipt failed server verification.
         */
        public boolean isOnlineVerifyFailed()
        {
            return code == ERROR_CODE_ONLINE_VERIFY_FAILED;
        }

        @Override
        public String toString()
        {
            return "Error {"
                    + "code=" + code
                    + ", message='" + message + "'"
                    + "}";
        }
    }
    
    
}

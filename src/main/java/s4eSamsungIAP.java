/*
 * Runs Samsung in-app purchase flows for native code: one method starts a payment, another asks
 * for the item inbox. Both get a SamsungIapHelper for the loader activity and the given
 * environment value, return 0 at once, and report the real outcome later from a listener. Results
 * go back through two static native callbacks as an error flag (0 for success, 1 otherwise) and
 * either the purchased item id or a list of item ids.
 */
import com.ideaworks3d.marmalade.LoaderActivity;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class s4eSamsungIAP {
    /////////////////////////////////////////////////////////////////////
    public int SamsungIapsPurchase(String aCp_code, String aITEM_KIND, int aEnv) {
        // Create an instance of the helper class
        SamsungIapHelper help = SamsungIapHelper.getInstance(LoaderActivity.m_Activity, aEnv);

        // Start the purchase operation

        boolean show_CongratulationDialog = true;

        // The payment runs asynchronously; its result reaches native code only through onPayment
        // below.
        help.startPayment(aCp_code,
                aITEM_KIND,
                show_CongratulationDialog,
                new OnPaymentListener() {
                    @Override
                    public void onPayment(ErrorVo aError_vo,  PurchaseVo aPurchase_vo){

                        // Get the result of the purchase operation
                        int isError = 1;
                        // Defaults used when the SDK gives no error object or no purchase: the
                        // flag stays 1 and the id stays "error".
                        String item_id = "error";

                        if (aError_vo != null) {
                            // Only an error object with code 0 counts as success; a null error
                            // object or any other code keeps the flag at 1.
                            if (aError_vo.getErrorCode() == 0) {
                                isError = 0;    
                            }  
                        }                     

                        if (aPurchase_vo != null) {
                            // The item id is sent even when the flag is 1, as long as a purchase
                            // object came back.
                            item_id = aPurchase_vo.getItemId();
                        }

                        native_errorCallback(isError, item_id);
                    }
                });
        
        // This 0 only means the request was started, not that the purchase succeeded.
        return 0;
    }
    
    /////////////////////////////////////////////////////////////////////
    public int SamsungIapsGetPurchasedItems(String aCp_code, int aEnv) {

        // Get the current date
        Date date = new Date();
        // Today's date in yyyyMMdd form, the same shape as the fixed date literal passed with it.
        String enddate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);

        // Create an instance of the helper class
        SamsungIapHelper help = SamsungIapHelper.getInstance(LoaderActivity.m_Activity, aEnv);

        // Get the list of purchased items
        help.getItemInboxList(aCp_code,
                              1,
                              15,
                              enddate,
                              "20130101",
                              new OnGetInboxListener(){
                                  @Override
                                  public void onGetItemInbox(ErrorVo aError_vo, ArrayList<InboxVo> aInbox_vo_list){

                                       if (aInbox_vo_list != null && aInbox_vo_list.size() > 0) {
                                           String items = "";
                                           // Item ids are joined with a trailing semicolon, so
                                           // purchases "gem" and "coin" give "gem;coin;"; entries
                                           // of other types are skipped and can leave the string
                                           // empty.
                                           for (int i = 0; i < aInbox_vo_list.size(); i++) {

                                               if ("01".equals(aInbox_vo_list.get(i).getType())){// purchase
                                                   items += aInbox_vo_list.get(i).getItemId() + ";";
                                               }

                                           }

                                           int isError = 1;     
                                           // Same success rule as for payments: a present error
                                           // object with code 0.
                                           if (aError_vo != null && aError_vo.getErrorCode() == 0) {
                                               isError = 0;    
                                           } 

                                           native_getItemsCallback(isError, items);
                                       } else {
                                           // A null or empty list still reports success when the
                                           // error code is 0, with an empty item string.
                                           int isError = 1;
                                           if (aError_vo != null && aError_vo.getErrorCode() == 0) {
                                               isError = 0;
                                           }

                                           native_getItemsCallback(isError, "");
                                       }
                                  }
                              });      
        
        return 0;
    }

    /////////////////////////////////////////////////////////////////////
    private static native void native_errorCallback(int isError, String item_id);
    
    private static native void native_getItemsCallback(int isError, String items);
    
}

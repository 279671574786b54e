// Stand-in for the Fortumo SDK's PaymentActivity: Fortumo's payment service is not rebuilt.
// makePayment answers unpaid: the payment fails and the status broadcast says so,
// unless a test's own call has set the product as billed.
package mp;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PaymentActivity extends Activity {

    static final int BILLING_STATUS_BILLED = 2;
    static final int BILLING_STATUS_FAILED = 3;

    private static final Set<String> billedProducts = Collections.synchronizedSet(new HashSet<String>());

    /** A test's own call: payments for the product go through (or fail again). */
    public static void setBilled(String productName, boolean billed) {
        if (billed) {
            billedProducts.add(productName);
        } else {
            billedProducts.remove(productName);
        }
    }

    protected final void makePayment(PaymentRequest request) {
        boolean billed = billedProducts.contains(request.productName);
        PaymentResponse response = new PaymentResponse(request.productName,
                billed ? BILLING_STATUS_BILLED : BILLING_STATUS_FAILED);
        Intent status = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
        status.putExtra("billing_status", response.billingStatus);
        status.putExtra("product_name", request.productName);
        status.putExtra("service_id", request.serviceId);
        sendBroadcast(status);
        if (billed) {
            onPaymentSuccess(response);
        } else {
            onPaymentFailed(response);
        }
    }

    protected void onPaymentCanceled(PaymentResponse resp) {
    }

    protected void onPaymentFailed(PaymentResponse resp) {
    }

    protected void onPaymentPending(PaymentResponse resp) {
    }

    protected void onPaymentSuccess(PaymentResponse resp) {
    }

    protected void onUseAlternativePaymentMethod(PaymentResponse resp) {
    }
}

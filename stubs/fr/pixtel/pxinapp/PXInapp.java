// Stand-in for Pixtel's in-app payment library (fr.pixtel.pxinapp): the payment service is not rebuilt.
// A payment ends later on the main thread with a negative code, nothing is paid and no product is
// known, unless a test's own call sets a product as paid or gives a product.
package fr.pixtel.pxinapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PXInapp {

	public interface PaymentCallback {
		void onPayment(PXInappProduct product, int rcode);
	}

	private static final int PAYMENT_OK = 0;
	private static final int PAYMENT_NOT_CREATED = -2;
	private static final int PAYMENT_ERROR = -3;

	private static PaymentCallback paymentCallback;

	// the service's record of paid (and not yet cleared) products, and the products it knows
	private static final Set<Integer> paid = new HashSet<Integer>();
	private static final Map<Integer, PXInappProduct> products = new HashMap<Integer, PXInappProduct>();

	/** A test's own call: the product is paid, or no longer. */
	public static synchronized void setPaid(int id, boolean isPaid) {
		if(isPaid) {
			paid.add(id);
		} else {
			paid.remove(id);
		}
	}

	/** A test's own call: the service knows the product. */
	public static synchronized void putProduct(PXInappProduct product) {
		products.put(product.id, product);
	}

	public static void create(Context context, String key, int flags, boolean test) {
	}

	public static synchronized int setPaymentCallback(PaymentCallback callback) {
		paymentCallback = callback;
		return 1;
	}

	public static synchronized int initiatePayment(final int id) {
		final PaymentCallback callback = paymentCallback;
		final PXInappProduct product = products.containsKey(id) ? products.get(id) : new PXInappProduct(id, null, null);
		final int rcode = paid.contains(id) ? PAYMENT_OK : PAYMENT_ERROR;
		new Handler(Looper.getMainLooper()).post(() -> callback.onPayment(product, rcode));
		return PAYMENT_OK;
	}

	public static synchronized int checkPayment(int id) {
		return paid.contains(id) ? PAYMENT_OK : PAYMENT_NOT_CREATED;
	}

	public static synchronized int clearPayment(int id) {
		return paid.remove(id) ? PAYMENT_OK : PAYMENT_NOT_CREATED;
	}

	public static synchronized PXInappProduct getInappProduct(int id) {
		return products.get(id);
	}

	// the service's own texts are not there: the caller falls back to its own
	public static String getUIText(int id) {
		return null;
	}

	public static String getUIPaymentErrorText(int error) {
		return null;
	}

	public static void pause() {
	}

	public static void resume() {
	}

	public static void destroy() {
	}
}

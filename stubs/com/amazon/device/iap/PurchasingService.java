// Stand-in for Amazon's In-App Purchasing API 2.0 PurchasingService: the Appstore is not rebuilt.
// Like the store, it answers each request later, on the registered listener (on the main thread).
// It answers unpaid: no product data, a purchase fails, nothing is owned, until a test's own calls
// (addProduct, setPaid, cancel) give a product, pay for it or refund a receipt.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public final class PurchasingService {

	public static final boolean IS_SANDBOX_MODE = false;

	/** Receipt ids whose fulfilment the app confirmed, in order. */
	public static final List<String> fulfilled = new Vector<String>();

	private static final UserData user = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
	private static final Map<String, Product> products = new HashMap<String, Product>();
	private static final Set<String> paid = new HashSet<String>();
	private static final List<Receipt> receipts = new Vector<Receipt>();
	private static PurchasingListener listener;

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		final RequestId id = new RequestId();
		later(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)));
		return id;
	}

	public static RequestId getProductData(Set<String> skus) {
		final RequestId id = new RequestId();
		final Map<String, Product> data = new HashMap<String, Product>(products);
		data.keySet().retainAll(skus);
		later(() -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, data)));
		return id;
	}

	// every answer holds every receipt of the user, in its present state
	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId id = new RequestId();
		final List<Receipt> all = new ArrayList<Receipt>(receipts);
		later(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, all)));
		return id;
	}

	public static RequestId purchase(String sku) {
		final RequestId id = new RequestId();
		final Product product = products.get(sku);
		PurchaseResponse.RequestStatus status = product == null ? PurchaseResponse.RequestStatus.INVALID_SKU : PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		if (product != null && paid.contains(sku)) {
			receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
			receipts.add(receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(id, status, user, receipt);
		later(() -> listener.onPurchaseResponse(response));
		return id;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		fulfilled.add(receiptId);
	}

	/** A test's own call: the store offers this product. */
	public static void addProduct(Product product) {
		products.put(product.getSku(), product);
	}

	/** A test's own call: purchases of this SKU are paid. */
	public static void setPaid(String sku) {
		paid.add(sku);
	}

	/** A test's own call: the store cancels (refunds) this receipt now. */
	public static void cancel(String receiptId) {
		for (int i = 0; i < receipts.size(); i++) {
			Receipt r = receipts.get(i);
			if (r.getReceiptId().equals(receiptId)) {
				receipts.set(i, new Receipt(receiptId, r.getSku(), r.getProductType(), r.getPurchaseDate(), new Date()));
			}
		}
	}

	/** A test's own call: the store forgets its products, payments and receipts. */
	public static void reset() {
		products.clear();
		paid.clear();
		receipts.clear();
		fulfilled.clear();
	}

	private static void later(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}

// Stand-in for the Samsung IAP library's helper (com.sec.android.iap.lib): Samsung's store is not rebuilt.
// It answers each request later on the main thread: a payment is cancelled and the inbox is empty,
// unless a test's own call sets an item as paid.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SamsungIapHelper {

	private static final int ERROR_NONE = 0;
	private static final int ERROR_PAYMENT_CANCELED = 1;

	private static SamsungIapHelper instance;

	// the store's paid items: item group id -> item id -> item type ("00" consumable, "01" non-consumable...)
	private static final Map<String, Map<String, String>> paid = new HashMap<String, Map<String, String>>();

	public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
		if(instance == null) {
			instance = new SamsungIapHelper();
		}
		return instance;
	}

	/** A test's own call: the store takes the item as paid, of the given type, or (type null) no longer. */
	public static synchronized void setPaid(String itemGroupId, String itemId, String type) {
		if(!paid.containsKey(itemGroupId)) {
			paid.put(itemGroupId, new LinkedHashMap<String, String>());
		}
		if(type == null) {
			paid.get(itemGroupId).remove(itemId);
		} else {
			paid.get(itemGroupId).put(itemId, type);
		}
	}

	private static synchronized Map<String, String> paidItems(String itemGroupId) {
		Map<String, String> items = paid.get(itemGroupId);
		return items == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(items);
	}

	public void startPayment(String itemGroupId, final String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		final boolean isPaid = paidItems(itemGroupId).containsKey(itemId);
		new Handler(Looper.getMainLooper()).post(() -> listener.onPayment(
				new ErrorVo(isPaid ? ERROR_NONE : ERROR_PAYMENT_CANCELED), isPaid ? new PurchaseVo(itemId) : null));
	}

	// the stand-in keeps no purchase dates: the dates do not narrow the list; startNum and endNum count from 1
	public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate, final OnGetInboxListener listener) {
		ArrayList<InboxVo> inbox = new ArrayList<InboxVo>();
		for(Map.Entry<String, String> item : paidItems(itemGroupId).entrySet()) {
			inbox.add(new InboxVo(item.getKey(), item.getValue()));
		}
		final ArrayList<InboxVo> page = new ArrayList<InboxVo>(inbox.subList(Math.min(startNum - 1, inbox.size()), Math.min(endNum, inbox.size())));
		new Handler(Looper.getMainLooper()).post(() -> listener.onGetItemInbox(new ErrorVo(ERROR_NONE), page));
	}
}

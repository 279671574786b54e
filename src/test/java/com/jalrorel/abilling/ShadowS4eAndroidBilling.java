package com.jalrorel.abilling;

import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

/** The native side of s4eAndroidBilling: keeps each purchase event and product-details string it is handed. */
@Implements(s4eAndroidBilling.class)
public class ShadowS4eAndroidBilling {

	/**
	 * Static and shared by every test, so the tests that read it clear it first.
	 */
	public static final List<String> events = new Vector<String>();
	/** Set by a test (and cleared after it) to add to each purchase event what it sees of that product then: whether the store still owns it, say. */
	public static Function<String, String> note;

	@Implementation
	protected void s4eABillingHandlePurchaseEvent(int purchaser, String productId, int quantity, int purchaseEventType, Object token, String addValues) {
		// Purchaser, product, quantity, event type and additional values, then the note when one
		// is set.
		events.add(purchaser + " " + productId + " " + quantity + " " + purchaseEventType + " " + addValues + (note == null ? "" : " " + note.apply(productId)));
	}

	@Implementation
	protected void s4eABillingHandleSkuDetails(int purchaser, String all_skuDetails) {
		// Details share the events list, so await counts them as calls too.
		events.add(purchaser + " details " + all_skuDetails);
	}

	/** Waits, running the main looper and its clock, until the native side has got n calls. */
	public static void await(int n) {
		// 10 s at most. On time-out it returns quietly and the caller's assert shows what came.
		long end = System.currentTimeMillis() + 10000;
		while(events.size() < n && System.currentTimeMillis() < end) {
			// idleFor also moves the looper's clock, so delayed posts run as well. Plain idle
			// would leave them waiting.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.yield();
		}
	}
}

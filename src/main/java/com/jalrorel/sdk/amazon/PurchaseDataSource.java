/*
 * Stores consumable purchases in the purchases table, with the status kept as the enum's name.
 * createPurchase only adds rows, and getPurchaseRecord reads one receipt for one user.
 * updatePurchaseStatus changes a status by compare-and-set, so of two callers moving the same
 * receipt from the same status, the second finds no match.
 */
package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Consumable purchases by receipt and user, with their status.
class PurchaseDataSource extends DataSource {

	enum PurchaseStatus { PAID, FULFILLED, UNAVAILABLE }

	static class PurchaseRecord {
		private final PurchaseStatus status;

		PurchaseRecord(PurchaseStatus status) {
			this.status = status;
		}

		PurchaseStatus getStatus() {
			return status;
		}
	}

	PurchaseDataSource(Context context) {
		super(context);
	}

	// a receipt already recorded keeps its status
	void createPurchase(String receiptId, String userId, PurchaseStatus status) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("status", status.name());
		database.insertWithOnConflict("purchases", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	PurchaseRecord getPurchaseRecord(String receiptId, String userId) {
		Cursor c = database.query("purchases", new String[] {"status"}, "receipt_id = ? AND user_id = ?", new String[] {receiptId, userId}, null, null, null);
		try {
			// valueOf throws IllegalArgumentException when the stored text is not PAID, FULFILLED
			// or UNAVAILABLE; when no row matches, the result is null.
			return c.moveToFirst() ? new PurchaseRecord(PurchaseStatus.valueOf(c.getString(0))) : null;
		} finally {
			c.close();
		}
	}

	// changes the status only if it is still currentStatus; says whether it did
	boolean updatePurchaseStatus(String receiptId, PurchaseStatus currentStatus, PurchaseStatus newStatus) {
		ContentValues values = new ContentValues();
		values.put("status", newStatus.name());
		// Example: moving a row that is already FULFILLED from PAID to FULFILLED updates zero rows
		// and returns false.
		return database.update("purchases", values, "receipt_id = ? AND status = ?", new String[] {receiptId, currentStatus.name()}) > 0;
	}
}

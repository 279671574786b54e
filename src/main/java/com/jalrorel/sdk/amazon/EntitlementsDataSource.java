/*
 * Keeps entitlement rows in the entitlements table of the inherited database and reads them back.
 * Writes go through insertOrUpdateEntitlementRecord, which replaces a clashing row, and
 * cancelEntitlement, which sets only cancel_date. Both lookups share one query helper that returns
 * just the receipt id and cancel date of the newest matching row, or null when no row matches.
 */
package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Entitlements by receipt: user, SKU, purchase date and cancel date (-1 while not cancelled).
class EntitlementsDataSource extends DataSource {

	/**
	 * Holds only the two columns the lookups select; user, SKU and purchase date are not read
	 * back.
	 */
	static class EntitlementRecord {
		private final String receiptId;
		private final long cancelDate;

		EntitlementRecord(String receiptId, long cancelDate) {
			this.receiptId = receiptId;
			this.cancelDate = cancelDate;
		}

		String getReceiptId() {
			return receiptId;
		}

		long getCancelDate() {
			return cancelDate;
		}
	}

	EntitlementsDataSource(Context context) {
		super(context);
	}

	void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku, long purchaseDate, long cancelDate) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("sku", sku);
		values.put("purchase_date", purchaseDate);
		values.put("cancel_date", cancelDate);
		// With CONFLICT_REPLACE, a row that clashes with this one on a unique constraint is
		// deleted first, so the insert does not fail.
		database.insertWithOnConflict("entitlements", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
		return record("receipt_id = ?", receiptId);
	}

	EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
		return record("user_id = ? AND sku = ?", userId, sku);
	}

	void cancelEntitlement(String receiptId, long cancelDate) {
		ContentValues values = new ContentValues();
		values.put("cancel_date", cancelDate);
		// If no row has this receipt, nothing changes and no error is raised.
		database.update("entitlements", values, "receipt_id = ?", new String[] {receiptId});
	}

	// the latest purchase that matches
	private EntitlementRecord record(String selection, String... args) {
		Cursor c = database.query("entitlements", new String[] {"receipt_id", "cancel_date"}, selection, args, null, null, "purchase_date DESC", "1");
		try {
			return c.moveToFirst() ? new EntitlementRecord(c.getString(0), c.getLong(1)) : null;
		} finally {
			c.close();
		}
	}
}

/*
 * Holds purchase records in the SQLite file amazon_iap.db at schema version 1. Its two tables,
 * purchases and entitlements, are both keyed by receipt id and are created when the file is first
 * made.
 */
package com.jalrorel.sdk.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The Amazon purchases database: a table for each data source; open() before use, close() after.
abstract class DataSource extends SQLiteOpenHelper {

	/**
	 * Null until open() runs.
	 */
	protected SQLiteDatabase database;

	DataSource(Context context) {
		super(context, "amazon_iap.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchases (receipt_id TEXT PRIMARY KEY, user_id TEXT, status TEXT)");
		db.execSQL("CREATE TABLE entitlements (receipt_id TEXT PRIMARY KEY, user_id TEXT, sku TEXT, purchase_date INTEGER, cancel_date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		database = getWritableDatabase();
	}
}

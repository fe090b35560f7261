package com.common.android.iap_googleplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of the skus the user has bought: one row per sku with whether
 * it is owned (1) or not (0).
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_PURCHASED_ITEMS = "purchased";

    private static final String COLUMN_SKU = "_id";
    private static final String COLUMN_OWNED = "owned";

    private final DatabaseHelper mDatabaseHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Writes whether the user owns the sku (1 owned, 0 not).
     */
    public void updatePurchasedItem(String sku, int owned) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SKU, sku);
        values.put(COLUMN_OWNED, owned);
        mDb.insertWithOnConflict(TABLE_PURCHASED_ITEMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the owned skus, the sku in column 0.
     */
    public Cursor queryAllPurchasedItems() {
        return mDb.query(TABLE_PURCHASED_ITEMS, new String[]{COLUMN_SKU}, COLUMN_OWNED + " = 1",
                null, null, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_PURCHASED_ITEMS + " (" + COLUMN_SKU
                    + " TEXT PRIMARY KEY, " + COLUMN_OWNED + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASED_ITEMS);
            onCreate(db);
        }
    }
}

/*
 * Stand-in for Amazon's In-App Purchasing receipt
 * (com.amazon.device.iap.model.Receipt): one purchase of a sku.
 */
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final Date mPurchaseDate;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, Date purchaseDate, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mPurchaseDate = purchaseDate;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}

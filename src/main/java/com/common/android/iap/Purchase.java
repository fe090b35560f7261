package com.common.android.iap;

/**
 * A purchase of one sku: its item type ("inapp" or "subs" from a store, or the
 * sku type the app asked for), time, state (0 purchased, 1 canceled,
 * 2 refunded) and the store's token for it.
 */
public class Purchase {
    String mItemType;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mToken;

    public Purchase(String sku) {
        mSku = sku;
    }

    public Purchase(String itemType, String sku, long purchaseTime, int purchaseState, String token) {
        mItemType = itemType;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mToken = token;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): sku=" + mSku + ", time=" + mPurchaseTime
                + ", state=" + mPurchaseState;
    }
}

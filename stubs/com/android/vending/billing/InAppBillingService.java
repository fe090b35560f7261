/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's side
 * of IInAppBillingService). Billing is supported for in-app items and
 * subscriptions, the user owns nothing, and a purchase screen that is closed
 * ends unpaid. Only grantPurchase gives the user an owned item and only
 * payPurchaseScreen lets the open purchase complete. The stand-in holds no
 * signing key: its purchase data carries an empty signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> mOwned = new ArrayList<JSONObject>();
    private int mOrders;

    // the open purchase screen
    private JSONObject mScreenOrder;
    private List<String> mScreenReplacedSkus;
    private boolean mScreenPaid;

    public InAppBillingService(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Puts a product into the store's catalogue. */
    public synchronized void addProduct(String sku, String type, String price, String currencyCode,
            String title, String description) {
        try {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("type", type)
                    .put("price", price).put("price_currency_code", currencyCode)
                    .put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Gives the user an owned item. */
    public synchronized void grantPurchase(String sku, String type) {
        mOwned.add(newOrder(sku, type, ""));
    }

    /** The user pays on the open purchase screen. */
    public synchronized void payPurchaseScreen() {
        mScreenPaid = mScreenOrder != null;
    }

    /**
     * The open purchase screen closes; returns what it hands back to the
     * activity that opened it, or null if no screen is open.
     */
    public synchronized Instrumentation.ActivityResult closePurchaseScreen() {
        if (mScreenOrder == null) {
            return null;
        }
        Intent data = new Intent();
        int resultCode;
        if (mScreenPaid) {
            if (mScreenReplacedSkus != null) {
                for (Iterator<JSONObject> it = mOwned.iterator(); it.hasNext(); ) {
                    if (mScreenReplacedSkus.contains(it.next().optString("productId"))) {
                        it.remove();
                    }
                }
            }
            mOwned.add(mScreenOrder);
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", mScreenOrder.toString());
            data.putExtra("INAPP_DATA_SIGNATURE", "");
            resultCode = Activity.RESULT_OK;
        } else {
            data.putExtra("RESPONSE_CODE", 1);
            resultCode = Activity.RESULT_CANCELED;
        }
        mScreenOrder = null;
        mScreenReplacedSkus = null;
        mScreenPaid = false;
        return new Instrumentation.ActivityResult(resultCode, data);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = ITEM_TYPE_INAPP.equals(type) || ITEM_TYPE_SUBS.equals(type);
        return apiVersion >= 3 && apiVersion <= 5 && known ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                JSONObject product = mProducts.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        return openScreen(sku, type, developerPayload, null);
    }

    @Override
    public synchronized Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
            List<String> oldSkus, String newSku, String type, String developerPayload) {
        if (apiVersion < 5 || !ITEM_TYPE_SUBS.equals(type)) {
            return response(5);
        }
        return openScreen(newSku, type, developerPayload, new ArrayList<String>(oldSkus));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject order : mOwned) {
            if (type.equals(order.optString("itemType"))) {
                data.add(order.toString());
                signatures.add("");
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> it = mOwned.iterator(); it.hasNext(); ) {
            JSONObject order = it.next();
            if (order.optString("purchaseToken").equals(purchaseToken)
                    && ITEM_TYPE_INAPP.equals(order.optString("itemType"))) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    private Bundle openScreen(String sku, String type, String developerPayload,
            List<String> replacedSkus) {
        for (JSONObject order : mOwned) {
            if (order.optString("productId").equals(sku)) {
                return response(7);
            }
        }
        mScreenOrder = newOrder(sku, type, developerPayload);
        mScreenReplacedSkus = replacedSkus;
        mScreenPaid = false;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        if (replacedSkus != null) {
            screen.putStringArrayListExtra("skusToReplace", new ArrayList<String>(replacedSkus));
        }
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    private JSONObject newOrder(String sku, String type, String developerPayload) {
        mOrders++;
        try {
            return new JSONObject().put("orderId", "GPA.0000-" + mOrders)
                    .put("packageName", mContext.getPackageName()).put("productId", sku)
                    .put("itemType", type).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", "token-" + sku + "-" + mOrders);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}

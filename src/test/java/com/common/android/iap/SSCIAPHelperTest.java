package com.common.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSCIAPHelperTest {
    private static final int ANDROID = 1;
    private static final int UNITY = 4;
    private static final String NO_ADS = "com.selratra.noads";
    private static final String GEMS = "com.selratra.gems";
    // any non-empty text passes init; it is not a key, so no signature verifies against it
    private static final String NOT_A_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";

    private Application app;
    private InAppBillingService store;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();
    private final List<IabResult> results = new ArrayList<IabResult>();

    private final OnIabPurchaseFinishedListener purchaseListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            results.add(result);
        }
    };

    private final QueryInventoryFinishedListener queryListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new InAppBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        if (SSCIAPHelper.getInstance() != null) {
            SSCIAPHelper.getInstance().destory();
        }
        if (MkSDK.checkSDKInited())
            NetworkUtil.destroy();
        MkSDK.destroy();
    }

    private void setKey(String key) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("GpIapKey", key);
    }

    /** Builds MkSDK with IAP as an app would and returns its SSCIAPHelper; setup is still pending. */
    private SSCIAPHelper build(int platform, int storeCode) {
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).appPlatform(platform)
                .appStoreCode(storeCode).debugMode(false).checkNetwork(false).needIAP(true));
        if (platform == ANDROID) {
            MkSDK.getInstance().setAndroidNativeIapListener(new AndroidIAPListener() {
                public void OnPurchaseSuccess(String id) { events.add("OnPurchaseSuccess " + id); }
                public void OnPurchaseFailed(String id, int r) { events.add("OnPurchaseFailed " + id + " " + r); }
                public void OnRestoreFailed(String desc) { events.add("OnRestoreFailed " + desc); }
                public void OnRestoreQuerrySuccess(List<String> items) { events.add("OnRestoreQuerrySuccess " + items); }
                public void OnNoRestore(String desc) { events.add("OnNoRestore"); }
                public void onSubscriptionValid(String prefix) { events.add("valid " + prefix); }
                public void onSubscriptionInvalid(String prefix) { events.add("invalid " + prefix); }
            });
        } else {
            MkSDK.getInstance().setUnityMessageListener(new UnityMessageListener() {
                @Override
                public void sendMessage(String gameObjectName, String methodName, String message) {
                    events.add(methodName + " " + message);
                }
            });
        }
        return MkSDK.getInstance().getIAPHelper();
    }

    private SSCIAPHelper buildGooglePlay(int platform) {
        setKey(NOT_A_KEY);
        SSCIAPHelper helper = build(platform, 32);
        startActivity();
        return helper;
    }

    /** Starts the app's activity; this also runs the main looper, so billing setup finishes. */
    private void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the billing helper's worker thread to hand its answer to the main thread. */
    private static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(list.toString(), size, list.size());
    }

    private List<String> ownedInDatabase() {
        PurchaseDatabase db = new PurchaseDatabase(app);
        Cursor cursor = db.queryAllPurchasedItems();
        List<String> skus = new ArrayList<String>();
        while (cursor.moveToNext()) {
            skus.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return skus;
    }

    /** Hands the open purchase screen's result to the app as its activity would. */
    private void closePurchaseScreen(int requestCode) {
        Instrumentation.ActivityResult r = store.closePurchaseScreen();
        MkSDK.getInstance().handleActivityResult(requestCode, r.getResultCode(), r.getResultData());
    }

    private static OnIabPurchaseFinishedListener finishedListener(SSCIAPHelper helper) throws Exception {
        Field f = SSCIAPHelper.class.getDeclaredField("finishedListener");
        f.setAccessible(true);
        return (OnIabPurchaseFinishedListener) f.get(helper);
    }

    @Test
    public void billingSetupNeedsTheKeyAndHearsSuccess() {
        try {
            build(ANDROID, 32);
            fail("an empty GpIapKey must stop init");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("GpIapKey"));
        }
        MkSDK.destroy();

        buildGooglePlay(ANDROID);
        assertTrue(ShadowLog.getLogsForTag("SSCIAPHelper").toString().contains("=======Billing support======"));
    }

    @Test
    public void billingIsUnsupportedWithoutThePlayStore() {
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        assertTrue(ShadowLog.getLogsForTag("SSCIAPHelper").toString().contains("Billing unsupported"));

        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        assertEquals(11, results.get(0).getResponse());
        assertEquals(Collections.singletonList("OnPurchaseFailed " + NO_ADS + " 11"), events);
    }

    @Test
    public void purchaseFlowInTopActivityEndsUnpaid() {
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        ShadowActivity.IntentSenderRequest flow = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, flow.requestCode);

        closePurchaseScreen(flow.requestCode);
        assertEquals(1, results.get(0).getResponse());
        assertEquals(Collections.singletonList("OnPurchaseFailed " + NO_ADS + " 1"), events);
        assertTrue(ownedInDatabase().isEmpty());
    }

    @Test
    public void purchaseBeforeSetupOrWithoutNetworkFailsWithoutFlow() {
        setKey(NOT_A_KEY);
        SSCIAPHelper helper = build(UNITY, 32);
        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        assertEquals(11, results.get(0).getResponse());

        startActivity();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        assertEquals(10, results.get(1).getResponse());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        String failed = "OnPurchaseFailed {\"product_id\":\"" + NO_ADS + "\",\"response_index\":11}";
        assertEquals(Arrays.asList(failed, failed), events);
    }

    @Test
    public void storeDataFailsTheKeyCheck() throws Exception {
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        store.payPurchaseScreen();
        closePurchaseScreen(1001);
        assertEquals(ResponseCode.HELPER_VERIFICATION_FAILED, results.get(0).getResponse());
        assertEquals("OnPurchaseFailed " + NO_ADS + " -1003", events.get(0));

        // the store now holds the paid item; a restore still does not trust it
        helper.onQuery_Native(false);
        await(events, 2);
        assertTrue(events.get(1), events.get(1).startsWith("OnRestoreFailed"));
        assertTrue(ownedInDatabase().isEmpty());
    }

    @Test
    public void goodManagedPurchaseIsStoredAsOwned() throws Exception {
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        finishedListener(helper).onIabPurchaseFinished(new IabResult(0, null),
                new Purchase(SSCIAPHelper.FLOW_TYPE_INAPP, NO_ADS, System.currentTimeMillis(), 0, "t1"));

        assertTrue(results.get(0).isSuccess());
        assertEquals(Collections.singletonList("OnPurchaseSuccess " + NO_ADS), events);
        assertEquals(Collections.singletonList(NO_ADS), ownedInDatabase());
    }

    private List<String> ownedInStore() {
        return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void goodUnmanagedPurchaseIsConsumedFirst() throws Exception {
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        helper.onPurchase(GEMS, SSCIAPHelper.SKU_TYPE_UNMANAGE, purchaseListener);
        store.grantPurchase(GEMS, SSCIAPHelper.FLOW_TYPE_INAPP);
        String token = new JSONObject(ownedInStore().get(0)).getString("purchaseToken");
        finishedListener(helper).onIabPurchaseFinished(new IabResult(0, null),
                new Purchase(SSCIAPHelper.FLOW_TYPE_INAPP, GEMS, System.currentTimeMillis(), 0, token));
        assertTrue(events.isEmpty());

        await(events, 1);
        assertEquals("OnPurchaseSuccess " + GEMS, events.get(0));
        assertTrue(results.get(0).isSuccess());
        assertTrue(ownedInStore().isEmpty());
        assertTrue(ownedInDatabase().isEmpty());
    }

    @Test
    public void anOwnedItemThatFailsTheKeyCheckIsNotConsumed() throws Exception {
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        store.grantPurchase(GEMS, SSCIAPHelper.FLOW_TYPE_INAPP);
        helper.onConsumePurchase_native(GEMS);
        await(events, 1);
        assertTrue(events.get(0), events.get(0).startsWith("OnPurchaseFailed "));
        assertEquals(1, ownedInStore().size());
    }

    @Test
    public void restoreAnswersFromDatabaseElseAsksTheStore() throws Exception {
        SSCIAPHelper helper = buildGooglePlay(ANDROID);
        helper.onQuery_Native(true);
        await(events, 1);
        assertEquals("OnNoRestore", events.get(0));

        helper.onQuery(false, queryListener);
        await(results, 1);
        assertTrue(results.get(0).isSuccess());
        // what the store helper hands over once the owned items pass the key check
        Inventory owned = new Inventory();
        owned.addPurchase(new Purchase(SSCIAPHelper.FLOW_TYPE_INAPP, NO_ADS, 1L, 0, "t1"));
        owned.addPurchase(new Purchase(SSCIAPHelper.FLOW_TYPE_INAPP, GEMS, 1L, 2, "t2"));
        helper._queryListener.onQueryInventoryFinished(new IabResult(0, null), owned);
        assertEquals(Collections.singletonList(NO_ADS), ownedInDatabase());

        helper.onQuery_Native(true);
        assertEquals("OnRestoreQuerrySuccess [" + NO_ADS + "]", events.get(1));
    }

    @Test
    public void subscriptionStatusAndUpgrade() throws Exception {
        SSCIAPHelper helper = buildGooglePlay(UNITY);
        helper.querySubscriptionInfo("com.selratra.vip", "com.selratra.pro");
        await(events, 1);
        assertTrue(events.get(0), events.get(0).startsWith("OnSubscriptionStatus "));
        JSONArray subs = new JSONObject(events.get(0).substring(21)).getJSONArray("subs");
        assertEquals(2, subs.length());
        assertEquals("0", subs.getJSONObject(0).getString("is_valid"));
        assertEquals("0", subs.getJSONObject(1).getString("is_valid"));

        helper.upgradeOrDowngradeSubscription("com.selratra.vip.yearly", "com.selratra.vip.monthly");
        assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selratra.vip.yearly", screen.getStringExtra("sku"));
        assertEquals(Collections.singletonList("com.selratra.vip.monthly"),
                screen.getStringArrayListExtra("skusToReplace"));
        closePurchaseScreen(1002);
        assertEquals("OnPurchaseFailed {\"product_id\":\"com.selratra.vip.yearly\",\"response_index\":1}",
                events.get(1));

        helper.upgradeOrDowngradeSubscription("com.selratra.pro.yearly", "com.selratra.vip.monthly");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void productInfoGoesToUnity() throws Exception {
        store.addProduct(NO_ADS, "inapp", "$1.99", "USD", "No Ads", "Removes the ads");
        store.addProduct(GEMS, "inapp", "$0.99", "USD", "Gems", "A bag of gems");
        SSCIAPHelper helper = buildGooglePlay(UNITY);
        helper.queryProductsInfo(NO_ADS, GEMS, "com.selratra.unknown");
        await(events, 1);
        assertTrue(events.get(0), events.get(0).startsWith("OnProductsInfos "));
        JSONArray infos = new JSONArray(events.get(0).substring(16));
        assertEquals(2, infos.length());
        JSONObject noAds = infos.getJSONObject(0);
        assertEquals(NO_ADS, noAds.getString("productId"));
        assertEquals("$1.99", noAds.getString("localizedPrice"));
        assertEquals("No Ads", noAds.getString("localizedTitle"));
        assertEquals("Removes the ads", noAds.getString("localizedDescription"));
        assertEquals("USD", noAds.getString("localeId"));
    }

    @Test
    public void unityListenerSetOnTheBuilderHearsPurchases() {
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).appPlatform(UNITY).appStoreCode(33).checkNetwork(false)
                .needIAP(true).setUnityMessageListener((obj, method, message) -> events.add(method + " " + message)));
        idle();
        MkSDK.getInstance().getIAPHelper().onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        PurchasingService.closePurchaseScreen();
        idle();
        assertEquals(Collections.singletonList("OnPurchaseFailed {\"product_id\":\"" + NO_ADS + "\",\"response_index\":6}"), events);
    }

    @Test
    public void amazonSetupPurchaseAndRestore() {
        SSCIAPHelper helper = build(ANDROID, 33);
        idle();
        assertTrue(ShadowLog.getLogsForTag("SSCIAPHelper").toString().contains("=======Billing support======"));
        helper.onQuery_Native(true);
        idle();
        assertEquals("OnNoRestore", events.get(0));

        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        PurchasingService.closePurchaseScreen();
        idle();
        assertTrue(results.get(0).isFailure());
        assertEquals("OnPurchaseFailed " + NO_ADS + " 6", events.get(1));

        helper.onPurchase(NO_ADS, SSCIAPHelper.SKU_TYPE_MANAGE, purchaseListener);
        PurchasingService.payPurchaseScreen();
        PurchasingService.closePurchaseScreen();
        idle();
        assertEquals("OnPurchaseSuccess " + NO_ADS, events.get(2));
        assertEquals(Collections.singletonList(NO_ADS), ownedInDatabase());

        helper.onQuery_Native(true);
        idle();
        assertEquals("OnRestoreQuerrySuccess [" + NO_ADS + "]", events.get(3));
        helper.onQuery_Native(true); // a second restore lists what is still owned
        idle();
        assertEquals("OnRestoreQuerrySuccess [" + NO_ADS + "]", events.get(4));
    }
}

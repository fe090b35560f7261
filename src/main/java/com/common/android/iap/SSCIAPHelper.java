/*
 * Routes purchase, subscription, consume, restore and product-info requests to one of two billing
 * back ends, picked by the static platformCode: 32 uses the IabHelper in mHelper, and other codes
 * use the iap_amazon Purchase object. The setup callback sets setupPrepared and bBillingAvailable,
 * and these gate most requests, so callers run initIAP, then onStartSetupBilling, and wait for
 * setup before buying or querying. Results go to an optional caller listener and to the game side
 * through JNI methods (Cocos2d-x), Unity messages through this class's own UnityIAPListener
 * methods, or an AndroidIAPListener. Ownership per sku is mirrored into PurchaseDatabase as 1 or
 * 0, and cacheSkus holds the declared type of each purchase still in flight.
 */
package com.common.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.iap_googleplay.IapHelper;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.iap_googleplay.SkuDetails;
import com.common.android.iap_gp_v5.IabHelper;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is a singleton held in the static instance field. Each request overwrites shared
 * state: lastPurchaseKey, the caller listeners and the native flags. Because of that, overlapping
 * requests of the same kind report through whichever listener was stored last.
 */
public class SSCIAPHelper implements UnityIAPListener {
	private static final String TAG = "SSCIAPHelper";

	/**
	 * Product types stored in cacheSkus. On platform 32, a successful purchase cached as
	 * SKU_TYPE_UNMANAGE is consumed before it is reported.
	 */
	public static final String SKU_TYPE_MANAGE = "Managed";
	public static final String SKU_TYPE_UNMANAGE = "Unmanaged";

	/**
	 * Item types accepted by purchaseOrSubscription. An empty type falls back to FLOW_TYPE_INAPP,
	 * and any other unknown string launches nothing.
	 */
	public static final String FLOW_TYPE_INAPP = "inapp";
	public static final String FLOW_TYPE_SUBS = "subs";

	/**
	 * Must be set before initIAP and onStartSetupBilling, because both choose their back end from
	 * it. 32 selects mHelper. 33 is the only other value accepted by the purchase and non-restore
	 * query paths.
	 */
	public static int platformCode;
	
	private com.common.android.iap_amazon.Purchase amazonPurchase;

	private String gameObjName;

	public IabHelper mHelper;

	private UnityMessageListener unityMessageListener;
	
	private AndroidIAPListener androidIapListener;
	
	private UnityIAPListener unityIAPListener;

	protected Context mContext;

	/**
	 * Becomes true when setup finishes, even if setup failed. It stays true, so only
	 * bBillingAvailable tells whether billing can be used.
	 */
	private boolean setupPrepared;

	private boolean bBillingAvailable = false;

	/**
	 * Read by isSubscriptionExpired, where it replaces day, month and year periods with minutes.
	 */
	private boolean bAlphaTesting = false;
	
	private boolean bRestoreOrQuerry = true;
	
	private boolean mIsDebugMode;
	
	/**
	 * Maps productId to the productType given when the purchase started. The entry is removed once
	 * the purchase is consumed or recorded, so it holds only purchases still in flight.
	 */
	private Map<String, String> cacheSkus;

	/**
	 * Shared inventory callback for both back ends. It logs analytics, rewrites the database from
	 * the purchases returned, reports to the native side when queryNative is set, and then
	 * forwards to the caller's queryListener.
	 */
	protected QueryInventoryFinishedListener _queryListener = new QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// Analytics treat only response 0 as success. Every other code is sent with the same
			// failure label, whatever caused it.
			if (result.getResponse() == 0) {
				AnalyticsCenter.getInstace().sendEvent("iap", "restore",
						"success", -1L);

			} else {
				AnalyticsCenter.getInstace().sendEvent(
						"iap",
						"restore",
						"faild:network_error",
						-1L);
			}
			if (result.isSuccess()) {
				List<Purchase> purchases = null;
				if (inv != null) {
					purchases = inv.getAllPurchases();
				}

				if (purchases != null && !purchases.isEmpty()) {
					PurchaseDatabase db = new PurchaseDatabase(mContext);
					for (Purchase p : purchases) {
						// A purchase in state 2 is stored as not owned (0). Every other state is
						// stored as owned (1).
						if (p.getPurchaseState() == 2) {
							db.updatePurchasedItem(p.getSku(), 0);
						} else {
							db.updatePurchasedItem(p.getSku(), 1);
						}
					}
					db.close();
				}

				// A missing inventory turns into a null array. nativeQuerrySuccess then sends
				// OnNoRestore to Unity or Android listeners, and passes null straight to
				// querySuccess on Cocos2d-x.
				if(inv!=null && inv.getAllPurchases() != null) {
					nativeQuerrySuccess(convertInventory(inv.getAllPurchases()));
				}
				else {
					nativeQuerrySuccess(null);
				}
			}
			else {
				nativeQuerryFailed(false, result.getResponse());
			}


			// The caller's listener is notified last, after the database and the native side have
			// been updated.
			if (queryListener != null) {
				queryListener.onQueryInventoryFinished(result, inv);
			}
		}

	};
	
	/**
	 * Reports only when queryNative was set by onQuery_Native, then clears the flag so each native
	 * request gets at most one report. Platforms are checked in a fixed order: Cocos2d-x, then
	 * Unity (which also needs unityMessageListener), then Android.
	 */
	private void nativeQuerryFailed(boolean restore,int responseIndex) {
		if(queryNative) {
			if (AppPlateform.isCocos2dx()) {
				queryFailed(responseIndex);
			} else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
				if(unityIAPListener != null) {
					unityIAPListener.OnRestoreFailed(ResponseCode.getMessage(responseIndex));
				}
			} else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
				getAndroidIapListener().OnRestoreFailed(ResponseCode.getMessage(responseIndex));
			}

			queryNative = false;
		}
	}
	
	/**
	 * Copies the skus into a list for Unity or Android listeners, and a null or empty array
	 * becomes OnNoRestore. Example: {"a","b"} on Unity reaches OnRestoreQuerrySuccess, which sends
	 * {"product_ids":["a","b"]}.
	 */
	private void nativeQuerrySuccess(String[] items) {
		if(queryNative) {
			if (AppPlateform.isCocos2dx()) {
				querySuccess(items);

			} else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
				List<String> list = new ArrayList<String>();
				if(items != null && items.length > 0) {
					for(int i = 0 ; i < items.length ; i++) {
						list.add(items[i]);
					}
					if (!list.isEmpty()) {
						if(unityIAPListener != null) {
							unityIAPListener.OnRestoreQuerrySuccess(list);
						}
					}
				}
				else {
					if(unityIAPListener != null) {
						unityIAPListener.OnNoRestore(null);
					}
				}
			} else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
				List<String> list = new ArrayList<String>();
				if(items != null && items.length > 0) {
					for(int i = 0 ; i < items.length ; i++) {
						list.add(items[i]);
					}
					if (!list.isEmpty()) {
						getAndroidIapListener().OnRestoreQuerrySuccess(list);
					}
				}
				else {
					getAndroidIapListener().OnNoRestore(null);
				}
			}

			queryNative = false;
		}
	}
	
	/**
	 * queryListener is stored first so that _queryListener can forward asynchronous results to it.
	 * A restore on platform 32 reads PurchaseDatabase first and answers without the network when
	 * rows exist. A non-restore query always goes to the back end.
	 */
	public void onQuery(boolean restore,QueryInventoryFinishedListener listener) {
		queryListener = listener;
			if (setupPrepared && bBillingAvailable) {
				if(restore) {
					if (SSCIAPHelper.platformCode == 32) {
						PurchaseDatabase db = new PurchaseDatabase(mContext);
						// Column 0 of each row is taken as the sku, and each becomes a Purchase in
						// a local Inventory.
						Cursor cursor = db.queryAllPurchasedItems();
						Inventory inv = new Inventory();
						while (cursor.moveToNext()) {
							inv.addPurchase(new Purchase(cursor.getString(0)));
						}
						cursor.close();
						db.close();
						// With debug logging on, the local answer is used even when the database
						// is empty, so no network query is made.
						if(mHelper.isDebugLog() || !inv.getAllPurchases().isEmpty()) {
							if(listener != null)
								listener.onQueryInventoryFinished(new IabResult(0, null), inv);
							
							nativeQuerrySuccess(convertInventory(inv.getAllPurchases()));
						}
						else{
							if(Utils.checkNetwork(mContext)) {
								try {
									// If another async operation is running, the exception is only
									// printed, and neither listener nor native side gets a result
									// for this call.
									mHelper.queryInventoryAsync(_queryListener);
								} catch (IabHelper.IabAsyncInProgressException e) {
									e.printStackTrace();
								}
							}
							else {
								if(listener != null) {
									// On this and the other network or platform failures, the
									// caller's listener receives code 10 while the native side
									// receives 11.
									listener.onQueryInventoryFinished(new IabResult(10, IabHelper.getResponseDesc(10)),
											null);
								}
								nativeQuerryFailed(restore,11);
							}
						}
					}
					else {
						// A restore on any platform other than 32 uses amazonPurchase.query. The
						// non-restore branch below calls amazonPurchase.restore instead, and only
						// when platformCode is 33.
						if(Utils.checkNetwork(mContext))
							amazonPurchase.query(_queryListener);
						else {
							if(listener != null) {
								listener.onQueryInventoryFinished(new IabResult(10, IabHelper.getResponseDesc(10)),
										null);
							}
							nativeQuerryFailed(restore,11);
						}
					}
				}
				else {
					if(Utils.checkNetwork(mContext)) {
						if (SSCIAPHelper.platformCode == 32) {
							try {
								mHelper.queryInventoryAsync(_queryListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								e.printStackTrace();
							}
						}
						else if (SSCIAPHelper.platformCode == 33 && amazonPurchase != null) {
							amazonPurchase.restore(_queryListener);
						}
						else {
							if(listener != null) {
								listener.onQueryInventoryFinished(new IabResult(10, IabHelper.getResponseDesc(10)),
										null);
							}
							nativeQuerryFailed(restore,11);
						}
					}
					else {
						if(listener != null) {
							listener.onQueryInventoryFinished(new IabResult(10, IabHelper.getResponseDesc(10)),
									null);
						}
						nativeQuerryFailed(restore,11);
					}
				}
			}
			else {
				// Reached before setup has finished or when billing was unavailable, and reported
				// with code 11.
				if(listener != null) {
					listener.onQueryInventoryFinished(new IabResult(11, IabHelper.getResponseDesc(11)),
							null);
				}
				nativeQuerryFailed(restore,11);
			}
	}
	
	/**
	 * Returns null for a null list. Otherwise it returns the skus in list order, so an empty list
	 * gives an empty array.
	 */
	private String[] convertInventory(List<Purchase> items) {
		String[] result  = null;
		if(items != null) {
			result = new String[items.size()];
			for(int i = 0 ; i < items.size() ; i++) {
				result[i] = items.get(i).getSku();
			}
		}
		
		return result;
	}

	/**
	 * Handles purchase results from both back ends. When info is null, the sku falls back to
	 * lastPurchaseKey. A success is either consumed or recorded as owned in the database, and only
	 * a recorded success is reported here.
	 */
	private OnIabPurchaseFinishedListener finishedListener = new OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result != null) {
				String productId = info != null ? info.getSku()
						: lastPurchaseKey;
				if (result.isSuccess()) {
					Log.i(TAG,
							"purchase success: sku = " + productId + "; type = "
									+ cacheSkus.get(productId));

					// unmanaged Google Play items are consumed right away
					if (SSCIAPHelper.platformCode == 32
							&& !mHelper.isDebugLog()
							&& cacheSkus.get(productId).equals(
									SSCIAPHelper.SKU_TYPE_UNMANAGE)) {
						// Reporting is left to _consumeListener. It notifies purchaseListener and
						// the native side only after the consume finishes.
						onConsumePurchase(info, _consumeListener);

					} else {
						// The cache entry is dropped before reporting, so that cacheSkus keeps
						// only purchases still in flight.
						cacheSkus.remove(productId);
						PurchaseDatabase db = new PurchaseDatabase(mContext);
						db.updatePurchasedItem(productId, 1);
						db.close();
						if (purchaseListener != null) {
							purchaseListener.onIabPurchaseFinished(result,
									info);
						}
						nativePurchaseSuccess(productId);
					}
					// This analytics event is sent on both the consume path and the record path,
					// before any consume result is known.
					AnalyticsCenter.getInstace().sendEvent("iap", "purchase",
							"success;" + productId, -1L);
				} else {
					if (purchaseListener != null) {
						purchaseListener.onIabPurchaseFinished(result, info);
					}
					// The failure is reported under lastPurchaseKey, which can differ from
					// productId if info carried another sku.
					nativePurchaseFailed(result.getResponse());
					AnalyticsCenter.getInstace().sendEvent(
							"iap",
							"purchase",
							"faild:network_error;" + productId, -1L);

					if (cacheSkus != null && !cacheSkus.isEmpty()) {
						Log.i(TAG,
								"purchase failed: sku = " + productId + "; type = "
										+ cacheSkus.get(productId));
					}
				}
			}
			else {
				// A null result is treated as a failure with code 6.
				if(purchaseListener != null)
					purchaseListener.onIabPurchaseFinished(new IabResult(6,null), info);
				nativePurchaseFailed(6);
			}
		}
	};
	/**
	 * Finishes a consume. On success it drops the cache entry, then notifies purchaseListener, the
	 * caller's consumeListener, the native consume callback (only if consumeNative is set), and
	 * finally the native purchase-success path. A consume started by onConsumePurchase_native
	 * therefore also reports a purchase success.
	 */
	private OnConsumeFinishedListener _consumeListener = new OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (result != null && result.isSuccess()) {
				cacheSkus.remove(purchase.getSku());
				if (purchaseListener != null) {
					purchaseListener.onIabPurchaseFinished(result, purchase);
				}
				if (consumeListener != null) {
					consumeListener.onConsumeFinished(purchase, result);
				}
				if (consumeNative) {
					consumeSuccess(purchase.getSku());
					// Clearing the flag means that consumes started later by the purchase flow do
					// not call consumeSuccess.
					consumeNative = false;
				}
				nativePurchaseSuccess(purchase.getSku());
			} else {
				if (purchaseListener != null) {
					purchaseListener.onIabPurchaseFinished(result, purchase);
				}
				if (consumeListener != null) {
					consumeListener.onConsumeFinished(purchase, result);
				}
				if (consumeNative) {
					consumeFailed(result == null?6:result.getResponse(), purchase.getSku());
					consumeNative = false;
				}
				nativePurchaseFailed(result.getResponse());
			}

		}
	};
	/**
	 * Caller listeners from the most recent onQuery, onConsumePurchase caller, purchase and
	 * setSetupBillingListener calls. A new call replaces the old one.
	 */
	private QueryInventoryFinishedListener queryListener;
	private OnConsumeFinishedListener consumeListener;
	private OnIabPurchaseFinishedListener purchaseListener;
	private OnIabSetupFinishedListener setupListener;

	/**
	 * Returns the most recently constructed helper. It is null after destory.
	 */
	public static SSCIAPHelper getInstance() {
		return instance;
	}

	private static SSCIAPHelper instance;
	/**
	 * Product id of the latest purchaseOrSubscription call. Every native purchase-failure report
	 * names this id.
	 */
	private String lastPurchaseKey;
	/**
	 * Set by onQuery_Native and cleared after the first native report. Plain onQuery calls leave
	 * it false, so no native query callback is made for them.
	 */
	private boolean queryNative;
	private boolean consumeNative;
	private boolean purchaseNative;
	/**
	 * Set by initNativeEnv and cleared by init_IAP_GP. It gates NativeSetupFinished and
	 * nativeFinalize, so initNativeEnv must run after initIAP on platform 32.
	 */
	private boolean mBNativeInited;

	/**
	 * Registers this object as the static instance and as its own UnityIAPListener. Unity-bound
	 * callbacks then become sendMessage calls.
	 */
	public SSCIAPHelper(Context context) {
		mContext = context;
		cacheSkus = new HashMap<String, String>();
		setupPrepared = false;
		instance = this;
		setUnityIAPListener(this);
	}

	/**
	 * A failed setup still marks setup as finished. bBillingAvailable records whether billing can
	 * actually be used.
	 */
	private OnIabSetupFinishedListener _setupListener = new OnIabSetupFinishedListener() {

		@Override
		public void onIabSetupFinished(IabResult result) {
			setupPrepared = true;
			bBillingAvailable = result.isSuccess();
			if (setupListener != null) {
				setupListener.onIabSetupFinished(result);
			}
			if(mBNativeInited) {
				NativeSetupFinished(result.isSuccess());
			}
		}
	};

	/**
	 * Native finalization runs first, while the helpers still exist. Both helpers and the static
	 * instance are then set to null, so getInstance returns null afterwards.
	 */
	public void destory() {
		if(mBNativeInited) {
			nativeFinalize();
		}
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		mHelper = null;
		
		if(amazonPurchase != null) {
			amazonPurchase.destory();
		}
		amazonPurchase = null;
		
		instance = null;
	}

	/**
	 * Uses the same platform order as the query reports, but needs no flag, so every purchase
	 * failure is reported to the game side.
	 */
	private void nativePurchaseFailed(int responseIndex) {
		if (AppPlateform.isCocos2dx()) {
			Log.d(TAG, "purchase failed,product_id = " + lastPurchaseKey
					+ ",response_index = " + responseIndex);
			purchaseFailed(lastPurchaseKey, responseIndex);

		} else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
			if(unityIAPListener != null)
				unityIAPListener.OnPurchaseFailed(lastPurchaseKey, responseIndex);
		} else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
			getAndroidIapListener().OnPurchaseFailed(lastPurchaseKey, responseIndex);
		}

	}

	private void nativePurchaseSuccess(String productId) {
		if (AppPlateform.isCocos2dx()) {
			purchaseSuccess(productId);

		} else if (AppPlateform.isUnity3D() && unityMessageListener != null) {
			if(unityIAPListener != null)
				unityIAPListener.OnPurchaseSuccess(productId);
		} else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
			getAndroidIapListener().OnPurchaseSuccess(productId);
		}
	}

	/**
	 * Must be forwarded from the activity's onActivityResult so that mHelper can finish the flows
	 * launched with request codes 1001 and 1002.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (SSCIAPHelper.platformCode == 32) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The product, its type and the listener are recorded before any check, so even an early
	 * failure is reported under this product. Platform 32 launches an IabHelper flow from an
	 * activity, and platform 33 hands the purchase to amazonPurchase.
	 */
	public void purchaseOrSubscription(String itemType, String productId, String productType, String oldId, OnIabPurchaseFinishedListener listener) {
		
		if(TextUtils.isEmpty(itemType))
			itemType = FLOW_TYPE_INAPP;
		
		lastPurchaseKey = productId;
		cacheSkus.put(productId, productType);
		purchaseListener = listener;
		
		if (!setupPrepared || !bBillingAvailable) {
			if(listener != null)
				listener.onIabPurchaseFinished(new IabResult(11,IabHelper.getResponseDesc(11)), null);
			nativePurchaseFailed(11);
		}
		else{
			
			if(Utils.checkNetwork(mContext)) {
				if (SSCIAPHelper.platformCode == 32) {
					if (FLOW_TYPE_INAPP.equals(itemType)) {
						try {
							// Uses mContext when it is an Activity, and otherwise the top
							// activity. If neither is available, nothing is launched and no
							// callback fires.
							Activity activity = mContext instanceof Activity ? (Activity) mContext
	                                : CustomActivityManager.getInstance().getTopActivity();
							if (activity != null) {
								mHelper.launchPurchaseFlow(activity, productId, 1001, 
										finishedListener, "android_id");
							}
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
					} else if(FLOW_TYPE_SUBS.equals(itemType)) {
						try {
							Activity activity = mContext instanceof Activity ? (Activity) mContext
	                                : CustomActivityManager.getInstance().getTopActivity();
							if (activity != null) {
								// Without an oldId, a plain subscription flow starts. With one,
								// oldId is passed as the list of skus to replace.
								if(oldId == null)
									mHelper.launchSubscriptionPurchaseFlow(activity, productId, 1002, finishedListener, "android_id");
								else
									mHelper.launchPurchaseFlow(activity, productId, FLOW_TYPE_SUBS, Arrays.asList(oldId), 1002, finishedListener, "android_id");
							}
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
					}
				} else if(SSCIAPHelper.platformCode == 33) {
					if(amazonPurchase != null) {
						// The platform 33 path carries productType in the Purchase's mItemType.
						Purchase info = new Purchase(productId);
						info.mItemType = productType;
						amazonPurchase.singlePurchase(info, finishedListener);	
					}
				}
			}
			else {
				if(listener != null) {
					listener.onIabPurchaseFinished(new IabResult(10,IabHelper.getResponseDesc(10)), null);
				}
				nativePurchaseFailed(11);
			}
		}
	}

	public void onSubscription(String productId, String productType, OnIabPurchaseFinishedListener listener) {
		purchaseOrSubscription(FLOW_TYPE_SUBS, productId, productType, null, listener);
	}

	public void onPurchase(String productId, String productType, OnIabPurchaseFinishedListener listener) {
		purchaseOrSubscription(FLOW_TYPE_INAPP, productId, productType, null, listener);
	}

	/**
	 * Has effect only after init_IAP_GP has created mHelper. Otherwise it just logs an error.
	 */
	public void setPublicKey(String publicKey) {
		if (mHelper != null) {
			mHelper.setPublicKey(publicKey);
		} else {
			Log.e(getClass().toString(), "mHelper is null!");
		}
	}

	/**
	 * On platform 32 this needs mHelper from initIAP. Other platforms fetch the Purchase instance
	 * again with the application context, replacing the one from init_IAP_Amazon.
	 */
	public void onStartSetupBilling() {
		
		if(platformCode == 32)
			mHelper.startSetup(_setupListener);
		else {
			amazonPurchase = com.common.android.iap_amazon.Purchase.getInstance(mContext.getApplicationContext(), getDebugMode());
			amazonPurchase.onStartSetupBilling(_setupListener);
		}
	}

	public void onPurchase_Native(String productId, String type) {
		onPurchase(productId, type, null);
	}
	
	public void onSbuscription_Native(String productId, String type) {
		onSubscription(productId, type, null);
	}

	/**
	 * Setting queryNative before querying is what makes the native side receive this query's
	 * result.
	 */
	public void onQuery_Native(boolean restore) {
		queryNative = true;
		onQuery(restore,null);
	}

	/**
	 * Upgrades or downgrades a subscription. Both skus must share the same
	 * prefix (the part before the last dot).
	 */
	public void upgradeOrDowngradeSubscription(final String newPid, final String oldPid) {
	    // Example: "com.x.sub.monthly" and "com.x.sub.yearly" share the prefix "com.x.sub", so the
	    // switch goes ahead with oldPid as the replaced sku.
	    if (TextUtils.isEmpty(newPid) || TextUtils.isEmpty(oldPid)) {
	        return;
	    }
	
	    if (newPid.equals(oldPid)) {
	        return;
	    }
	
		// get the sku prefix
	    int indexOfLastDot1 = newPid.lastIndexOf(".");
	    // When a pid has no dot, lastIndexOf returns -1 and substring throws
	    // StringIndexOutOfBoundsException.
	    String newPrefix = newPid.substring(0, indexOfLastDot1);
	    
	    int indexOfLastDot2 = oldPid.lastIndexOf(".");
	    String oldPrefix = oldPid.substring(0, indexOfLastDot2);
	    
	    if (!newPrefix.equals(oldPrefix)) {
	        Log.e(TAG, "upgrade or downgrade the subscription should be among the same type ! ");
	        return;
	    }
	    
	    purchaseOrSubscription(FLOW_TYPE_SUBS, newPid, SKU_TYPE_MANAGE, oldPid, null);
	}

	/**
	 * The arguments are treated as sku prefixes. The check runs only on platform 32. When billing
	 * is not ready, the failure goes out through nativePurchaseFailed with code 11 under
	 * lastPurchaseKey.
	 */
	public void querySubscriptionInfo(String... skus) {
		
		if (!setupPrepared || !bBillingAvailable) {
			nativePurchaseFailed(11);
			return;
		}
		if(skus == null)
			return;
		
		final List tmpSkus = Arrays.asList(skus);
    	if (SSCIAPHelper.platformCode == 32) {
			try {
				mHelper.queryInventoryAsync(true, null, tmpSkus,
						new QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								Log.d(TAG, "Query inventory finished.");
								// mHelper is null after destory, so a result that arrives late is
								// dropped.
								if (mHelper == null)
									return;
								if (result.isFailure()) {
									Log.e(TAG, "Failed to query inventory: "
											+ result);
									return;
								}
		
								Log.d(TAG, "Query inventory was successful.");
								
								Map<String, String> infos = new HashMap<String, String>();
								List<Purchase> purchase = inv.getAllPurchases();
								if (purchase != null && !purchase.isEmpty()) {
									for (Purchase p : purchase) {
										Log.d(TAG, "bean = " + p.toString());
										// Only owned purchases of type "subs" count. A prefix is
										// marked "1" when any such sku starts with it.
										if (!p.getItemType().equals("subs")) {
											continue;
										}
										
										for (String prefix : (List<String>)tmpSkus) {  
											if (p.getSku().startsWith(prefix)) {
												infos.put(prefix, "1");	
											}
								        }  
									}
								}
								
								// Prefixes with no matching subscription get "0". Example:
								// ["com.x.sub"] with nothing owned yields
								// {"is_valid":"0","id_prefix":"com.x.sub"}.
								for (String prefix : (List<String>)tmpSkus) {
									if (!infos.containsKey(prefix)) {
										infos.put(prefix, "0");	
									}
						        } 
								Set<String> set = infos.keySet();
								JSONObject json = new JSONObject();
								// A single prefix gives a flat object. Two or more give
								// {"subs":[...]}, with one object per prefix, in the HashMap's
								// iteration order.
								if (infos.size() == 1) {
									for (String prefix : set) {
										try {
											json.put("is_valid", infos.get(prefix));
											json.put("id_prefix", prefix);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} else {
									try {
										JSONArray array = new JSONArray();
										for (String prefix : set) {
											JSONObject jo = new JSONObject();
											jo.put("is_valid", infos.get(prefix));
											jo.put("id_prefix", prefix);
											array.put(jo);
										}
										json.putOpt("subs", array);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								Log.d(TAG, "json = " + json.toString());
								
								if (AppPlateform.isUnity3D()) {
									if(getUnityMessageListener() != null) {
										getUnityMessageListener().sendMessage(getGameObjName(), "OnSubscriptionStatus", json.toString());
									}
								} else if (AppPlateform.isAndroid() && getAndroidIapListener() != null) {
									// Android listeners get one valid or invalid callback per
									// requested prefix, in the order the prefixes were passed.
									for (String prefix : (List<String>)tmpSkus) {  
										if (infos.containsKey(prefix) && "1".equals(infos.get(prefix))) {
											getAndroidIapListener().onSubscriptionValid(prefix);
										}
										else {
										    getAndroidIapListener().onSubscriptionInvalid(prefix);
										}
								    } 
								}
							}
						});
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * whether the subscription period has passed
	 * 
	 * @param purchase
	 * @return true if expired
	 */
	private boolean isSubscriptionExpired(Purchase purchase) {
		// A null purchase counts as expired.
		if (purchase == null) {
			return true;
		}
		// Expiry is the purchase time plus a period chosen by keyword, checked in the order
		// weekly, monthly, yearly. Example: "pro.monthly" bought on 31 January expires at the end
		// of February, because Calendar clamps the day. A sku with none of the keywords expires at
		// its purchase time.
		Calendar calendar = Calendar.getInstance();
		Date d = new Date(purchase.getPurchaseTime());
		calendar.setTime(d);
		String productId = purchase.getSku().toLowerCase();
		if (isAlphaTesting()) {
			if (productId.contains("weekly")) {
				calendar.add(Calendar.MINUTE, 5);
			} else if (productId.contains("monthly")) {
				calendar.add(Calendar.MINUTE, 5);
			} else if (productId.contains("yearly")) {
				calendar.add(Calendar.MINUTE, 30);
			}
		} else {
			if (productId.contains("weekly")) {
				calendar.add(Calendar.DAY_OF_MONTH, 7);
			} else if (productId.contains("monthly")) {
				calendar.add(Calendar.MONTH, 1);
			} else if (productId.contains("yearly")) {
				calendar.add(Calendar.YEAR, 1);
			}
		}
		Date expired = calendar.getTime();
		// The result is true from the exact expiry instant onward.
		long exceedTime = new Date().getTime() - expired.getTime();
		return exceedTime >= 0;
	}

	/**
	 * Queries details on platform 32 and sends them only to Unity, as a JSON array of the skus
	 * that were found. When billing is not ready, the failure goes out with code 6 under
	 * lastPurchaseKey.
	 */
	public void queryProductsInfo(String... skus) {
		if (!setupPrepared || !bBillingAvailable) {
			nativePurchaseFailed(6);
			return;
		}
		if(skus == null)
			return;
		if (SSCIAPHelper.platformCode == 32) {
			final List<String> finalSkus = Arrays.asList(skus);
			try {
				mHelper.queryInventoryAsync(true, finalSkus, null,
						new QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								// Stays empty when the inventory is null or none of the skus had
								// details, so Unity then receives an empty string.
								String decription = "";
								if (inv != null) {
									JSONArray array = new JSONArray();
									for (String sku : finalSkus) {
										SkuDetails skuDetail = inv
												.getSkuDetails(sku);
										if (skuDetail != null) {
											JSONObject jsonArg = new JSONObject();
											try {
												jsonArg.put("localizedPrice", skuDetail.getPrice());
												jsonArg.put(
																"localizedDescription", skuDetail.getDescription());
												jsonArg.put("localizedTitle", skuDetail.getTitle());
												jsonArg.put("localeId", skuDetail
																.getPriceCurrencyCode());
												jsonArg.put("productId", skuDetail.getSku());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											array.put(jsonArg);
										}
									}
									if (array.length() > 0) {
										decription = array.toString();
									}
								}
								if (AppPlateform.isUnity3D() && getUnityMessageListener() != null) {
									getUnityMessageListener().sendMessage(getGameObjName(),
											"OnProductsInfos", decription);
								}
							}
						});
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads platformCode, so it must be set first. This must run before onStartSetupBilling and
	 * setPublicKey.
	 */
	public void initIAP() {
		if (SSCIAPHelper.platformCode == 32) {
			init_IAP_GP();
		} else {
			init_IAP_Amazon();
		}
	}

	protected void init_IAP_GP() {
		mHelper = new IabHelper(mContext);
		mHelper.enableDebugLogging(getDebugMode());
		mBNativeInited = false;
	}
	
	private void init_IAP_Amazon() {
		amazonPurchase = com.common.android.iap_amazon.Purchase.getInstance(mContext, getDebugMode());
	}

	/**
	 * Checks only setupPrepared, not bBillingAvailable, and always consumes through mHelper,
	 * whatever platformCode is. If setup is not done or there is no network, the listener gets a
	 * null purchase.
	 */
	public void onConsumePurchase(Purchase purchase, OnConsumeFinishedListener listener) {
		if (!setupPrepared) {
			if (listener != null) {
				listener.onConsumeFinished(null, new IabResult(
						11, IapHelper
								.getResponseDesc(11)));
			}
			return;
		}
		if(Utils.checkNetwork(mContext)) {
			try {
				mHelper.consumeAsync(purchase, listener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		else {
			if(listener != null) {
				listener.onConsumeFinished(null,new IabResult(10,IapHelper.getResponseDesc(10)));
			}
		}
	}

	/**
	 * Wraps the bare sku in a Purchase. consumeNative makes _consumeListener report the outcome
	 * through consumeSuccess or consumeFailed.
	 */
	public void onConsumePurchase_native(String productId) {
		consumeNative = true;
		onConsumePurchase(new Purchase(productId), _consumeListener);
	}

	public void setSetupBillingListener(OnIabSetupFinishedListener listener) {
		setupListener = listener;
	}

	public boolean getDebugMode() {
		return mIsDebugMode;
	}

	public void setDebugMode(boolean isDebug) {
		mIsDebugMode = isDebug;
	}

	public boolean isAlphaTesting() {
		return bAlphaTesting;
	}

	@Deprecated
	public void setAlphaTesting(boolean bAlphaTesting) {
		this.bAlphaTesting = bAlphaTesting;
		if(mHelper != null)
			mHelper.setAlphaTesting(bAlphaTesting);
	}

	/**
	 * JNI entry points for the Cocos2d-x side. nativeInit and nativeFinalize bracket the period in
	 * which the other native methods are called.
	 */
	private native void nativeInit();

	public native void NativeSetupFinished(boolean beSuccess);

	public native void purchaseSuccess(String productKey);

	public native void purchaseFailed(String productKey,
			int purchaseFailedResult);

	public native void querySuccess(String[] canceledProduct);

	public native void queryFailed(int queryFailedResult);

	public native void consumeSuccess(String productKey);

	public native void consumeFailed(int consumeFailedResult,
			String productKey);

	private native void nativeFinalize();

	/**
	 * After this call, setup results reach NativeSetupFinished and destory calls nativeFinalize.
	 */
	public void initNativeEnv() {
		nativeInit();
		mBNativeInited = true;

	}

	public UnityMessageListener getUnityMessageListener() {
		return unityMessageListener;
	}

	public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
		this.unityMessageListener = unityMessageListener;
	}

	public String getGameObjName() {
		return gameObjName;
	}

	public void setGameObjName(String gameObjName) {
		this.gameObjName = gameObjName;
	}

	/**
	 * UnityIAPListener implementation. It sends {"product_id": id} to the game object as
	 * "OnPurchaseSuccess", and does nothing without a UnityMessageListener.
	 */
	@Override
	public void OnPurchaseSuccess(String productId) {
		if (unityMessageListener != null) {
			JSONObject jsonArg;
			try {
				jsonArg = new JSONObject();
				jsonArg.put("product_id", productId);
				productId = jsonArg.toString();

				unityMessageListener.sendMessage(getGameObjName(),
						"OnPurchaseSuccess", productId);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnPurchaseFailed(String productId, int responseIndex) {
		if (unityMessageListener != null) {
			JSONObject jsonArg;
			try {
				jsonArg = new JSONObject();
				jsonArg.put("product_id", productId);
				jsonArg.put("response_index", responseIndex);
				String info = jsonArg.toString();

				Log.d(TAG, info);
				unityMessageListener.sendMessage(getGameObjName(),
						"OnPurchaseFailed", info);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnQuerySuccess(List<String> items) {
		// A null or empty list sends nothing.
		if (unityMessageListener != null) {
			if (items != null) {
				if (!items.isEmpty()) {
					JSONObject jsonArg;
					try {
						jsonArg = new JSONObject();
						jsonArg.put("product_ids", new JSONArray(items));
						String info = jsonArg.toString();

						unityMessageListener.sendMessage(getGameObjName(),
								"OnQuerySuccess", info);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void OnRestoreFailed(String desc) {
		// The failure description is sent under the "product_id" key.
		if (unityMessageListener != null) {
			JSONObject jsonArg;
			try {
				jsonArg = new JSONObject();
				jsonArg.put("product_id", desc);
				String info = jsonArg.toString();

				unityMessageListener.sendMessage(getGameObjName(),
						"OnRestoreFailed", info);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnRestoreSuccess(String productId) {
		if (unityMessageListener != null) {
			JSONObject jsonArg;
			try {
				jsonArg = new JSONObject();
				jsonArg.put("product_id", productId);
				String info = jsonArg.toString();

				unityMessageListener.sendMessage(getGameObjName(),
						"OnRestoreSuccess", info);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnNoRestore(String desc) {
		// Always sends an empty payload. desc is not included.
		if (unityMessageListener != null) {
			unityMessageListener.sendMessage(getGameObjName(),
					"OnNoRestore", "");
		}
	}

	@Override
	public void OnRestoreQuerrySuccess(List<String> items) {
		if (unityMessageListener != null) {
			if (items != null) {
				if (!items.isEmpty()) {
					JSONObject jsonArg;
					try {
						jsonArg = new JSONObject();
						jsonArg.put("product_ids", new JSONArray(items));
						String info = jsonArg.toString();

						unityMessageListener.sendMessage(getGameObjName(),
								"OnRestoreQuerySuccess", info);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The constructor sets this to the helper itself. Replacing it moves Unity-side callbacks to
	 * another listener.
	 */
	public void setUnityIAPListener(UnityIAPListener unityIAPListener) {
		this.unityIAPListener = unityIAPListener;
	}

	public AndroidIAPListener getAndroidIapListener() {
		return androidIapListener;
	}

	public void setAndroidIapListener(AndroidIAPListener listener) {
		androidIapListener = listener;
	}
}

/*
 * Rotates several banner ads inside one shared parent view, showing one banner at a time and
 * swapping it every turn interval. On the first preload, ad unit ids are read from test info or
 * manifest metadata, and each is wrapped in a SingleBanner that shares the container list and
 * parent view. show() attaches the parent and starts the turns. A one-shot Timer then posts a
 * message to a main-looper Handler, which promotes the next usable banner to top and schedules the
 * next turn. A click marks that banner unloaded and sets a flag, so the next resume or load
 * callback shows another banner at once.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.view.AdViewParent;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MkMultipleBanners extends BaseBanner implements BaseBanner.BannerViewLifecycleCallback, MkInnerBannerListener {

	private static MkMultipleBanners instance = null;
	private static String TAG = MkMultipleBanners.class.getSimpleName();
	private Handler mHandler;
	/**
	 * Message code handled by mHandler; the MSG_TYPE values below travel in msg.obj and are passed
	 * on to showAdAtTop.
	 */
	private final int MSG_CHECK_TURN = 128 * 1024;
	private final int MSG_TYPE_CHECK_TURN = MSG_CHECK_TURN + 1;
	private final int MSG_TYPE_AFTER_CLICK = MSG_CHECK_TURN + 2;
	private List<SingleBanner> mContainer = new ArrayList<SingleBanner>();
	private AdViewParent mAdviewsParent;
	/**
	 * Grows by mTurnInterval on each timer tick; while it is still zero, startCheckTurns puts the
	 * first loaded, active banner on top.
	 */
	private long mTimeCounter = 0;
	private int mTurnInterval = 15;// 15 seconds for banner showing turns.
	/**
	 * Index of the banner currently on top, or -1 when none is; getNextBanner returns null for -1.
	 */
	private int mLastBannerIndex = -1;
	/**
	 * Set when startCheckTurns finds the parent has no child views, so no timer is scheduled;
	 * handleAutoShow uses it to retry.
	 */
	private boolean needAutoShow = false;
	private Timer mCheckTurnTimer;
	private boolean bInited = false;
	/**
	 * Set by onBannerAdClicked and cleared after showAdRightNow runs from the resume or load
	 * callback.
	 */
	private boolean bResumedAfterClicked = false;

	/**
	 * Both constructors build the parent view and handler, then register this object so
	 * onBannerViewPause and onBannerViewResume reach every banner.
	 */
	protected MkMultipleBanners() {
		super();
		initBanner();
		setBannerViewLifecycleCallback(this);
	}

	protected MkMultipleBanners(Context context) {
		super(context);
		initBanner();
		setBannerViewLifecycleCallback(this);
	}

	/** 获取单例 */
	public static MkMultipleBanners getInstance() {
		// Created lazily; destory() sets instance back to null, so the next call builds a fresh
		// object.
		if (instance == null) {
			synchronized (MkMultipleBanners.class) {
				if (instance == null) {
					instance = new MkMultipleBanners();
				}
			}
		}
		return instance;
	}

	/** 获取单例，注意但不能使用，需要在项目中初始化Context */
	@Deprecated
	public static MkMultipleBanners getInstance(final Context context) {
		if (instance == null) {
			instance = new MkMultipleBanners(context);
		}
		return instance;
	}

	/**
	 * AdViewParent is the parent of each banner, we just reuse it for each
	 * banner.
	 */
	private void creatAdsViewParent() {
		// Defaults to 320x50 dp; tablets take their size from AdsTools. If that size is null the
		// method returns early and mAdviewsParent stays null, which show() and startCheckTurns
		// check for.
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		int adWidth = 320;
		int adHeight = 50;
		if (AdsTools.isTablet(context)) {
			int[] bannerSize = AdsTools.getAdjustBannerSize4Tablet(context);
			if (bannerSize == null) {
				Log.e(TAG, "Get banner size for tablet wrong!!!!!");
				return;
			}
			adWidth = bannerSize[0];
			adHeight = bannerSize[1];
		}
		float width = AdsTools.convertDpToPixel(adWidth);
		float height = AdsTools.convertDpToPixel(adHeight);
		mAdviewsParent = new AdViewParent(context);
		// Kept in adViewLayoutParams so show() can reapply the same bottom-centred params when it
		// reattaches the parent.
		adViewLayoutParams = new FrameLayout.LayoutParams((int) width, (int) height, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
		mAdviewsParent.setLayoutParams(adViewLayoutParams);
	}

	private int getAdsCount() {
		return this.mContainer.size();
	}

	/**
	 * The id string is comma separated; each piece is trimmed and empty pieces are skipped. For
	 * example "a, ,b" gives two banners with index 0 and 1, because setIndex takes the list size
	 * before each add, matching the position later used with mContainer.get.
	 */
	private void initBannerIds() {
		final Context context = CustomActivityManager.getInstance().getApplicationContext();
		String idsArray = "";
		if (AdsTools.isTestAds(context)) {
			idsArray = AdsTools.getTestAdsInfo(context, "TestAds_Banner");
		} else {
			getAdsCount();
			idsArray = AdsTools.getMetaData(context, AdsTools.isTablet(context) ? "Pad Banner" : "Phone Banner");
		}
		// A null id string leaves the container empty, so the preload, show and turn logic all
		// find nothing to act on.
		if (idsArray == null)
			return;
		String[] ids = idsArray.split(",");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i].trim();
				AdsLog.d(context, TAG, "adunit [" + i + "] = " + id);
				if (!TextUtils.isEmpty(id)) {
					AdUnitEntry entry = new AdUnitEntry(id);
					SingleBanner ads = new SingleBanner.Builder(context).setManager(this).setMkInnerBannerListener(this).setAdListener(adsListener)
							.setAdVendor(entry.getVendor()).setAdUnitId(entry.getAdUnitId()).setContainer(mContainer).setAdViewParent(mAdviewsParent).setIndex(mContainer.size()).build();
					if (mContainer != null && !mContainer.contains(ads)) {
						mContainer.add(ads);
					}
				}
			}
		}
	}

	/**
	 * Sets the adsListener object for each banner as well.
	 */
	@Override
	public void setAdsListener(AdsListener listener) {
		// Pushes the listener to banners that already exist; banners built later get adsListener
		// through the builder in initBannerIds.
		super.setAdsListener(listener);
		if (mContainer != null && !mContainer.isEmpty()) {
			for (SingleBanner banner : mContainer) {
				banner.setAdsListener(listener);
			}
		}
	}

	@Override
	protected void initBanner() {
		if (mAdviewsParent == null) {
			creatAdsViewParent();
		}
		initHandler();
	}

	@Override
	public boolean isLoad() {
		// True as soon as any banner is loaded and not expired; otherwise the base class decides.
		if (mContainer != null && !mContainer.isEmpty()) {
			for (SingleBanner banner : mContainer) {
				if (banner.isLoad() && !banner.isAdExpired()) {
					return true;
				}
			}
		}
		return super.isLoad();
	}

	@Override
	public void preload() {
		// bInited makes the ids load only once; later calls just preload every banner again on the
		// UI thread.
		if (!bInited) {
			initBannerIds();
			bInited = true;
		}
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mContainer != null && !mContainer.isEmpty()) {
					for (SingleBanner banner : mContainer) {
						banner.preload();
					}
				}
			}
		});
	}

	@Override
	public synchronized void show() {
		BaseApplication.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Log.i(TAG, "JavaLog show Banner Ads.");
				}
				// If the parent is detached it is added to adViewContainer, inactive banners are
				// resumed and the turns start. If it is already attached it is only made visible,
				// and turns start only when no timer is running. Both branches report
				// onAdsExpanded.
				if (mAdviewsParent != null && mAdviewsParent.getParent() == null) {
					mAdviewsParent.setLayoutParams(adViewLayoutParams);
					mAdviewsParent.setVisibility(View.VISIBLE);
					mAdviewsParent.setRemoved(false);
					adViewContainer.addView(mAdviewsParent);
					for (SingleBanner banner : mContainer) {
						if (!banner.isActive()) {
							banner.resume();
						}
					}
					startCheckTurns();
					if (adsListener != null) {
						adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
					}
				} else if (mAdviewsParent != null) {
					mAdviewsParent.setVisibility(View.VISIBLE);
					mAdviewsParent.setRemoved(false);
					if (adsListener != null) {
						adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
					}
					if (mCheckTurnTimer == null) {
						startCheckTurns();
					}
					for (SingleBanner banner : mContainer) {
						if (!banner.isActive()) {
							banner.resume();
						}
					}
				}
			}
		});
	}

	@Override
	public void destory() {
		// Stops the timer, detaches the view, destroys and clears the banners, drops pending
		// handler messages, then clears the singleton. With mHandler null, startCheckTurns
		// afterwards does nothing.
		cancelTurnsTimer();
		remove();
		if (mContainer != null && !mContainer.isEmpty()) {
			for (SingleBanner banner : mContainer) {
				banner.destory();
			}
			mContainer.clear();
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		instance = null;
	}

	@Override
	public void remove() {
		if (isDebug) {
			Log.i(TAG, "JavaLog remove Banner Ads.");
		}
		synchronized (this) {
			// Acts only while the parent is attached. On the UI thread it stops the turns, pauses
			// each banner, detaches the parent, marks it removed and reports onAdsCollapsed.
			if (mAdviewsParent != null && mAdviewsParent.getParent() != null) {
				BaseApplication.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cancelTurnsTimer();
						for (SingleBanner banner : mContainer) {
							banner.pause();
						}
						adViewContainer.removeView(mAdviewsParent);
						mAdviewsParent.setRemoved(true);
						if (adsListener != null) {
							adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
						}
					}
				});
			}
		}
	}

	@Override
	public void setLayout(final FrameLayout.LayoutParams layout) {
		// A null layout is ignored; otherwise the params are stored for later show() calls and
		// applied to the parent on the UI thread.
		if (layout != null) {
			BaseApplication.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adViewLayoutParams = layout;
					if (mAdviewsParent != null) {
						mAdviewsParent.setLayoutParams(adViewLayoutParams);
					}
				}
			});
		}
	}

	@Override
	public View getAdView() {
		return mAdviewsParent;
	}

	private void initHandler() {
		if (mHandler == null) {
			// Bound to the main looper so banner views change on the UI thread, although the
			// message is sent from the Timer thread. Each message shows the next banner and then
			// calls startCheckTurns, which schedules the following tick and keeps the chain going.
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == MSG_CHECK_TURN) {
						final int msgType = (Integer) msg.obj;
						showAdAtTop(msgType);
						startCheckTurns();
					}
				}
			};
		}
	}

	/**
	 * Locks mContainer, the same lock showAdRightNow takes, so a timer turn and a click-driven
	 * show cannot interleave.
	 */
	private void showAdAtTop(final int msgType) {
		synchronized (mContainer) {
			if (mContainer != null && !mContainer.isEmpty()) {
				SingleBanner banner = getNextBanner(mLastBannerIndex);
				if (banner != null && banner.isActive()) {
					AdsLog.d(context, TAG, "15s-turns to show, ad unit = " + banner.getAdUnitId());
					// The previous banner is removed and reloaded only if it differs from the new
					// one. The new banner goes on top, its index is recorded and expired banners
					// are reloaded.
					if (mLastBannerIndex > -1) {
						SingleBanner lastBanner = mContainer.get(mLastBannerIndex);
						if (lastBanner != null && banner.getIndex() != lastBanner.getIndex()) {
							lastBanner.removeFromParentAndReload();
						}
					}
					banner.showAtTop();
					mLastBannerIndex = banner.getIndex();
					handleExpiredAds();
				}
			}
		}
	}

	/**
	 * The scan always starts at index 0, so the lowest-index banner that is loaded, unexpired and
	 * active is returned, whatever lastBannerIndex is. lastBannerIndex only decides the null
	 * result for -1 and the fallback when nothing qualifies.
	 */
	private SingleBanner getNextBanner(final int lastBannerIndex) {
		if (lastBannerIndex < 0)
			return null;
		// to get out of a valid ad unit to first ad unit at first by turns as
		// you want.
		if (mContainer != null && !mContainer.isEmpty()) {
			for (int i = 0, count = mContainer.size(); i < count; i++) {
				SingleBanner ads = mContainer.get(i);
				if (ads != null && ads.isLoad() && !ads.isAdExpired() && ads.isActive()) {
					return ads;
				}
			}
			// we didn't find a valid ad unit to show, if not resumed from idle
			// after click action, return back the last banner,
			// then handleExpiredAds() will handle the case to reload the
			// expired ad ,Or,just return null.
			if (!bResumedAfterClicked)
				return mContainer.get(lastBannerIndex);
			else
				return null;// nothing will be done next, we just wait for the result on callback
		}
		// Also reached when the container is empty.
		return null;
	}

	/**
	 * If current ad unit was expired, we try to load it again first.
	 */
	private void handleExpiredAds() {
		// Each active banner that is loaded but expired has its loaded status reset and is
		// preloaded again.
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (mContainer != null && !mContainer.isEmpty()) {
			for (int i = 0, count = mContainer.size(); i < count; i++) {
				SingleBanner ads = mContainer.get(i);
				if (ads != null && ads.isLoad() && ads.isAdExpired() && ads.isActive()) {
					AdsLog.e(context, TAG, "Ad_" + (ads.getIndex() + 1) + " is expired,reload again..." + "Ad Unit id = " + ads.getAdUnitId());
					ads.resetLoadedStatus();
					ads.preload();
				}
			}
		}
	}

	/**
	 * Setting the field to null lets show() see that no timer runs and restart the turns.
	 */
	private synchronized void cancelTurnsTimer() {
		if (mCheckTurnTimer != null) {
			mCheckTurnTimer.purge();
			mCheckTurnTimer.cancel();
			mCheckTurnTimer = null;
		}
	}

	/**
	 * Cancels the pending turn first, so the swap happens now instead of at the next tick.
	 */
	private void showAdRightNow() {
		cancelTurnsTimer();
		synchronized (mContainer) {
			if (mContainer != null && !mContainer.isEmpty()) {
				boolean hasAvailable = false;
				for (SingleBanner banner : mContainer) {
					if (banner.isLoad() && !banner.isAdExpired()) {
						hasAvailable = true;
						break;
					}
				}
				// With no loaded, unexpired banner the index becomes -1, getNextBanner returns
				// null and no swap happens here. startCheckTurns below then shows the first
				// loaded, active banner, if any.
				if (!hasAvailable)
					mLastBannerIndex = -1;
				// show ad now, do not wait at bottom, it will show at top
				// ,refrence = showAdAtTop()
				SingleBanner banner = getNextBanner(mLastBannerIndex);
				if (banner != null && banner.isActive()) {
					AdsLog.d(context, TAG, "show after clicked, ad unit = " + banner.getAdUnitId());
					if (mLastBannerIndex > -1) {
						SingleBanner lastBanner = mContainer.get(mLastBannerIndex);
						if (lastBanner != null && banner.getIndex() != lastBanner.getIndex()) {
							lastBanner.removeFromParentAndReload();
						}
					}
					banner.showAtTop();
					mLastBannerIndex = banner.getIndex();
					handleExpiredAds();
				}
			}
		}
		// start next banner turns
		startCheckTurns();

	}

	/**
	 * Each call replaces the timer with a new one-shot Timer. The task runs on the timer thread,
	 * adds the interval to mTimeCounter and posts MSG_CHECK_TURN. The delay is in milliseconds,
	 * for example 15 * 1000 = 15000.
	 */
	protected synchronized void resetTurnsTimer(int delay) {
		cancelTurnsTimer();
		mCheckTurnTimer = new Timer();
		mCheckTurnTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mTimeCounter += mTurnInterval;
				Message msg = Message.obtain();
				msg.what = MSG_CHECK_TURN;
				msg.obj = MSG_TYPE_CHECK_TURN;
				mHandler.sendMessage(msg);
			}
		}, delay);
	}

	/**
	 * Needs both the handler and the parent. It shows a first banner when no tick has happened yet
	 * or none is on top. If the parent still has no child it sets needAutoShow instead of
	 * scheduling; otherwise the next turn comes in mTurnInterval seconds.
	 */
	private void startCheckTurns() {
		if (mHandler != null && mAdviewsParent != null) {
			Context context = CustomActivityManager.getInstance().getApplicationContext();
			if (mTimeCounter == 0 || mLastBannerIndex < 0) {
				if (mContainer != null && !mContainer.isEmpty()) {
					for (SingleBanner banner : mContainer) {
						if (banner.isLoad() && banner.isActive()) {
							AdsLog.d(context, TAG, "First shown ad's index = " + (banner.getIndex() + 1));
							banner.showAtTop();
							mLastBannerIndex = banner.getIndex();
							break;
						}
					}
				}
			}
			if (mAdviewsParent.getChildCount() == 0) {
				needAutoShow = true;
			} else {
				resetTurnsTimer(mTurnInterval * 1000);
			}
		}
	}

	/**
	 * Checks only isLoad and ignores expiry, unlike isLoad() above.
	 */
	private boolean hasAvailableAds() {
		for (SingleBanner banner : mContainer) {
			if (banner.isLoad())
				return true;
		}
		return false;
	}

	/**
	 * Restarts the banner turns if an earlier check found no banner view to
	 * show.
	 */
	public synchronized void handleAutoShow() {
		// The flag is cleared before restarting; startCheckTurns sets it again if the parent is
		// still empty.
		if (needAutoShow) {
			Context context = CustomActivityManager.getInstance().getApplicationContext();
			AdsLog.d(context, TAG, "since banner was loaded after some exceptions,handleAutoShow() was called");
			needAutoShow = false;
			startCheckTurns();
		}
	}

	@Override
	public void onBannerViewPause(Activity activity) {
		if (mContainer != null && !mContainer.isEmpty()) {
			for (SingleBanner banner : mContainer) {
				banner.pause();
			}
		}
	}

	@Override
	public void onBannerViewResume(Activity activity) {
		// After resuming all banners, a pending click with at least one loaded banner shows the
		// next one at once and clears the flag. With none loaded, the flag stays set until
		// onBannerAdLoaded.
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (mContainer != null && !mContainer.isEmpty()) {
			for (SingleBanner banner : mContainer) {
				banner.resume();
			}
			if (hasAvailableAds()) {
				if (bResumedAfterClicked) {
					AdsLog.d(context, TAG, "Show next ads after current ad clicked!");
					showAdRightNow();
					bResumedAfterClicked = false;
				}
			} else {
				AdsLog.d(context, TAG, "Show next ads after current ad clicked, but all ads is invalid, will show first loaded ad in callback");
			}
		}
	}

	@Override
	public void onBannerAdLoaded(SingleBanner banner) {
		// Handles the case where onBannerViewResume found nothing loaded after a click: the first
		// load then shows a banner at once.
		if (bResumedAfterClicked) {
			AdsLog.d(context, TAG, "Show next ads after current ad clicked! ====>in callback");
			showAdRightNow();
			bResumedAfterClicked = false;
		}
	}

	@Override
	public void onBannerAdClicked(SingleBanner banner) {
		// Resetting the loaded status keeps getNextBanner from picking the clicked banner; the
		// flag makes the next resume or load show another.
		if (banner != null) {
			banner.resetLoadedStatus();
			banner.removeFromParent();
			bResumedAfterClicked = true;
		}
	}

	/**
	 * This and the remaining callbacks take no action; turns continue on the timer alone.
	 */
	@Override
	public void onBannerViewDestory(Activity activity) {
		// do nothing

	}

	@Override
	public void onBannerAdClosed(SingleBanner banner) {
		// do nothing

	}

	@Override
	public void onBannerAdFailedToLoad(SingleBanner banner, String error) {
		// do nothing

	}

	@Override
	public void onBannerAdLeftApplication(SingleBanner banner) {
		// do nothing
	}

	@Override
	public void onBannerAdOpened(SingleBanner banner) {
		// do nothing

	}

}

/*
 * Wraps one banner slot that is backed by an AdMob, DFP publisher or MoPub view, chosen by the
 * vendor id set through the Builder. preload() checks the loaded flag, the in-flight counter, the
 * reload flag and the active flag, then posts the vendor-specific load to the UI thread. Callbacks
 * from both SDK listener classes meet in the dealWith* methods, which update that state and notify
 * the inner listener, the public listener and the manager. showAtTop() attaches and reveals the
 * view and, after a fresh load, schedules a Timer whose task posts a message to a main-looper
 * Handler that calls preload() again. A failed load hands the banner to AdsManager's queue and
 * blocks preload() until pickFromQueue() clears the reload flag.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.common.android.R;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is wrapper class of AdView, it help to hold multiple AdView inner
 */
public class SingleBanner implements AppEventListener{
	private static String TAG = "SingleBanner";
	/**
	 * Measured in seconds, because the validity checks divide System.currentTimeMillis() by 1000;
	 * 30 * 60 = 1800 s.
	 */
	private static final long AD_VALID_INTERVAL = 30 * 60; // 30min

	/**
	 * Compared against AdVendor constants in preload() and getAdView() to choose which SDK view is
	 * created, loaded and shown.
	 */
	private int mAdVendor;
	private String mAdUnitId;
	private FrameLayout mAdViewParent;
	private MoPubView moPubAdView;
	private AdView admobAdview;
	private PublisherAdView publisherAdView;
	protected AdsListener adsListener;
	private MkInnerBannerListener mkInnerBannerListener;
	private MkMultipleBanners manager;
	private List<SingleBanner> mSingleBannerContainer;
	private Context mContext;
	private LinearLayout fanNativeAdLayout;
	private Animation fanNativeAdAnimationIn;
    private Animation fanNativeAdAnimationOut;
    private LinearLayout fanNativeAdTextInfoLayout;
    /**
     * The one instance is attached to both the AdMob and the DFP view, so both SDKs report through
     * the same dealWith* methods; destory() nulls it.
     */
    private DFPAdListener DFPAdListener = new DFPAdListener();
	/**
	 * Stays -1 until set; log lines print index + 1, so the banner at index 0 appears as "Ad_1".
	 */
	private int index = -1;
	/**
	 * Raised before each AdMob or DFP request and lowered on the load or fail callback, or when
	 * loadAd throws, clamped at 0; preload() refuses while it is above 0. The MoPub path does not
	 * raise it.
	 */
	protected int loadingCounter = 0;
	/**
	 * True from a successful load until showAtTop() or resetLoadedStatus() consumes it; preload()
	 * will not request while it is set.
	 */
	private boolean isLoad = false;
    private int fanNativeAnimationIndex = 0;
	private boolean bActive = true;
	/**
	 * Epoch seconds, or -1 when unset; any value of 0 or less makes isAdExpired() return false.
	 */
	private long mValidCounter = -1;
	private MopubAdsListener mopubAdsListener = new MopubAdsListener();
    //reload Mechanism
    protected Handler mReloadHandler = null;
    protected int mRefreshInterval = 15000;//15 second
    protected int mReloadInterval = 5*1000;//5 second
    protected Timer mTimer = null;
    /**
     * True while a reload Timer is pending or while the banner waits in AdsManager's queue after a
     * failure; preload() returns early while it is set.
     */
    private boolean mReloadTimerOn = false;
    private final int MSG_RE_CREATE_TIMER = 60005;

    /**
     * Keeps only the application context, so the banner does not hold an Activity; the reload
     * handler is created here so timer tasks always have a handler to post to.
     */
    protected SingleBanner(@NonNull Context context){
        mContext = context.getApplicationContext();
        initReloadHandler();
    }

    public MkInnerBannerListener getMkInnerBannerListener() {
		return mkInnerBannerListener;
	}

	public void setMkInnerBannerListener(MkInnerBannerListener mkInnerBannerListener) {
		this.mkInnerBannerListener = mkInnerBannerListener;
	}

	public List<SingleBanner> getSingleBannerContainer() {
		return mSingleBannerContainer;
	}

	public void setSingleBannerContainer(List<SingleBanner> mSingleBannerContainer) {
		this.mSingleBannerContainer = mSingleBannerContainer;
	}

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
    }

	public int getAdVendor() {
		return mAdVendor;
	}

	public void setAdVendor(int mAdVendor) {
		this.mAdVendor = mAdVendor;
	}

	public FrameLayout getAdViewParent() {
		return mAdViewParent;
	}

	public void setAdViewParent(FrameLayout mAdViewParent) {
		this.mAdViewParent = mAdViewParent;
	}

	public void setIndex(int index){
		this.index = index;
	}

	public int getIndex(){
		return index;
	}

    /**
     * An expired ad has its loaded flag cleared first; otherwise preload() would stop at its
     * isLoad() check and never replace the stale creative.
     */
    public void resume(){
        bActive = true;
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " <-resume->");
        if (!isLoad() || isAdExpired()){
            if (isAdExpired()){
                resetLoadedStatus();
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " is expired,reload again..." + "Ad Unit id = " + getAdUnitId());
            }
            preload();
        }
    }

    /**
     * Only clears the flag: a load already in flight still completes, but later preload() calls,
     * including timer-driven ones, stop at the isActive() check.
     */
    public void pause(){
        bActive = false;
        AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " <-pause->");
    }

    public boolean isActive(){
        return bActive;
    }

	/**
	 * Creates the MoPub view once; later calls reuse it with the unit id it was created with.
	 */
	private void initMopubBanner() {
		if (moPubAdView == null) {
			moPubAdView = new MoPubView(mContext);
			moPubAdView.setAdUnitId(getAdUnitId());
			moPubAdView.setBannerAdListener(mopubAdsListener);
		}
	}

	/**
	 * Phones get a fixed 320x50 size; tablets take their size from AdsTools, and a null result
	 * stops setup after the view has been created.
	 */
	protected void initAdmobBanner() {
        if (admobAdview == null){
            admobAdview = new AdView(mContext);
            if (AdsTools.isTablet(mContext)) {
                int[] size = AdsTools.getAdjustBannerSize4Tablet(mContext);
                if (size == null) {
                    Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                    return;
                }

                Log.d(TAG, "Get banner size for tablet: width = " + size[0] + ",height = " + size[1]);

                admobAdview.setAdSize(new AdSize(size[0], size[1]));
            } else {
                admobAdview.setAdSize(new AdSize(320, 50));
            }
            admobAdview.setAdUnitId(mAdUnitId);
            admobAdview.setAdListener(DFPAdListener);
        }
    }

    /**
     * Replaces the view on every call, so callers check for null first; phones get a single 320x50
     * size.
     */
    protected void initDfpBanner() {
        publisherAdView = new PublisherAdView(mContext);
        //banner size
        List<AdSize> adSizeList = null;
        if (AdsTools.isTablet(mContext)) {
            int[] size = AdsTools.getAdjustBannerSize4Tablet(mContext);
            if (size == null) {
                Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                return;
            }

            Log.d(TAG, "Get banner size for tablet: width = " + size[0] + ",height = " + size[1]);
            adSizeList = Arrays.asList(new AdSize(size[0], size[1]));
            publisherAdView.setAdSizes(adSizeList.toArray(new AdSize[adSizeList.size()]));

        } else {
            adSizeList = Arrays.asList(new AdSize(320, 50));
        }

        if (adSizeList == null || adSizeList.isEmpty()) {
            Log.e(TAG, "Banner sizes is null");
        } else {
            publisherAdView.setAdSizes(adSizeList.toArray(new AdSize[adSizeList.size()]));
        }

        publisherAdView.setAdUnitId(mAdUnitId);
        publisherAdView.setAdListener(DFPAdListener);
    }

	public boolean isLoad(){
        return isLoad;
	}

	/**
	 * Also clears the validity timestamp, so an unloaded banner is never reported as expired.
	 */
	public void resetLoadedStatus(){
		isLoad = false;
        resetAdVaildCounter();
	}
	
	/**
	 * Called when AdsManager takes this banner off its queue; clearing the flag set by
	 * cache2Queue() is what lets the following preload() pass its gate.
	 */
	public synchronized void pickFromQueue(){
		AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is picked from request queue,will try to send new request." + "Ad Unit id =" + getAdUnitId());
		mReloadTimerOn = false;
		preload();
	}

    /**
     * Setting the flag after queueing blocks preload() until pickFromQueue(), a successful load or
     * cancelReloadTimer() clears it.
     */
    private void cache2Queue(){
        AdsManager.getInstance(mContext).cacheToQueue(this);
        mReloadTimerOn = true;
    }

	/**
	 * The checks run in order: already loaded, request in flight, reload pending or queued,
	 * paused. Only if all pass is the analytics request event sent and the vendor load posted
	 * through BaseApplication.runOnUiThread. APPLOVIN and unknown vendors still record the event,
	 * although their branch loads nothing.
	 */
	public synchronized void preload(){
        if(this.isLoad()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " already loaded,will cancel new request." + "Ad Unit id =" + getAdUnitId());
            return;
        }

        if(loadingCounter > 0) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is loading,will cancel new request." + "Ad Unit id =" + getAdUnitId());
            return;
        }

		if (mReloadTimerOn){
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + "\'s self-reload mechanism is running, will cancel new request," + "Ad Unit id =" + getAdUnitId());
            return;
        }

        if(!isActive()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is paused, will cancel new request," + "Ad Unit id =" + getAdUnitId());
            return;
        }

        AdsLog.d(mContext, TAG, "sending a request to load Ad....." + "Ad Unit id =" + getAdUnitId());
		AdsMsg.sendAdsEvent("ads_request", getAdUnitId());
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (getAdVendor()) {
                    case AdVendor.ADMOB:
                        admobBannerPreload();
                        break;
                    case AdVendor.MOPUB:
                        mopubBannerPreload();
                        break;
                    case AdVendor.DFP:
                        dfpBannerPreload();
                        break;
                    case AdVendor.APPLOVIN:
                        applovinBannerPreload();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Leaves loadingCounter and isLoad untouched; state changes only when MopubAdsListener reports
     * back.
     */
    private void mopubBannerPreload() {
        initMopubBanner();
        if (moPubAdView != null){
            moPubAdView.loadAd();
        }
    }

    /**
     * The flag is cleared and the counter raised before the request, so a preload() arriving
     * during the load is refused. If loadAd throws, the counter is undone and the listener gets
     * NETWORK_INVALID_STATE; the banner is not queued in that case.
     */
    private void admobBannerPreload() {

        if (admobAdview == null){
            initAdmobBanner();
        }

        this.isLoad = false;
        loadingCounter++;
        AdRequest adRequest = new AdRequest.Builder().build();

        try {
            admobAdview.loadAd(adRequest);
        } catch (Exception e) {
            loadingCounter--;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
        }
    }

    private void applovinBannerPreload() {
    }

    /**
     * Registers this object as the AppEventListener so that "click" app events from the creative
     * reach onAppEvent(); the custom targeting pair goes with every request.
     */
    private void dfpBannerPreload() {
        if ( publisherAdView == null){
            initDfpBanner();
        }

        this.isLoad = false;
        loadingCounter++;

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting("openInStore", "_yes").build();
        publisherAdView.setAppEventListener(this);

        try {
            publisherAdView.loadAd(adRequest);
        } catch (Exception e) {
            loadingCounter--;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
        }
    }

    protected void initFanBanner() {
    }

	/**
	 * The banner is created in the constructor and every setter changes that same instance, so
	 * build() called twice returns the same object.
	 */
	public static class Builder{
		private SingleBanner banner;
		public Builder(Context context){
            banner = new SingleBanner(context);
        }

		public Builder setManager(MkMultipleBanners manager){
			banner.setManager(manager);
			return this;
		}
		public Builder setAdVendor(int vendor){
			banner.setAdVendor(vendor);
			return this;
		}
		
		public Builder setAdUnitId(String adUnitId){
			banner.setAdUnitId(adUnitId);
			return this;
		}
		public Builder setAdListener(AdsListener listener){
			banner.setAdsListener(listener);
			return this;
		}
		public Builder setAdViewParent(FrameLayout viewParent){
			banner.setAdViewParent(viewParent);
			return this;
		}
		public Builder setContainer(List<SingleBanner> container){
			banner.setSingleBannerContainer(container);
			return this;
		}
		public Builder setIndex(int index){
			banner.setIndex(index);
			return this;
		}
		public Builder setMkInnerBannerListener(MkInnerBannerListener mkInnerBannerListener){
			banner.setMkInnerBannerListener(mkInnerBannerListener);
			return this;
		}
		public SingleBanner build(){
			Log.d(TAG, "this ＝ " + banner);
			return banner;
		}
	}
	 
	
	/**
	 * MoPub expand and collapse events are reported as opened and closed.
	 */
	private class MopubAdsListener implements MoPubView.BannerAdListener{

		@Override
		public void onBannerLoaded(MoPubView view) {
			dealWithAdLoaded();
		}

		@Override
		public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
			dealWithAdFailed(errorCode.toString());
		}

		@Override
		public void onBannerClicked(MoPubView view) {
			dealWithAdClicked();
		}

		@Override
		public void onBannerExpanded(MoPubView view) {
			dealWithAdOpened();
		}

		@Override
		public void onBannerCollapsed(MoPubView view) {
			dealWithAdClosed();
		}
	}
    /**
     * A user leaving the app is counted as a click.
     */
    private class DFPAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            dealWithAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            dealWithAdFailed(errorCode + "");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            dealWithAdClicked();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            dealWithAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            dealWithAdLoaded();
        }
    }

    /**
     * Inflates the layout once. The parent is passed with attachToRoot false, so the layout gets
     * LayoutParams of the parent's type without being attached. Dp sizes are converted to pixels;
     * for example, 320x50 dp at density 2.0 gives 640x100 px. A null tablet size leaves the
     * inflated defaults.
     */
    private void initFanNativeAdLayout(){
        if (fanNativeAdLayout != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        fanNativeAdLayout = (LinearLayout) inflater.inflate(R.layout.layout_fan_new_native_ad_diy, mAdViewParent, false);

        int height, width;
        if (AdsTools.isTablet(mContext)) {
            int[] size = AdsTools.getAdjustBannerSize4Tablet(mContext);
            if (size == null) {
                Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                return;
            }

            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size[1], mContext.getResources().getDisplayMetrics());
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size[0], mContext.getResources().getDisplayMetrics());
        } else {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
        }
        fanNativeAdLayout.getLayoutParams().width = width;
        fanNativeAdLayout.getLayoutParams().height = height;
    }
   
    /**
     * Adds the view only if it has no parent yet; showAtTop() then handles reparenting, visibility
     * and the reload timer.
     */
    public synchronized void show(){

        if (mAdViewParent == null)
            throw new RuntimeException(new Throwable("AdViewParent should not be null!"));
       
        if (getAdView() != null && getAdView().getParent() == null) {
            mAdViewParent.addView(getAdView());
        }
        showAtTop();
    }

    public MkMultipleBanners getManager() {
		return manager;
	}

	public void setManager(MkMultipleBanners manager) {
		this.manager = manager;
	}
	
	/**
	 * Returns null for APPLOVIN and unknown vendors, which turns the show and remove methods into
	 * no-ops.
	 */
	private View getAdView(){
        View adView = null;
        switch (getAdVendor()) {
            case AdVendor.ADMOB:
                adView = admobAdview;
                break;
            case AdVendor.DFP:
                adView = publisherAdView;
                break;
            case AdVendor.MOPUB:
                adView = moPubAdView;
                break;
        }
		return adView;
	}
	
    /**
     * @see #removeFromParent()
     * @see #showAtTop()
     */
    public synchronized void removeFromParentAndReload(){
        if (getAdView() == null)
            return;
        if (getAdView() != null && getAdView().getParent() != null
        		&& getAdView().getParent() == mAdViewParent){
        	getAdView().setVisibility(View.GONE);
        	AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " was removed,will send a new request, with ad unit = " + getAdUnitId());
            preload();
        }
    }

    /**
     * @see #removeFromParentAndReload()
     * @see #showAtTop()
     */
	public synchronized void removeFromParent() {
        if (getAdView() == null)
            return;
		if (getAdView() != null && getAdView().getParent() != null
				&& getAdView().getParent() == mAdViewParent) {
			getAdView().setVisibility(View.GONE);
			AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " was removed, ad unit = " + getAdUnitId());
		}
	}
	
	/**
	 * A view can have only one parent, so it is removed from any other parent before being added
	 * here; adding it last puts it on top in the FrameLayout. A freshly loaded ad logs
	 * is_new_creative 1 and schedules a reload 12000 ms later; otherwise the old creative stays,
	 * logs 0 and no timer starts. Resetting at the end makes the next show report 0 unless a new
	 * load succeeds.
	 */
	public synchronized void showAtTop() {

		if (getAdView() == null) {
			return;
		}

		if (getAdView().getParent() == null || getAdView().getParent() != mAdViewParent) {
			if (getAdView().getParent() != null)
				((ViewGroup) getAdView().getParent()).removeView(getAdView());
			mAdViewParent.addView(getAdView());
		}

        getAdView().setVisibility(View.VISIBLE);

        Bundle bundle = new Bundle();
        if (isLoad()) {
            bundle.putString("is_new_creative", "1");
            AdsMsg.sendAdsEventWithExtra("ads_showed", getAdUnitId(), bundle);
            AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " show at top with unit id = " + getAdUnitId());
            resetReloadTimer(12000);

        } else {//there is no new ad is loaded,keep previous ad
            bundle.putString("is_new_creative", "0");
            AdsMsg.sendAdsEventWithExtra("ads_showed", getAdUnitId(), bundle);
            AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " keep showing at top( Since other ads are all failed ) with unit id = " + getAdUnitId());
        }

        resetLoadedStatus();
    }

    /**
     * The timer is cancelled first and then the handler's queued messages are removed, so no
     * pending reload can reach preload() once the views and references are cleared.
     */
    public synchronized void destory() {
        cancelReloadTimer();

        if (mAdViewParent != null) {
            mAdViewParent.removeAllViews();
        }

        if (publisherAdView != null) {
            publisherAdView.destroy();
            publisherAdView = null;
        }

        if (admobAdview != null) {
            admobAdview.destroy();
            admobAdview = null;
        }

        if (moPubAdView != null) {
            moPubAdView.destroy();
            moPubAdView = null;
        }

        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }

        mkInnerBannerListener = null;
        adsListener = null;
        DFPAdListener = null;
        mContext = null;
    }

	public View getPublisherAdView() {
		return publisherAdView;
	}

	/**
	 * Only an event named "click" acts: its data is passed to AdsTools.openAppStore() and the
	 * event is reported as a click.
	 */
	@Override
	public void onAppEvent(String name, String data) {
		AdsLog.d(mContext, TAG, "AppEvent name = " + name + ",data = " + data);

		if (!TextUtils.isEmpty(name) && name.equals("click")) {
		    AdsTools.openAppStore(mContext, data);
            dealWithAdClicked();
		}
	}

	//----------------- for all mediation ---------------------

    private void dealWithAdFailed(String cause){
		loadingCounter--;
		if (loadingCounter < 0) {
			loadingCounter = 0;
		}
		
		AdsLog.d(mContext, TAG, AdVendor.getVendorName(getAdVendor())
				+ " Banner ad failed to load." + "Ad Unit id = "
				+ getAdUnitId() + "\nError:" + cause);
	    if (mkInnerBannerListener != null) {
			mkInnerBannerListener.onBannerAdFailedToLoad(this, cause);
		}
		if (adsListener != null) {
			adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
		}

        cache2Queue();
	}

    /**
     * The manager's handleAutoShow() runs after isLoad is set, so it sees this banner as loaded;
     * clearing the reload flag afterwards reopens preload().
     */
    private void dealWithAdLoaded(){
		loadingCounter--;
		if(loadingCounter < 0){
			loadingCounter = 0;
		}
		isLoad = true;
		AdsMsg.sendAdsEvent("ads_loaded", getAdUnitId());
		AdsLog.i(mContext, TAG, "JavaLog  onBannerLoaded." + "Ad Unit id = " + getAdUnitId());
		
		if (mkInnerBannerListener != null) {
			mkInnerBannerListener.onBannerAdLoaded(this);
		}
		
		if (adsListener != null) {
			adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
		}

		if (getManager() != null) {
			getManager().handleAutoShow();
		}

        mReloadTimerOn = false;

	}

    private void dealWithAdClicked(){
        AdsLog.i(mContext, TAG, "JavaLog  banner clicked." + "Ad Unit id = " + getAdUnitId());
        if (mkInnerBannerListener != null) {
            mkInnerBannerListener.onBannerAdClicked(this);
        }

        if (adsListener != null) {
            adsListener.onAdsClicked(AdType.AdTypeBannerAds);
        }

        AdsMsg.sendAdsEvent("ads_clicked", getAdUnitId());
    }

    private void dealWithAdOpened(){

        AdsLog.i(mContext, TAG, "JavaLog onBannerExpanded. Ad Unit id = " + getAdUnitId());
        if (mkInnerBannerListener != null) {
            mkInnerBannerListener.onBannerAdOpened(this);
        }

        if (adsListener != null) {
            adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
        }
    }


    private void dealWithAdClosed(){
        AdsLog.i(mContext, TAG, "JavaLog  banner closed." + "Ad Unit id = " + getAdUnitId());
        if (mkInnerBannerListener != null) {
            mkInnerBannerListener.onBannerAdClosed(this);
        }

        if (adsListener != null) {
            adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
        }
    }
	
	//----------------- end... for all mediation ---------------------
	
	private Animation creatAnimation(float pStartY, float pEndY) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, pStartY,
                Animation.RELATIVE_TO_SELF, pEndY);
        a.setDuration(1000);
        a.setStartOffset(3000);
        a.setInterpolator(new DecelerateInterpolator());

        return a;
    }

	private void initApplovinBanner() {
	}

    private void fanBannerPreload() {
    }

	private void fanNativePreload() {
    }

	//***************time limit**************************
    private void updateAdValidCounter() {
        mValidCounter = System.currentTimeMillis() / 1000;
    }

    private void resetAdVaildCounter() {
        mValidCounter = -1;
    }

    /**
     * Unset (0 or less) counts as invalid. For example, set at 1000 and checked at 2800: 2800 -
     * 1000 = 1800, which is at least 1800, so the ad is invalid.
     */
    private boolean isAdVaild() {
        long curTime = System.currentTimeMillis() / 1000;
        return (mValidCounter <= 0 || curTime - mValidCounter >= AD_VALID_INTERVAL) ? false : true;
    }

    /**
     * Applies only to vendor ids 2 and 4 and only once a timestamp is set, so an unset counter is
     * never treated as expired.
     */
    public boolean isAdExpired() {
        return ((mAdVendor == 2 || mAdVendor == 4) && mValidCounter > 0 && !isAdVaild());
    }

    /**
     * Also clears the reload flag. The timer task calls this from the timer's own thread, so that
     * Timer ends after the running task.
     */
    public synchronized void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        mReloadTimerOn = false;
    }

    /**
     * Any pending timer is replaced, so only one reload is ever scheduled. Delays other than
     * mReloadInterval (5000 ms) are logged as warnings. The task clears the state before posting
     * message 60001, so that preload() on the main thread finds the reload flag cleared.
     */
    protected synchronized void resetReloadTimer(int delay) {
        cancelReloadTimer();
        mTimer = new Timer();
        if (delay != mReloadInterval)
            AdsLog.w(mContext, TAG, "banner will be reloading......" + delay + " ms later; Ad unit id=" + getAdUnitId());
        else
            AdsLog.d(mContext, TAG, "banner will be reloading......" + delay + " ms later; Ad unit id=" + getAdUnitId());
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelReloadTimer();
                mReloadTimerOn = false;
                if (mReloadHandler != null)
                    mReloadHandler.sendEmptyMessage(60001);
            }
        }, delay);
        mReloadTimerOn = true;
    }

    /**
     * Bound to the main looper, so timer-driven preload() runs on the main thread; only message
     * 60001 is handled and any other is ignored.
     */
    private void initReloadHandler() {
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case 60001:

                            preload();
                            break;
                    }
                }
            };
        }
    }
}

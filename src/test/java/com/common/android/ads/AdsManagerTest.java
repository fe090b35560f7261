package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.common.android.R;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.ads.platform.multiple.SingleBanner;
import com.common.android.ads.platform.multiple.SingleInterstitial;
import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest extends SdkTestBase {
    private final List<String> engine = new ArrayList<>();
    private GameActivity host;
    private AdsManager ads;

    /** Builds MkSDK as AppActivity does (on the given engine platform); the start-up without a network check preloads. */
    private void start(int platform) {
        MkSDK.Builder builder = builder().appPlatform(platform).appStoreCode(MkSDK.getPlatformCode(app))
                .checkNetwork(false).debugMode(MkSDK.getDebugMode(app));
        if (platform == AppPlateform.UNITY3D)
            builder.setUnityMessageListener((gameObject, method, message) -> engine.add(gameObject + " " + method + " " + message));
        ads = AdsManager.getInstance();
        ads.setGameObjName("AdsObject");
        host = start(builder);
        idle();
    }

    private Bundle meta() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    private FrameLayout banner() {
        return (FrameLayout) BannerAds.getInstance().mBanner.getAdView();
    }

    private List<SingleBanner> bannerUnits() {
        return ReflectionHelpers.getField(BannerAds.getInstance().mBanner, "mContainer");
    }

    private List<SingleInterstitial> interstitialUnits() {
        return ReflectionHelpers.getField(InterstitialAds.getInstance().mInterstitial, "mInterstitialAds");
    }

    /** What the 15 s turn timer does. */
    private void bannerTurn() {
        Handler turns = ReflectionHelpers.getField(BannerAds.getInstance().mBanner, "mHandler");
        turns.sendMessage(turns.obtainMessage(128 * 1024, 128 * 1024 + 1));
        idle();
    }

    private boolean masked() {
        return host.findViewById(R.id.screen_mask) != null;
    }

    @Test
    public void bannerShowsAtTheBottomTakesTurnsGivesWayAfterAClickAndIsRemoved() {
        start(AppPlateform.COCOS2DX);
        assertTrue(ads.showAd(AdsManager.AD_BANNER));
        assertSame(host.findViewById(android.R.id.content), banner().getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        AdView first = (AdView) banner().getChildAt(0);
        assertEquals(View.VISIBLE, first.getVisibility());

        bannerTurn();
        PublisherAdView second = (PublisherAdView) bannerUnits().get(1).getPublisherAdView();
        assertSame(banner(), second.getParent());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, first.getVisibility());

        bannerUnits().get(0).cancelReloadTimer(); // its 12 s reload is due: it loads a new ad
        bannerUnits().get(0).preload();
        idle();
        second.getAdListener().onAdLeftApplication();
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(View.VISIBLE, first.getVisibility());

        ads.removeAd(AdsManager.AD_BANNER);
        assertNull(banner().getParent());
        controller.pause().resume();
        assertNull(banner().getParent());
    }

    @Test
    public void bannerPositionAndSizeActOnTheView() {
        start(AppPlateform.COCOS2DX);
        ads.showAd(AdsManager.AD_BANNER);
        ads.setBannerPosition(AdsManager.AD_BANNER, 1);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        ads.setBannerPositionXY(10, 20);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner().getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        ads.setBannerPositionY(30);
        assertEquals(30, ((FrameLayout.LayoutParams) banner().getLayoutParams()).topMargin);
        banner().getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        float density = host.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(320 * density), ads.getAdBannerWidth(AdsManager.AD_BANNER));
        assertEquals(Math.round(50 * density), ads.getAdBannerHeight(AdsManager.AD_BANNER));
    }

    @Test
    public void bannerUnitsListedAroundABlankEntryTakeTurns() {
        meta().putString("Phone Banner", "5:admob-banner-1, , 1:dfp-banner-2");
        start(AppPlateform.COCOS2DX);
        ads.showAd(AdsManager.AD_BANNER);
        bannerTurn();
        bannerTurn();
        assertEquals(View.VISIBLE, bannerUnits().get(1).getPublisherAdView().getVisibility());
    }

    @Test
    public void aBannerUnitShowsInANewParent() {
        start(AppPlateform.COCOS2DX);
        ads.showAd(AdsManager.AD_BANNER);
        View shown = banner().getChildAt(0);
        FrameLayout parent = new FrameLayout(host);
        bannerUnits().get(0).setAdViewParent(parent);
        bannerUnits().get(0).showAtTop();
        assertSame(parent, shown.getParent());
    }

    @Test
    public void bannerUnitsLoadAgainAfterALoadThatThrows() {
        start(AppPlateform.COCOS2DX);
        PublisherAdView throwing = new PublisherAdView(host) {
            @Override
            public void loadAd(AdRequest request) {
                throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
            }
        };
        String[] views = {"admobAdview", "publisherAdView"};
        for (int i = 0; i < views.length; i++) {
            SingleBanner unit = bannerUnits().get(i);
            AdView view = ReflectionHelpers.getField(unit, views[i]);
            ReflectionHelpers.setField(unit, views[i], throwing);
            unit.resetLoadedStatus();
            unit.preload();
            ReflectionHelpers.setField(unit, views[i], view);
            unit.preload();
            idle();
            assertTrue(views[i], unit.isLoad());
        }
    }

    @Test
    public void aDestroyedMoPubBannerGetsNoMoreCallbacks() {
        meta().putString("Phone Banner", "6:mopub-banner-1");
        start(AppPlateform.COCOS2DX);
        SingleBanner unit = bannerUnits().get(0);
        unit.resetLoadedStatus();
        unit.preload(); // a load is under way
        AdsManager.destroy();
        idle();
        assertFalse(unit.isLoad());
    }

    @Test
    public void rectUnitsGoIntoTheParentAndLeaveARecycledRow() {
        start(AppPlateform.ANDROID);
        MkMultipleRects rects = MkMultipleRects.getInstance();
        List<View> views = rects.getAdViews(1);
        assertEquals(1, views.size());
        FrameLayout row = new FrameLayout(host);
        row.addView(views.get(0));
        rects.handleRecycle(new RecyclerView.ViewHolder(row) {
        });
        assertNull(views.get(0).getParent());

        LinearLayout parent = new LinearLayout(host);
        host.setContentView(parent);
        rects.showAdIn(3, 20, parent);
        assertEquals(2, parent.getChildCount());
        assertSame(views.get(0), parent.getChildAt(0));

        LinearLayout next = new LinearLayout(host); // no new ads yet: the shown ones are used again
        rects.showAdIn(2, 20, next);
        assertEquals(2, next.getChildCount());
    }

    @Test
    public void aRectDestroyedWithItsRefreshDueLeavesNoFailingTimer() throws InterruptedException {
        start(AppPlateform.ANDROID);
        SingleRect rect = (SingleRect) MkMultipleRects.getInstance().getAdViews(1).get(0);
        ReflectionHelpers.callInstanceMethod(rect, "resetRefreshTimer", ReflectionHelpers.ClassParameter.from(int.class, 100));
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            AdsManager.destroy();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void interstitialShowsTheFirstLoadedUnderAMaskAndReloadsWhenClosed() {
        start(AppPlateform.COCOS2DX);
        List<SingleInterstitial> units = interstitialUnits();
        assertTrue(units.get(0).isLoaded() && units.get(1).isLoaded());

        assertTrue(ads.showAd(AdsManager.AD_INTERSTITIAL));
        assertTrue(masked());
        idle();
        assertTrue(units.get(0).isShowing());
        assertFalse(masked());

        assertTrue(ads.showAd(AdsManager.AD_INTERSTITIAL)); // one is showing: nothing more is shown
        idle();
        assertFalse(masked());
        assertFalse(units.get(1).isShowing());

        InterstitialAd shown = ReflectionHelpers.getField(units.get(0), "admobInterstitialAd");
        shown.getAdListener().onAdClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(units.get(0).isShowing());
        assertTrue(units.get(0).isLoaded());
    }

    @Test
    public void rewardedVideoGivesTheRewardToTheEngine() {
        start(AppPlateform.UNITY3D);
        RewardedAds.getInstance().preload(); // the video is loaded already: nothing more loads
        assertTrue(ads.showAd(AdsManager.AD_REWARDED));
        idle();
        RewardedVideoAd video = ReflectionHelpers.getField(RewardedAds.getInstance().mRewards.get(0), "dfpRewardedVideoAd");
        video.getRewardedVideoAdListener().onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "coins";
            }

            @Override
            public int getAmount() {
                return 10;
            }
        });
        video.getRewardedVideoAdListener().onRewardedVideoAdClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(engine.contains("AdsObject OnRewarded {\"item_name\":\"coins\",\"amount\":\"10\",\"isskipped\":\"0\"}"));
        assertTrue(engine.contains("AdsObject OnAdsCollapsed {\"ad_type\":\"16\"}"));
        assertTrue(video.isLoaded());
    }

    @Test
    public void adEventsReachTheEngineWithTheirAdType() {
        start(AppPlateform.UNITY3D);
        for (int type : new int[]{1, 2, 4, 16})
            assertTrue(engine.contains("AdsObject OnAdsLoaded {\"ad_type\":\"" + type + "\"}"));
        // the ads' own events go to the SDK's analytics as well
        assertTrue(ShadowLog.getLogsForTag("AnalyticsCenter").stream().anyMatch(log -> log.msg.startsWith("event ads_loaded/")));
        ads.showAd(AdsManager.AD_BANNER);
        assertTrue(engine.contains("AdsObject OnAdsExpanded {\"ad_type\":\"1\"}"));
        ((AdView) banner().getChildAt(0)).getAdListener().onAdLeftApplication();
        assertTrue(engine.contains("AdsObject OnAdsClicked {\"ad_type\":\"1\"}"));
        ads.removeAd(AdsManager.AD_BANNER);
        assertTrue(engine.contains("AdsObject OnAdsCollapsed {\"ad_type\":\"1\"}"));

        setNetwork(false);
        ads.showAd(AdsManager.AD_INTERSTITIAL);
        idle();
        InterstitialAd shown = ReflectionHelpers.getField(interstitialUnits().get(0), "admobInterstitialAd");
        shown.getAdListener().onAdClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(engine.contains("AdsObject OnAdsFailed {\"ad_type\":\"4\",\"error_msg\":\"NETWORK_NO_FILL\"}"));
    }

    @Test
    public void withoutNetworkNothingShowsAndTheQueueRetriesTheBannerOnceItIsBack() {
        setNetwork(false);
        start(AppPlateform.UNITY3D);
        assertTrue(engine.contains("AdsObject OnAdsFailed {\"ad_type\":\"1\",\"error_msg\":\"NETWORK_NO_FILL\"}"));
        assertFalse(ads.showAd(AdsManager.AD_INTERSTITIAL));
        assertFalse(ads.showAd(AdsManager.AD_REWARDED));
        ads.showAd(AdsManager.AD_BANNER);
        assertEquals(0, banner().getChildCount());

        setNetwork(true);
        Handler queue = ReflectionHelpers.getField(ads, "mHandler"); // what AdsManager's 5 s queue timer does
        queue.sendEmptyMessage(70002);
        idle();
        assertEquals(View.VISIBLE, banner().getChildAt(0).getVisibility());
    }

    @Test
    public void withNoUnitsConfiguredNothingLoadsOrShows() {
        for (String key : new String[]{"Phone Banner", "Phone Interstitial", "Phone Reward"})
            meta().remove(key);
        start(AppPlateform.COCOS2DX);
        assertTrue(bannerUnits().isEmpty());
        assertFalse(ads.showAd(AdsManager.AD_INTERSTITIAL));
        assertFalse(ads.showAd(AdsManager.AD_REWARDED));
    }
}

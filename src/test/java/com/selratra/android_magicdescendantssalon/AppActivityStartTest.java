package com.selratra.android_magicdescendantssalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.common.android.ads.AdsManager;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesActivityForJNI;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.system.SystemFunction;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppActivityStartTest.EngineRewardedAds.class, AppActivityStartTest.EngineInterstitialAds.class,
        AppActivityStartTest.EngineMoreGames.class})
public class AppActivityStartTest extends SdkTestBase {
    /** What reaches the engine's native entry points. */
    static final List<String> engine = new ArrayList<>();

    @Implements(RewardedAdsJni.class)
    public static class EngineRewardedAds {
        @Implementation
        protected void nativeOnRewarded(String itemName, int amount, boolean isSkipped) {
            engine.add("rewarded " + itemName + " " + amount + " " + isSkipped);
        }
    }

    @Implements(InterstitialAdsJni.class)
    public static class EngineInterstitialAds {
        @Implementation
        protected void nativeOnAdsCollapsed() {
            engine.add("interstitial collapsed");
        }
    }

    @Implements(MoreGamesJni.class)
    public static class EngineMoreGames {
        @Implementation
        protected void nativeOnMoreGameDidDisappeared() {
            engine.add("more games closed");
        }
    }

    private ActivityController<AppActivity> game;

    @After
    public void closeGame() {
        engine.clear();
        game.pause().stop().destroy();
        if (MoreGames.getInstance() != null)
            MoreGames.getInstance().destroy();
    }

    private AppActivity startAndFocus() {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        game.windowFocusChanged(true);
        return game.get();
    }

    @Test
    public void startUpChecksTheNetworkThenLoadsAdsTellsTheEngineAndSetsUpMoreGames() throws Exception {
        startServer();
        AppActivity activity = startAndFocus();
        assertTrue(MkSDK.checkSDKInited());
        assertTrue(AppPlateform.isCocos2dx());
        assertEquals(activity, CustomActivityManager.getInstance().getMainActivity());
        assertFalse(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));

        waitFor(() -> SystemFunction.getInstance().isNetworkIsReady()
                && server.requests().stream().anyMatch(r -> r.startsWith("/more/android_magicdescendantssalon/")));
        assertTrue(SystemFunction.getInstance().isNetworkIsReady());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/more/android_magicdescendantssalon/")));
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
    }

    private void startGameOnline() throws Exception {
        startServer();
        startAndFocus();
        assertTrue(waitFor(() -> SystemFunction.getInstance().isNetworkIsReady()));
    }

    @Test
    public void aRewardEarnedInTheVideoReachesTheEngine() throws Exception {
        startGameOnline();
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_REWARDED));
        idle();
        Object unit = ReflectionHelpers.<List<?>>getField(RewardedAds.getInstance(), "mRewards").get(0);
        RewardedVideoAd video = ReflectionHelpers.getField(unit, "dfpRewardedVideoAd");
        video.getRewardedVideoAdListener().onRewarded(new RewardItem() {
            public String getType() { return "crowns"; }
            public int getAmount() { return 3; }
        });
        assertEquals(List.of("rewarded crowns 3 false"), engine);
    }

    @Test
    public void anInterstitialsCloseReachesTheEngine() throws Exception {
        startGameOnline();
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
        idle();
        Object units = ReflectionHelpers.getField(InterstitialAds.getInstance(), "mInterstitial");
        Object unit = ReflectionHelpers.<List<?>>getField(units, "mInterstitialAds").get(0);
        ReflectionHelpers.<InterstitialAd>getField(unit, "admobInterstitialAd").getAdListener().onAdClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("interstitial collapsed"), engine);
    }

    @Test
    public void theMoreGamesScreensCloseReachesTheEngine() throws Exception {
        startGameOnline();
        MoreGames.getInstance().show(0);
        Intent screen = shadowOf(app).getNextStartedActivity();
        ActivityController<MoreGamesActivityForJNI> moreGames = Robolectric.buildActivity(MoreGamesActivityForJNI.class, screen).setup();
        ScrollView content = (ScrollView) ((ViewGroup) moreGames.get().findViewById(android.R.id.content)).getChildAt(0);
        ((LinearLayout) content.getChildAt(0)).getChildAt(0).performClick(); // close
        moreGames.pause().stop().destroy();
        assertEquals(List.of("more games closed"), engine);
    }
}

package com.selratra.android_magicdescendantssalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.moregame.MoreGames;
import com.common.android.system.SystemFunction;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityStartTest extends SdkTestBase {
    private ActivityController<AppActivity> game;

    @After
    public void closeGame() {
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
}

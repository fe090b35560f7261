package com.selratra.android_magicdescendantssalon;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import com.common.android.ads.AdsManager;
import com.common.android.moregame.MoreGames;
import com.common.android.system.SystemFunction;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

/**
 * Starts the game as a device with Google Play services would: AppActivity created, started, resumed and
 * given window focus, with the local stand-in server answering at the configured URLs. Prints what
 * start-up did, then plays the game engine's part once: banner, interstitial and rewarded video.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends SdkTestBase {

    @Test
    public void start() throws Exception {
        startServer();
        server.serve("/more/", "{\"btn_img\":\"https://localhost:18443/img/btn.png\","
                + "\"default_app_icon\":\"https://localhost:18443/img/default.png\","
                + "\"secondary_btn_img\":\"https://localhost:18443/img/small.png\",\"apps\":["
                + "{\"name\":\"Fairy Salon\",\"url\":\"https://localhost:18443/app/1\",\"url_scheme\":\"fairy\","
                + "\"bundle_id\":\"com.selratra.fairy\",\"click_callback\":\"\",\"icon\":\"https://localhost:18443/img/1.png\",\"id\":1},"
                + "{\"name\":\"Pet Spa\",\"url\":\"https://localhost:18443/app/2\",\"url_scheme\":\"petspa\","
                + "\"bundle_id\":\"com.selratra.petspa\",\"click_callback\":\"\",\"icon\":\"https://localhost:18443/img/2.png\",\"id\":2}]}");
        String[] images = {"btn", "default", "small", "1", "2"};
        int[] colors = {Color.RED, Color.GRAY, Color.MAGENTA, Color.BLUE, Color.rgb(0, 150, 0)};
        for (int i = 0; i < images.length; i++)
            server.serve("/img/" + images[i] + ".png", png(colors[i]));

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.windowFocusChanged(true);
        AppActivity activity = controller.get();
        MkSDK sdk = MkSDK.getInstance();
        System.out.println("MkSDK started: platform " + sdk.getAppPlatform() + ", store " + sdk.getAppStoreCode()
                + ", debug " + sdk.isDebugMode() + ", ad types " + sdk.getAdType() + ", analytics " + sdk.getAnalyticsType()
                + ", IAP " + (sdk.getIAPHelper() != null));
        System.out.println("main activity: " + CustomActivityManager.getInstance().getMainActivity());

        waitFor(() -> SystemFunction.getInstance().isNetworkIsReady());
        System.out.println("network check: " + (SystemFunction.getInstance().isNetworkIsReady() ? "network available" : "no network"));
        waitFor(() -> MoreGames.getInstance() != null && MoreGames.getInstance().getIconsPath() != null
                && MoreGames.getInstance().getIconsPath().size() == 2);
        System.out.println("more games: icons " + (MoreGames.getInstance() == null ? null : MoreGames.getInstance().getIconsPath()));
        System.out.println("server requests: " + server.requests());

        AdsManager ads = AdsManager.getInstance();
        System.out.println("show banner: " + ads.showAd(AdsManager.AD_BANNER));
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("content view children: " + content.getChildCount()
                + ", banner size " + ads.getAdBannerWidth(AdsManager.AD_BANNER) + "x" + ads.getAdBannerHeight(AdsManager.AD_BANNER));
        System.out.println("show interstitial: " + ads.showAd(AdsManager.AD_INTERSTITIAL));
        idle();
        System.out.println("show rewarded video: " + ads.showAd(AdsManager.AD_REWARDED));
        idle();
        controller.pause().stop().destroy();
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

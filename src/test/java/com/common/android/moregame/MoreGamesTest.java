package com.common.android.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.MkSDK;
import com.common.android.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGamesTest {

    private Application app;
    private File dir;
    private LocalHttpsServer server;
    private final List<String> heard = new ArrayList<>();

    private final MoreGameListener listener = new MoreGameListener() {
        @Override
        public void onMoreGameIconDowloaded() {
            heard.add("downloaded");
        }

        @Override
        public void onMoreGameDidAppeared() {
            heard.add("appeared");
        }

        @Override
        public void onMoreGameDidDisappeared() {
            heard.add("disappeared");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
        String img = Utils.getMetaData(app, MoreGames.STR_DOMIN) + "/img/";
        server = LocalHttpsServer.start(18443);
        server.serve("/more/", "{\"btn_img\":\"" + img + "btn.png\",\"default_app_icon\":\"" + img + "default.png\","
                + "\"secondary_btn_img\":\"" + img + "small.jpg\",\"apps\":["
                + app("Pony Salon", img + "pony.png", 7) + "," + app("Cake Shop", img + "cake.png", 8) + "]}");
        for (String name : new String[]{"btn.png", "default.png", "pony.png", "cake.png"})
            server.serve("/img/" + name, image(Bitmap.CompressFormat.PNG, Color.RED));
        server.serve("/img/small.jpg", image(Bitmap.CompressFormat.JPEG, Color.BLUE));
    }

    @After
    public void tearDown() {
        server.stop();
        if (MoreGames.instance != null)
            MoreGames.instance.destroy();
        MkSDK.destroy();
    }

    private static String app(String name, String icon, int id) {
        return "{\"name\":\"" + name + "\",\"url\":\"https://store.example/" + id + "\",\"url_scheme\":\"\","
                + "\"bundle_id\":\"com.example.g" + id + "\",\"click_callback\":\"\",\"icon\":\"" + icon + "\",\"id\":" + id + "}";
    }

    private static byte[] image(Bitmap.CompressFormat format, int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /** Starts the SDK as a game does and lets its network check pass, which loads the more games. */
    private void startSdk(int platform, UnityMessageListener unity) {
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).appPlatform(platform).appStoreCode(32)
                .checkNetwork(false).needIAP(false).setUnityMessageListener(unity));
        MkSDK.getInstance().preProcess(Robolectric.buildActivity(Activity.class).setup().get());
        MoreGames.getInstance().setListener(listener);
    }

    private void awaitDownloads() throws InterruptedException {
        for (int i = 0; i < 200 && !heard.contains("downloaded"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("icons downloaded", heard.contains("downloaded"));
    }

    @Test
    public void fetchDownloadsImagesAndFallsBackToCachedJson() throws Exception {
        final List<String> unity = new ArrayList<>();
        // a stale icon whose bytes (JPEG) don't match its suffix
        FileOutputStream stale = new FileOutputStream(new File(dir, "cake.png"));
        stale.write(image(Bitmap.CompressFormat.JPEG, Color.GREEN));
        stale.close();

        startSdk(4, new UnityMessageListener() {
            @Override
            public void sendMessage(String gameObjectName, String methodName, String message) {
                unity.add(methodName);
            }
        });
        awaitDownloads();

        MoreGames moreGames = MoreGames.getInstance();
        String pony = new File(dir, "pony.png").getPath(), cake = new File(dir, "cake.png").getPath();
        assertEquals(Arrays.asList(pony, cake), moreGames.getIconsPath());
        assertEquals(pony + "," + cake, moreGames.getIconsPathForUntiy3D());
        assertEquals(pony, moreGames.getFirstAppIconPath());
        assertEquals(new File(dir, "btn.png").getPath(), moreGames.getButtonImagePath());
        assertEquals(new File(dir, "default.png").getPath(), moreGames.getDefaultAppIconPath());
        assertEquals(new File(dir, "small.jpg").getPath(), moreGames.getSmallButtonImagePath());
        for (String path : new String[]{cake, moreGames.getSmallButtonImagePath()})
            assertTrue(path, MoreGames.isPicFormatRight(path));
        assertTrue(unity.contains("OnMoreGameDownloadImagesFinished"));
        String query = server.requests().get(0);
        assertTrue(query, query.startsWith("/more/android_magicdescendantssalon/")
                && query.contains("&bundleID=" + app.getPackageName() + "&platform=32&v=2&top"));

        // next start with the server down: the cached list is used
        server.stop();
        moreGames.destroy();
        heard.clear();
        MoreGames.getInstance(app, 32).setListener(listener);
        awaitDownloads();
        assertEquals(Arrays.asList(pony, cake), MoreGames.getInstance().getIconsPath());
    }

    @Test
    public void showListsAppsAndReportsAppearAndDisappear() throws Exception {
        startSdk(2, null);
        awaitDownloads();

        MoreGames.getInstance().show(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreGamesActivityForJNI.class.getName(), intent.getComponent().getClassName());
        assertTrue(heard.contains("appeared"));

        ActivityController<MoreGamesActivityForJNI> screen = Robolectric.buildActivity(MoreGamesActivityForJNI.class, intent).setup();
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        assertEquals(3, list.getChildCount());
        LinearLayout row = (LinearLayout) list.getChildAt(2);
        assertEquals("Cake Shop", ((TextView) row.getChildAt(1)).getText().toString());
        row.performClick();
        assertEquals("https://store.example/8", shadowOf(app).getNextStartedActivity().getDataString());

        list.getChildAt(0).performClick();
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("downloaded", "appeared", "disappeared"), heard);
    }

    @Test
    public void roundRectBitmapHasTransparentCorners() {
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).checkNetwork(false).needIAP(false));
        Bitmap source = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);

        Bitmap round = MoreGames.getInstance(app).getRoundRectBitmap(source, 8);

        assertEquals(32, round.getWidth());
        assertEquals(24, round.getHeight());
        for (int[] corner : new int[][]{{0, 0}, {31, 0}, {0, 23}, {31, 23}})
            assertEquals(0, Color.alpha(round.getPixel(corner[0], corner[1])));
        assertEquals(Color.RED, round.getPixel(16, 12));
    }
}

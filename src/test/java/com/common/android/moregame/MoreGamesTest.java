package com.common.android.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;
import com.common.android.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest extends SdkTestBase {

    private File dir;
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
        if (MoreGames.instance != null)
            MoreGames.instance.destroy();
        dir = app.getFilesDir();
        String img = Utils.getMetaData(app, MoreGames.STR_DOMIN) + "/img/";
        startServer();
        server.serve("/more/", "{\"btn_img\":\"" + img + "btn.png\",\"default_app_icon\":\"" + img + "default.png\","
                + "\"secondary_btn_img\":\"" + img + "small.jpg\",\"apps\":["
                + app("Pony Salon", img + "pony.png", 7) + "," + app("Cake Shop", img + "cake.png", 8) + "]}");
        String[] names = {"btn.png", "default.png", "pony.png", "cake.png"};
        int[] colors = {Color.RED, Color.GRAY, Color.MAGENTA, Color.rgb(0, 150, 0)};
        for (int i = 0; i < names.length; i++)
            server.serve("/img/" + names[i], image(Bitmap.CompressFormat.PNG, colors[i]));
        server.serve("/img/small.jpg", image(Bitmap.CompressFormat.JPEG, Color.BLUE));
    }

    @After
    @Override
    public void tearDown() {
        if (MoreGames.instance != null)
            MoreGames.instance.destroy();
        super.tearDown();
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

    /** Starts the SDK on the platform without a network check, so the more games load at once. */
    private void startSdk(int platform, UnityMessageListener unity) {
        MkSDK.init(builder().appPlatform(platform).checkNetwork(false).setUnityMessageListener(unity));
        MoreGames.getInstance(app).setListener(listener);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
    }

    private void awaitDownloads() throws InterruptedException {
        waitFor(() -> heard.contains("downloaded"));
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
        server = null;
        moreGames.destroy();
        heard.clear();
        MoreGames.getInstance(app, 32).setListener(listener);
        awaitDownloads();
        assertEquals(Arrays.asList(pony, cake), MoreGames.getInstance().getIconsPath());
    }

    @Test
    public void showListsAppsAndReportsAppearAndDisappear() throws Exception {
        startSdk(1, null);
        awaitDownloads();

        MoreGames.getInstance().show(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreGamesActivityForJNI.class.getName(), intent.getComponent().getClassName());
        assertTrue(heard.contains("appeared"));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsCenter").stream()
                .anyMatch(log -> log.msg.startsWith("event cross_promotion/moregame/")));

        ActivityController<MoreGamesActivityForJNI> screen = Robolectric.buildActivity(MoreGamesActivityForJNI.class, intent).setup();
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        assertEquals(3, list.getChildCount());
        LinearLayout row = (LinearLayout) list.getChildAt(2);
        assertEquals("Cake Shop", ((TextView) row.getChildAt(1)).getText().toString());
        assertTrue(((ImageView) row.getChildAt(0)).getDrawable() != null);
        row.performClick();
        assertEquals("https://store.example/8", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true); // no installed app opens the url: the screen stays
        row.performClick();

        list.getChildAt(0).performClick();
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("downloaded", "appeared", "disappeared"), heard);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundRectBitmapHasTransparentCorners() {
        MkSDK.init(builder());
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

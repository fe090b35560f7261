package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest extends SdkTestBase {

    private static boolean networkReady() {
        return InternalInterfaceManager.getInstance().isNetworkIsReady();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void serverUpReportsTheNetworkToMkSdkAndCheckCdnNamesTheDatabase() throws Exception {
        startServer();
        start(builder());
        controller.windowFocusChanged(true);
        waitFor(NetworkCheckTest::networkReady);

        assertTrue(networkReady());
        assertNull(NetworkUtil.getInstance().getNetworkListener()); // MkSDK's listener heard "on" and left
        assertTrue(server.requests().contains("/"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AtomicInteger cdn = new AtomicInteger(-1);
        NetworkUtil.getInstance().checkCDN(cdn::set);
        waitFor(() -> cdn.get() != -1);
        assertEquals(0, cdn.get());
    }

    @Test
    public void withoutTheDatabaseUrlTheFallbackServerIsChecked() throws Exception {
        startServer();
        start(builder().checkNetwork(false));
        Map<String, String> urls = ReflectionHelpers.getField(NetworkUtil.getInstance(), "mTargetUrls");
        urls.put("CLOUD_FLARE_URL", urls.remove("firebase_database_url"));
        assertTrue(NetworkUtil.getInstance().checkNetworkAvailable());

        AtomicInteger cdn = new AtomicInteger(-1);
        NetworkUtil.getInstance().checkCDN(cdn::set);
        waitFor(() -> cdn.get() != -1);
        assertEquals(1, cdn.get());
    }

    @Test
    public void noNetworkShowsTheDialogTryAgainChecksAfterThreeSecondsAndSettingsOpensWifi() throws Exception {
        setNetwork(false);
        GameActivity activity = start(builder());
        controller.windowFocusChanged(true);
        waitFor(() -> shownDialog() != null);
        AlertDialog first = shownDialog();
        assertEquals(activity.getString(R.string.network_dlg_title3),
                ((TextView) first.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.network_dlg_msg3),
                ((TextView) first.findViewById(R.id.dialog_content)).getText().toString());
        assertFalse(networkReady());

        long clicked = System.currentTimeMillis();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shownDialog() != null && shownDialog() != first);
        assertTrue(System.currentTimeMillis() - clicked >= 3000);
        AlertDialog second = shownDialog();
        assertNotSame(first, second);

        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        assertFalse(second.isShowing());
    }

    @Test
    public void connectivityChangeChecksAgainAndClosesTheOpenDialog() throws Exception {
        start(builder());
        controller.windowFocusChanged(true);
        waitFor(() -> shownDialog() != null); // no server answers
        AlertDialog dialog = shownDialog();

        startServer();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(NetworkCheckTest::networkReady);
        assertTrue(networkReady());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void connectivityChangeDuringTryAgainsWaitChecksAtOnce() throws Exception {
        start(builder());
        controller.windowFocusChanged(true);
        waitFor(() -> shownDialog() != null); // no server answers
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        startServer();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(NetworkCheckTest::networkReady));
    }

    @Test
    public void checkNetworkOffSkipsTheCheckAndReportsTheNetworkAtOnce() throws Exception {
        startServer();
        start(builder().checkNetwork(false));
        assertTrue(networkReady());

        controller.windowFocusChanged(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.requests().contains("/") || shownDialog() != null, 1500);
        assertFalse(server.requests().contains("/"));
        assertNull(shownDialog());
    }
}

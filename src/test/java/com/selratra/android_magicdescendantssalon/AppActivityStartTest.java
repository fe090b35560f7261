package com.selratra.android_magicdescendantssalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.common.android.R;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.system.SystemFunction;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import localserver.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityStartTest {
    private LocalHttpsServer server;
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        controller.pause().stop().destroy();
        NetworkUtil.destroy();
        MkSDK.destroy();
        SystemFunction.destroy();
    }

    private void startAndFocus() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.windowFocusChanged(true);
    }

    @Test
    public void startUpChecksTheNetworkThenTellsTheEngineAndSetsUpMoreGames() throws Exception {
        server = LocalHttpsServer.start(18443);
        server.serve("/", "{}");
        startAndFocus();
        assertTrue(MkSDK.checkSDKInited());
        assertTrue(AppPlateform.isCocos2dx());
        assertEquals(controller.get(), CustomActivityManager.getInstance().getMainActivity());

        waitFor(() -> SystemFunction.getInstance().isNetworkIsReady());
        assertTrue(SystemFunction.getInstance().isNetworkIsReady());
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/more/")));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/more/android_magicdescendantssalon/")));
    }

    @Test
    public void networkDownShowsTheDialogAndTryAgainChecksAgain() throws Exception {
        startAndFocus();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String title = controller.get().getString(R.string.network_dlg_title3);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(controller.get().getString(R.string.network_dlg_msg3),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertFalse(SystemFunction.getInstance().isNetworkIsReady());

        server = LocalHttpsServer.start(18443);
        server.serve("/", "{}");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> SystemFunction.getInstance().isNetworkIsReady());
        assertTrue(SystemFunction.getInstance().isNetworkIsReady());
        assertFalse(dialog.isShowing());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

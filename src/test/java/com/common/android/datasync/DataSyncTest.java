package com.common.android.datasync;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.common.android.R;
import com.common.android.auth.AuthHelper;
import com.common.android.system.SystemFunction;
import com.common.android.utils.BaseActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    public static class GameActivity extends BaseActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> synced = new ArrayList<>();
    private final List<String> unity = new ArrayList<>();
    private LocalHttpsServer server;
    private ActivityController<GameActivity> controller;

    @Before
    public void setUp() {
        server = LocalHttpsServer.start(18443);
        server.serve("/", "{}");
        server.serve("/users/", "{\"level\":7}");
    }

    @After
    public void tearDown() {
        server.stop();
        controller.pause().stop().destroy();
        NetworkUtil.destroy();
        MkSDK.destroy();
        SystemFunction.destroy();
    }

    private GameActivity start(int platform, boolean checkNetwork) {
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).appPlatform(platform)
                .checkNetwork(checkNetwork).needDataSync(true).needIAP(false)
                .setUnityMessageListener((obj, method, msg) -> unity.add(method + ":" + msg)));
        MkSDK.getInstance().setAndroidDataSyncListener(data -> synced.add(data));
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        MkSDK.getInstance().preProcess(controller.get());
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private void answer(GameActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GET_ACCOUNTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void afterTheNetworkCheckSignsInAsksForAccountsAndHandsTheUserDataToTheApp() throws Exception {
        GameActivity activity = start(1, true);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(synced.isEmpty());

        shadowOf(app).grantPermissions(GET_ACCOUNTS);
        answer(activity, PERMISSION_GRANTED);
        waitFor(() -> synced.equals(List.of("{\"level\":7}")));
        assertTrue(server.requests().contains("/users/" + AuthHelper.getInstance().getUid() + ".json"));
    }

    @Test
    public void aFailedSignInDoesNotSync() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        GameActivity activity = start(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(AuthHelper.getInstance().getUid());
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("/users/")));
    }

    @Test
    public void otherEnginesSeeTheCustomTextFirstAndADeniedPermissionStillSyncs() throws Exception {
        GameActivity activity = start(4, true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_custom_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_custom_msg), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(activity, PERMISSION_DENIED);
        waitFor(() -> unity.contains("OnDataSync:{\"level\":7}"));
        assertTrue(unity.contains("OnPermissionDenied:" + GET_ACCOUNTS));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}

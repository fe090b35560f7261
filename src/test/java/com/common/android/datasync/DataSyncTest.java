package com.common.android.datasync;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.common.android.R;
import com.common.android.auth.AuthHelper;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends SdkTestBase {
    private final List<String> synced = new ArrayList<>();
    private final List<String> unity = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startServer();
        server.serve("/users/", "{\"level\":7}");
    }

    private GameActivity start(int platform, boolean checkNetwork) {
        GameActivity activity = start(builder().appPlatform(platform).checkNetwork(checkNetwork).needDataSync(true)
                .setUnityMessageListener((obj, method, msg) -> unity.add(method + ":" + msg)));
        MkSDK.getInstance().setAndroidDataSyncListener(data -> synced.add(data));
        controller.windowFocusChanged(true);
        return activity;
    }

    private void answer(GameActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GET_ACCOUNTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void afterTheNetworkCheckSignsInAsksForAccountsAndHandsTheUserDataToTheApp() throws Exception {
        GameActivity activity = start(1, true);
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(synced.isEmpty());

        shadowOf(app).grantPermissions(GET_ACCOUNTS);
        answer(activity, PERMISSION_GRANTED);
        assertTrue(waitFor(() -> synced.equals(List.of("{\"level\":7}"))));
        assertTrue(server.requests().contains("/users/" + AuthHelper.getInstance().getUid() + ".json"));
    }

    @Test
    public void aFailedSignInDoesNotSync() throws Exception {
        setNetwork(false);
        GameActivity activity = start(1, false);
        idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(AuthHelper.getInstance().getUid());
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("/users/")));
    }

    @Test
    public void otherEnginesSeeTheCustomTextFirstAndADeniedPermissionStillSyncs() throws Exception {
        GameActivity activity = start(4, true);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_custom_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_custom_msg), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answer(activity, PERMISSION_DENIED);
        assertTrue(waitFor(() -> unity.contains("OnDataSync:{\"level\":7}")));
        assertTrue(unity.contains("OnPermissionDenied:" + GET_ACCOUNTS));
    }
}

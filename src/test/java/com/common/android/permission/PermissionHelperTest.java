package com.common.android.permission;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @After
    public void tearDown() {
        PermissionHelper.destroy();
    }

    @Test
    public void dontAskAgainIsSeenAndResultsReachOnlyTheWaitingRequest() {
        String[] perms = {GET_ACCOUNTS};
        List<String> results = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            public void onPermissionGranted(String... permission) { results.add("granted " + permission[0]); }
            public void onPermissionDenied() { results.add("denied"); }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = PermissionHelper.getInstance();

        assertFalse(helper.isPermissionRationaleChecked(activity, perms));
        helper.requestPermissionWithText(activity, null, null, listener, perms);
        helper.notifyPermissionsChange(perms, new int[]{PERMISSION_DENIED});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(GET_ACCOUNTS, true);
        assertFalse(helper.isPermissionRationaleChecked(activity, perms));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(GET_ACCOUNTS, false);
        assertTrue(helper.isPermissionRationaleChecked(activity, perms));

        shadowOf(activity.getApplication()).grantPermissions(GET_ACCOUNTS);
        helper.notifyPermissionsChange(perms, new int[]{PERMISSION_DENIED}); // no request waits
        assertFalse(helper.isPermissionRationaleChecked(activity, perms));

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        helper.requestPermissionWithText(other, "title", "msg", listener, perms);
        assertNull(shadowOf(other).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("denied", "granted " + GET_ACCOUNTS), results);
    }
}

package com.common.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.common.android.ads.tools.AdsTools;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends SdkTestBase {

    @Test
    public void subclassRegistersForAdsAndForwardsPermissionAndActivityResults() {
        GameActivity activity = start(builder());
        assertTrue(AdsTools.isContextRegisteredForBanner(activity));
        assertTrue(AdsTools.isContextRegisteredForRect(activity));

        final List<String> answers = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onPermissionGranted(String... permission) {
                answers.add("granted");
            }

            @Override
            public void onPermissionDenied() {
                answers.add("denied");
            }
        };
        String[] accounts = {Manifest.permission.GET_ACCOUNTS};
        PermissionHelper.getInstance().requestPermissionWithText(activity, null, null, listener, accounts);
        assertArrayEquals(accounts, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // the system answers the request through the activity's result dispatch
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, accounts)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:"), from(int.class, PermissionHelper.REQ_CODE_PERMISSION),
                from(int.class, Activity.RESULT_OK), from(Intent.class, answer), from(String.class, "permission"));

        PermissionHelper.getInstance().requestPermissionWithText(activity, null, null, listener, accounts);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onActivityResult(PermissionHelper.REQ_CODE_PERMISSION, Activity.RESULT_OK, null);
        assertEquals("[denied, granted]", answers.toString());

        controller.pause().stop().destroy();
        assertFalse(AdsTools.isContextRegisteredForBanner(activity));
        assertFalse(AdsTools.isContextRegisteredForRect(activity));
    }
}

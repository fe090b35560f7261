package com.common.android.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.common.android.R;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SystemFunctionTest extends SdkTestBase {
    private static final String PKG = "com.selratra.android_magicdescendantssalon";

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent nextChooserTarget() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.email_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mailAndSharingStartTheChooserWithTheirExtras() throws Exception {
        start(builder());
        SystemFunction sf = SystemFunction.getInstance();

        sf.sendMailByIntent("Hi", "Body");
        Intent mail = nextChooserTarget();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        sf.contactUs();
        Intent contact = nextChooserTarget();
        assertEquals(app.getString(R.string.contact_subject), contact.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{app.getString(R.string.contact_address)}, contact.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = contact.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith(app.getString(R.string.contact_msg) + "App Name:Magic Descendants Salon\n"));
        assertTrue(body, body.contains("Device:" + Build.MANUFACTURER + " " + Build.MODEL + "\n"));
        assertTrue(body, body.contains("Android Version:" + Build.VERSION.RELEASE + "\n"));
        assertTrue(body, body.endsWith("App Version:1.0\n"));

        sf.sendEmailAndAssetPic("Look", "My salon", "images/salon.png");
        Intent asset = nextChooserTarget();
        assertEquals("My salon\nplay.google.com/store/apps/details?id=" + PKG, asset.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = asset.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://" + PKG + ".AssetContentProvider/images/salon.png"), picture);
        try (InputStream served = app.getContentResolver().openInputStream(picture);
             InputStream file = app.getAssets().open("images/salon.png")) {
            assertArrayEquals(file.readAllBytes(), served.readAllBytes());
        }

        File pic = new File(app.getFilesDir(), "shot.png");
        sf.sendEmailAndFilePic("Look", "My salon", pic.getPath());
        Intent file = nextChooserTarget();
        assertEquals("Look", file.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = file.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PKG + ".MkFileProvider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(pic.getPath()));
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void amazonStorePagesAndRateDialogWhenTheFlagIsSet() {
        start(builder().appStoreCode(33).needRateUsDialog(true));
        SystemFunction sf = SystemFunction.getInstance();

        sf.rating();
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG + "&showAll=1", nextStarted().getDataString());
        sf.go2MarketDetail("com.other.game");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.other.game&showAll=1", nextStarted().getDataString());

        sf.rateUs();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(nextStarted());
        assertFalse(sf.isRate());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("amzn://apps/android?p=" + PKG, nextStarted().getDataString());
        assertTrue(sf.isRate());
    }

    @Test
    public void googlePlayRateUsWithoutTheFlagGoesToTheStoreDirectly() {
        start(builder());
        SystemFunction sf = SystemFunction.getInstance();

        sf.rateUs();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("market://details?id=" + PKG, nextStarted().getDataString());
        assertTrue(sf.isRate());
        sf.rating();
        assertEquals("market://details?id=" + PKG, nextStarted().getDataString());
    }

    @Test
    public void messagesShowOnTheTopActivityAndOpenUrlViewsTheLink() {
        start(builder());
        SystemFunction sf = SystemFunction.getInstance();

        sf.popAlertDialog("Saved!");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved!", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.com_facebook_dialogloginactivity_ok_button),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        sf.makeToast("Level up");
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());

        sf.openUrl("https://localhost:18443/help");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost:18443/help", view.getDataString());
    }

    @Test
    public void alertAndRateDialogWithoutAnActivityShowNothing() {
        start(builder().needRateUsDialog(true));
        controller.pause().stop().destroy();
        SystemFunction.getInstance().popAlertDialog("Saved!");
        SystemFunction.getInstance().rateUs();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dialogsGoToTheTopInAppActivityAndReturningToMainIsTold() {
        GameActivity main = start(builder());
        SystemFunction sf = SystemFunction.getInstance();
        controller.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        sf.popAlertDialog("Saved!");
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(other.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertFalse(sf.isResumedFromInAppActivity());

        other.pause();
        controller.restart().resume();
        other.stop().destroy();
        assertSame(main, CustomActivityManager.getInstance().getTopActivity());
        assertTrue(sf.isResumedFromInAppActivity());
        controller.pause().resume();
        assertFalse(sf.isResumedFromInAppActivity());
    }

    @Test
    public void deviceFactsFollowTheDevice() throws Exception {
        GameActivity activity = start(builder());
        SystemFunction sf = SystemFunction.getInstance();

        assertFalse(sf.isTablet());
        RuntimeEnvironment.setQualifiers("xlarge-xhdpi");
        assertTrue(sf.isTablet());
        assertEquals(2.0f, sf.densityScale(), 0f);

        Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, sf.getScreenRotation());

        assertEquals(app.getAssets().list("images").length, sf.listAssetFiles("images"));
        assertTrue(sf.listAssetFiles("images") > 0);
        assertEquals(0, sf.listAssetFiles("no_such_dir"));

        assertEquals(app.getFilesDir().getAbsolutePath(), sf.getSdCardPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), sf.getSdCardPath());

        File pic = new File(app.getFilesDir(), "shot.png");
        sf.refreshDCIM(pic.getPath());
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(PKG + ".MkFileProvider", scan.getData().getAuthority());

        assertTrue(sf.checkNetworkAvailable());
        setNetwork(false);
        assertFalse(sf.checkNetworkAvailable());
    }
}

package com.common.android.newsblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.common.android.system.SystemFunction;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsBlastTest extends SdkTestBase {
    private static final String URL = "https://localhost:18443/app/new";

    @Before
    public void setUp() throws Exception {
        startServer();
        MkSDK.init(new MkSDK.Builder(app).setApplication(app).checkNetwork(false).needIAP(false));
        Robolectric.buildActivity(Activity.class).setup();
    }

    private long newsRequests() {
        return server.requests().stream().filter(r -> r.startsWith("/news/")).count();
    }

    @Test
    public void newsShowsOnceAndEachAnswerLetsItShowAgain() throws Exception {
        server.serve("/news/", "{\"title\":\"New salon\",\"message\":\"Try the new looks\",\"url\":\"" + URL + "\"}");
        SystemFunction sf = SystemFunction.getInstance();
        sf.newsBlast();
        sf.newsBlast();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New salon", shadowOf(dialog).getTitle().toString());
        assertEquals("Try the new looks", shadowOf(dialog).getMessage().toString());
        sf.newsBlast();
        idle();
        assertEquals(List.of("/news/" + app.getPackageName() + "/?platform=32"), server.requests());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        sf.newsBlast();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(URL, shadowOf(app).getNextStartedActivity().getDataString());
        sf.newsBlast();
        assertTrue(waitFor(() -> newsRequests() == 3));
    }

    @Test
    public void noNewsOrAFailedRequestIsReportedAndShowsNothing() throws Exception {
        List<ErrorCode> errors = new ArrayList<>();
        NewsBlast.getInstance().registerListener(new NewsBlastListener() {
            public void onRedirectAndClose() { fail(); }
            public void onMessage(NewsBean bean) { fail(); }
            public void onError(ErrorCode code) { errors.add(code); }
            public void onClose() { fail(); }
        });
        server.serve("/news/", "{}");
        NewsBlast.getInstance().doNewsBlast_always();
        assertTrue(waitFor(() -> errors.size() == 1));
        server.serve("/news/", "<html>");
        NewsBlast.getInstance().doNewsBlast_always();
        assertTrue(waitFor(() -> errors.size() == 2));
        assertEquals(List.of(ErrorCode.NO_NEWS, ErrorCode.REQUEST_FAILED), errors);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

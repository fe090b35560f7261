package com.common.android.analyticscenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.android.system.SystemFunction;
import com.common.android.utils.MkSDK;
import com.common.android.utils.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsCenterTest extends SdkTestBase {

    private static List<String> debugLog() {
        return ShadowLog.getLogsForTag("AnalysticsDebug").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void eventsAndSessionReachTheCenterAndDebugLogsThemPerPlatform() {
        GameActivity activity = start(builder()); // default analytics: Flurry, GA, Firebase
        String init = debugLog().get(0);
        assertTrue(init, init.startsWith("Flurry:") && init.contains("\nGoogleAnalytics:") && init.endsWith("\nFirebase\n"));

        MkSDK.getInstance().onAnalytics("level", "start");
        assertEquals("Flurry:SendEvent(c:level_start)", debugLog().get(1));
        activity.onAnalytics("session", "pause", "menu", 3L);
        assertEquals("Flurry:SendEvent(c:session_pause, {label=menu, value=3})", debugLog().get(2));
        assertEquals("GoogleAnalytics:SendEvent(c:session,a:pause,l:menu,v:3)", debugLog().get(3));
        assertEquals("SendEvent(c:session,a:pause,l:menu)", ShadowToast.getTextOfLatestToast());

        SystemFunction.getInstance().endSession();
        MkSDK.getInstance().onAnalytics("level", "end");
        assertEquals(4, debugLog().size());
    }

    @Test
    public void onlyDebugModeLogs() {
        MkSDK.init(builder().appPlatform(2).debugMode(false));
        MkSDK.getInstance().onAnalytics("level", "start");
        assertTrue(debugLog().isEmpty());
    }
}

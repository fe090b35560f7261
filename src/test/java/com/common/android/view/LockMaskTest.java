package com.common.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.common.android.R;
import com.common.android.system.SystemFunction;
import com.common.android.utils.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockMaskTest extends SdkTestBase {

    private static void tap(GameActivity activity) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 80, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 50, 80, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadingViewMasksTheContentAndBlocksTouchesUntilClosed() {
        GameActivity activity = start(builder());
        ViewGroup content = activity.findViewById(android.R.id.content);
        tap(activity);
        assertEquals(1, activity.clicks);

        SystemFunction.getInstance().showLoadingView();
        shadowOf(Looper.getMainLooper()).idle(); // layout pass
        View mask = content.findViewById(R.id.screen_mask);
        assertEquals(mask, content.getChildAt(content.getChildCount() - 1));
        assertTrue(mask.isClickable());
        tap(activity);
        assertEquals(1, activity.clicks);

        SystemFunction.getInstance().closeLoadingView();
        assertNull(content.findViewById(R.id.screen_mask));
        tap(activity);
        assertEquals(2, activity.clicks);
    }

    @Test
    public void loadingViewOnASecondActivityMovesTheMaskThere() {
        GameActivity main = start(builder());
        SystemFunction.getInstance().showLoadingView();
        ViewGroup content = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        SystemFunction.getInstance().showLoadingView();
        assertNull(main.findViewById(R.id.screen_mask));
        assertNotNull(content.findViewById(R.id.screen_mask));

        SystemFunction.getInstance().closeLoadingView();
        assertNull(content.findViewById(R.id.screen_mask));
    }

    @Test
    public void networkCheckProgressMasksTheScreenWhileCheckingOnly() throws Exception {
        startServer();
        GameActivity activity = start(builder().needShowNetwrokCheckingProgress(true));
        ViewGroup content = activity.findViewById(android.R.id.content);
        controller.windowFocusChanged(true);
        assertEquals(2, content.getChildCount());
        assertEquals(R.id.screen_mask, content.getChildAt(1).getId());

        waitFor(() -> content.findViewById(R.id.screen_mask) == null);
        assertEquals(1, content.getChildCount());
    }
}

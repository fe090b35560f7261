/*
 * Overlays a click-absorbing, full-screen view on one activity's content area at a time and
 * removes it again, through a lazily created singleton. showMask remembers the activity it
 * covered, and closeMask removes the view with id screen_mask from that activity and forgets it.
 * When a different activity is already covered, showMask calls closeMask first. A separate list of
 * registered activities is kept by the register and unregister methods and checked by
 * changeCurActivity.
 */
package com.common.android.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.common.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 屏幕遮罩的Manager
 * <p>
 * 管理屏幕遮罩的显示和隐藏
 */

public class LockMask {

    /**
     * Sentinel layout ids passed to showMask in place of a real layout resource: DEFAULT_UI_1
     * selects layout_lock_mask_default1 and DEFAULT_UI_2 selects layout_lock_mask_default2.
     */
    public static final int DEFAULT_UI_1 = -1000;
    public static final int DEFAULT_UI_2 = -999;

    private static LockMask instance;
    private WindowManager mWindowManager;
    private PopupWindow mask;
    /**
     * Activity currently covered by the mask; null means none, and showMask and closeMask both
     * branch on it.
     */
    private Activity activity;
    private List<Activity> activities = new ArrayList<>();
    private boolean bRegistedActivityLifecycleCallbacks = false;
    /**
     * Layout resource resolved by the last showMask call; -1 until showMask runs.
     */
    private int curLayoutId = -1;
    private Map<Integer, PopupWindow> maskMap = new HashMap<>();
    private static final String TAG = "LockMask";

    private LockMask() {
    }

    /**
     * Double-checked creation under the class lock, so concurrent first callers share one
     * instance; the inner null check stops a second construction.
     */
    public static LockMask getInstance() {
        if (instance == null) {
            synchronized (LockMask.class) {
                if (instance == null) {
                    instance = new LockMask();
                }
            }
        }

        return instance;
    }

    // 注册activity
    public void registerActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activities != null) {
            // Duplicates are ignored, so registering twice needs only one unregister.
            if (!activities.contains(activity)) {
                Log.d(TAG, "+++register activity = " + activity);
                activities.add(activity);
            }
        }
    }

    // 注销activity
    public void unregisterActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!activities.isEmpty() && activities.contains(activity)) {
            Log.d(TAG, "---unregister activity = " + activity);
            activities.remove(activity);
        }
    }

    private PopupWindow getCurMask() {
        return mask;
    }

    public Activity getCurActivity() {
        return activity;
    }

    // 记录当前的activity
    private void changeCurActivity(Activity activity) {
        if (this.activity == activity) {
            return;
        }

        // Only a registered activity can become current; an unregistered one leaves the previous
        // value in place.
        if (!activities.isEmpty() && activities.contains(activity)) {
            this.activity = activity;
            Log.d(TAG, "current activity = " + this.activity);
        }
    }

    // 在当前activity的内容视图上添加遮罩层
    public synchronized void showMask(@NonNull Activity activity, @NonNull int curLayoutId, int index) {
        // If the same activity is already covered, this returns without touching the view, so the
        // layout argument is ignored. If a different activity is covered, its mask is removed
        // first.
        if (this.activity != null) {
            if (this.activity == activity) {
                Log.d(TAG, "Mask is showing maybe! ");
                return;
            }
            closeMask();
        }

        if (this.activity == null) {
            this.activity = activity;
        }


        // Example: passing -1000 resolves to the default1 layout, and any other value is used as
        // the layout resource as given.
        if (curLayoutId == DEFAULT_UI_1) {
            this.curLayoutId = R.layout.layout_lock_mask_default1;
        } else if (curLayoutId == DEFAULT_UI_2) {
            this.curLayoutId = R.layout.layout_lock_mask_default2;
        } else {
            this.curLayoutId = curLayoutId;
        }

        ViewGroup contentView = (ViewGroup) this.activity.findViewById(android.R.id.content);

        if (contentView != null) {

            // An existing screen_mask view is detached and re-added on top instead of inflating a
            // second one, which keeps one mask per content view; in that case the requested layout
            // is not inflated.
            View maskView = contentView.findViewById(R.id.screen_mask);
            if (maskView != null) {
                contentView.removeView(maskView);
            } else {
                // Inflated with the content view as parent for its layout params but not attached
                // (false), since addView below attaches it.
                maskView = LayoutInflater.from(activity).inflate(this.curLayoutId, contentView, false);
            }

            // Clickable makes the mask consume touches, so views underneath receive none.
            maskView.setClickable(true);
            contentView.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private boolean isMaskRefercenIsNull() {
        return activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null;
    }

    public synchronized void closeMask() {
        if (activity == null) {
            return;
        }

        ViewGroup pContentView = (ViewGroup) activity.findViewById(android.R.id.content);

        View maskView;
        if (pContentView != null) {
            maskView = pContentView.findViewById(R.id.screen_mask);

            if (maskView != null) {
                pContentView.removeView(maskView);
            }
        }
        // Cleared even when no content view or mask was found, so a later showMask on any activity
        // starts fresh.
        activity = null;
    }

    public void release() {
        maskMap.clear();
        maskMap = null;
    }

    /**
     * Static teardown that nulls the collections and the singleton; getInstance afterwards builds
     * a new object with new empty collections.
     */
    public static void destroy() {
        if (instance != null) {
            if (instance.activities != null) {
                instance.activities.clear();
                instance.activities = null;
            }

            if (instance.maskMap != null) {
                instance.maskMap.clear();
                instance.maskMap = null;
            }

            instance.mask = null;
            instance.activity = null;
        }
        instance = null;
    }
}

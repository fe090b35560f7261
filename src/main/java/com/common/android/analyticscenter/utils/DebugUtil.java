/*
 * Turns analytics calls into readable debug lines, writes them to logcat under one shared tag, and
 * can also show them as a short toast. Callers pass platform codes; each method switches on them
 * and builds one line per code it handles, ignoring any other code. The event methods first
 * replace a missing category, action or label with a fallback. They then build a summary line that
 * is used for the toast, and then the per-platform lines. Screen-event methods consult
 * isFirebaseReserved before writing a Firebase line, and every toast goes through showToast, which
 * hands the work to BaseApplication.runOnUiThread.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

/**
 * Holds no instance state; every member is static, and the only shared data are the constant
 * strings below.
 */
public class DebugUtil {

    /**
     * Every Log.d call in this class uses this tag, so one logcat filter on it shows all output.
     */
    private static final String TAG = "AnalysticsDebug";
    public static final String SDK_FLURRY = "Flurry";
    public static final String SDK_COMSCORE = "ComScore";
    public static final String SDK_QUANTCAST = "Quantcast";
    public static final String SDK_GA = "GoogleAnalytics";
    public static final String SDK_FIREBASE = "Firebase";
    public static final String SDK_NATIVE_NANLYTICS = "NativeAnalytics";
    public static final String CATEGORY_USER = "UserEvent";
    public static final String SEND_EVENT = "SendEvent";
    public static final String SEND_SCREEN_EVENT = "SendScreenEvent";
    /**
     * Prefixes that mark the category, action, label, value and map parts inside a logged call,
     * e.g. "c:" followed by the category.
     */
    public static final String C = "c:";
    public static final String A = "a:";
    public static final String L = "l:";
    public static final String V = "v:";
    public static final String M = "m:";


    // Platform codes: 1 = Flurry, 4 = Google Analytics, 8 = Quantcast, 64 = Firebase
    public static void logEvent(final Context context, List<Integer> platforms, boolean toast, String category, String action, String label, long value){
        // A null or empty list returns at once, with no toast and no log output.
        if(platforms != null && !platforms.isEmpty()){
            // TextUtils.isEmpty is true for both null and "", so a null category also falls back
            // to "UserEvent".
            if(TextUtils.isEmpty(category) || category.length() < 1) {
                category = CATEGORY_USER;
            }
            // Replaces a null action with "" so the string concatenations below print nothing
            // rather than the text "null".
            if(TextUtils.isEmpty(action) || action.length() < 1){
                action = "";
            }
            if(TextUtils.isEmpty(label)){
                label = "";
            }
            // The summary built here is only toasted, not logged, in this overload; logcat only
            // gets the per-platform lines.
            StringBuffer sbForShow = new StringBuffer();
            sbForShow.append(SEND_EVENT);
            StringBuffer category_sb = new StringBuffer();
            category_sb.append("(");
            category_sb.append(C + category + ",");
            category_sb.append(A + action + ",");
            category_sb.append(L + label);
            category_sb.append(")");

            sbForShow.append(category_sb);
            if(toast)
                showToast(context, sbForShow.toString());
            // Each element is unboxed to int, so a null element in the list throws a
            // NullPointerException. Codes other than 1 and 4 fall through to default and produce
            // no line.
            for(int platform : platforms){
                switch (platform){
                    case 1 :
                        StringBuffer sb1 = new StringBuffer();
                        sb1.append(SDK_FLURRY);
                        sb1.append(":");
                        sb1.append(SEND_EVENT);
                        sb1.append("(");
                        sb1.append(C);
                        // Flurry joins category and action with an underscore into a single name.
                        // For example, category null and action "tap" give
                        // "Flurry:SendEvent(c:UserEvent_tap".
                        sb1.append(category + "_" + action);
                        // With no label, the value is dropped even if it is non-negative, and the
                        // line becomes "Flurry:SendEvent(c:UserEvent_tap)".
                        if(!TextUtils.isEmpty(label) && label.length() > 0) {
                            Map<String, String> map = new HashMap<>();
                            map.put("label", label);
                            // A negative value is treated as absent and left out of the map. For
                            // label "btn" and value 3, the line ends ", {label=btn, value=3})",
                            // with key order set by HashMap.toString.
                            if(value >= 0)
                                map.put("value", "" + value);
                            sb1.append(", " + map.toString() + ")");
                        }else{
                            sb1.append(")");
                        }
                        Log.d(TAG, sb1.toString());
                        break;
                    case 4 :
                        // Google Analytics lines are written only for category "session" with
                        // action "pause", "end" or "resume"; any other event logs nothing for code
                        // 4.
                        if(TextUtils.equals("session", category) && (TextUtils.equals("pause", action) || TextUtils.equals("end", action) || TextUtils.equals("resume", action))) {
                            StringBuffer sb2 = new StringBuffer();
                            sb2.append(SDK_GA);
                            sb2.append(":");
                            sb2.append(SEND_EVENT);
                            sb2.append("(");
                            sb2.append(C + category + ",");
                            sb2.append(A + action + ",");
                            sb2.append(L + label);
                            // Example: category "session", action "end", an empty label and value
                            // 5 give "GoogleAnalytics:SendEvent(c:session,a:end,l:,v:5)".
                            if(value >= 0) {
                                sb2.append("," + V + value + ")");
                            }else{
                                sb2.append(")");
                            }
                            Log.d(TAG, sb2.toString());
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Does the same work as the list overload for a single platform code, so it has no empty-list
     * check and always reaches the toast step.
     */
    public static void logEvent(final Context context, int platform, boolean toast, String category, String action, String label, long value){
        if(TextUtils.isEmpty(category) || category.length() < 1) {
            category = CATEGORY_USER;
        }
        if(TextUtils.isEmpty(action) || action.length() < 1){
            action = "";
        }
        if(TextUtils.isEmpty(label)){
            label = "";
        }
        StringBuffer sbForShow = new StringBuffer();
        sbForShow.append(SEND_EVENT);
        StringBuffer category_sb = new StringBuffer();
        category_sb.append("(");
        category_sb.append(C + category + ",");
        category_sb.append(A + action + ",");
        category_sb.append(L + label);
        category_sb.append(")");

        sbForShow.append(category_sb);
        if(toast)
            showToast(context, sbForShow.toString());
        switch (platform){
            case 1 :
                StringBuffer sb1 = new StringBuffer();
                sb1.append(SDK_FLURRY);
                sb1.append(":");
                sb1.append(SEND_EVENT);
                sb1.append("(");
                sb1.append(C);
                sb1.append(category + "_" + action);
                if(!TextUtils.isEmpty(label) && label.length() > 0) {
                    Map<String, String> map = new HashMap<>();
                    map.put("label", label);
                    if(value >= 0)
                        map.put("value", "" + value);
                    sb1.append(", " + map.toString() + ")");
                }else{
                    sb1.append(")");
                }
                Log.d(TAG, sb1.toString());
                break;
            case 4 :
                if(TextUtils.equals("session", category) && (TextUtils.equals("pause", action) || TextUtils.equals("end", action) || TextUtils.equals("resume", action))) {
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(SDK_GA);
                    sb2.append(":");
                    sb2.append(SEND_EVENT);
                    sb2.append("(");
                    sb2.append(C + category + ",");
                    sb2.append(A + action + ",");
                    sb2.append(L + label);
                    if(value >= 0) {
                        sb2.append("," + V + value + ")");
                    }else{
                        sb2.append(")");
                    }
                    Log.d(TAG, sb2.toString());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Logs a user event whose details are a key/value map. Nothing happens unless both the
     * platform list and the map are non-empty. The action is not normalized, so a null action
     * appears as "null".
     */
    public static void logEvent(final Context context, List<Integer> platforms, boolean toast, String action, Map<String, String> map){
        if(platforms != null && !platforms.isEmpty()){
            if(map != null && !map.isEmpty()) {
                StringBuffer category_sb = new StringBuffer();
                category_sb.append(SEND_EVENT);
                category_sb.append("(");
                // The category is always "UserEvent" here. The summary looks like
                // "SendEvent(c:UserEvent,m:{k=v})", and unlike the other event overloads it is
                // logged as well as toasted.
                category_sb.append(C + CATEGORY_USER + ",");
                category_sb.append(M + map.toString() + ")");
                Log.d(TAG, category_sb.toString());
                if(toast)
                    showToast(context, category_sb.toString());
                // Walks the entries and appends each as "key:value|". The casts to String match
                // the map's declared types.
                Set mapSet = map.entrySet();
                Iterator mapIterator = mapSet.iterator();
                StringBuilder mapStringValues = new StringBuilder();

                while(mapIterator.hasNext()){
                    Map.Entry mapEntry = (Map.Entry)mapIterator.next();
                    String keyValue = (String)mapEntry.getKey();
                    String Values = (String)mapEntry.getValue();
                    mapStringValues.append(keyValue).append(":").append(Values).append("|");
                }
                for(int platform : platforms){
                    // Only code 1 produces a platform line here. For action "buy" and map {k=v},
                    // it gives "Flurry:SendEvent(UserEvent,buy,{k=v})".
                    if(platform == 1) {
                        StringBuffer sb1 = new StringBuffer();
                        sb1.append(SDK_FLURRY);
                        sb1.append(":");
                        sb1.append(SEND_EVENT);
                        sb1.append("(");
                        sb1.append(CATEGORY_USER + ",");
                        sb1.append(action + ",");
                        sb1.append(map.toString() + ")");
                        Log.d(TAG, sb1.toString());
                    }
                }
            }
        }

    }

    /**
     * Logs the summary "SendScreenEvent:<name>" once, then one line per handled code; 1, 4, 8 and
     * 64 each have their own branch.
     */
    public static void logScreenEvent(final Context context, List<Integer> platforms, boolean toast, String screenName){
        if(platforms != null && !platforms.isEmpty()) {
            StringBuffer sb1 = new StringBuffer();
            sb1.append(SEND_SCREEN_EVENT);
            sb1.append(":");
            sb1.append(screenName);
            Log.d(TAG, sb1.toString());
            if (toast)
                showToast(context, sb1.toString());
            for(int platform : platforms){
                switch(platform){
                    case 1 :
                        StringBuffer sb11 = new StringBuffer();
                        sb11.append(SDK_FLURRY);
                        sb11.append(":");
                        sb11.append(SEND_SCREEN_EVENT);
                        sb11.append("(");
                        sb11.append(screenName + ")");
                        Log.d(TAG, sb11.toString());
                        break;
                    case 4 :
                        StringBuffer sb12 = new StringBuffer();
                        sb12.append(SDK_GA);
                        sb12.append(":");
                        sb12.append(SEND_SCREEN_EVENT);
                        sb12.append("(");
                        sb12.append(screenName + ")");
                        Log.d(TAG, sb12.toString());
                        break;
                    case 8:
                        StringBuffer sb13 = new StringBuffer();
                        sb13.append(SDK_QUANTCAST);
                        sb13.append(":");
                        sb13.append(SEND_SCREEN_EVENT);
                        sb13.append("(");
                        sb13.append(screenName + ")");
                        Log.d(TAG, sb13.toString());
                        break;
                    case 64:
                        // Firebase is the only platform that filters names. A reserved name logs a
                        // notice instead of the screen line, while the other codes still log the
                        // same name.
                        if(isFirebaseReserved(screenName)){
                            Log.d(TAG, "Event contains keywords,give up to upload to FireBase");
                        }else {
                            StringBuffer sb14 = new StringBuffer();
                            sb14.append(SDK_FIREBASE);
                            sb14.append(":");
                            sb14.append(SEND_SCREEN_EVENT);
                            sb14.append("(");
                            sb14.append(screenName + ")");
                            Log.d(TAG, sb14.toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Builds one multi-line report with a "Name:..." line per listed code, then logs and
     * optionally toasts it. A null context or an empty list skips everything, because getMetaData
     * and the toast both use the context.
     */
    public static void checkSdkInitInfo(final Context context, List<Integer> platforms, boolean toast){
        if(platforms != null && !platforms.isEmpty() && context != null){
            StringBuffer sbTemp = new StringBuffer();
            for(int platform : platforms){
                switch (platform){
                    case 1 :
                        sbTemp.append(SDK_FLURRY);
                        sbTemp.append(":");
                        // Each handled code reads a different meta-data key through
                        // Util.getMetaData, and the result is appended after the SDK name.
                        sbTemp.append(com.common.android.analyticscenter.utils.Util.getMetaData(context, "Analytics Platform1"));
                        sbTemp.append("\n");
                        break;
                    case 4 :
                        sbTemp.append(SDK_GA);
                        sbTemp.append(":");
                        sbTemp.append(com.common.android.analyticscenter.utils.Util.getMetaData(context, "Analytics Platform2"));
                        sbTemp.append("\n");
                        break;
                    case 8 :
                        sbTemp.append(SDK_QUANTCAST);
                        sbTemp.append(":");
                        sbTemp.append(com.common.android.analyticscenter.utils.Util.getMetaData(context, "Analytics Platform4"));
                        sbTemp.append("\n");
                        break;
                    // Firebase gets only its name, with no meta-data lookup. A code not listed in
                    // the switch adds nothing, so a list with no known codes logs an empty string.
                    case 64 :
                        sbTemp.append(SDK_FIREBASE);
                        sbTemp.append("\n");
                        break;
                }
            }
            Log.d(TAG, sbTemp.toString());
            if(toast)
                showToast(context, sbTemp.toString());
        }

    }

    /**
     * Single-code form of the screen logger. Its summary line is only toasted, never logged, and
     * screenName is not checked for null; a null name prints as "null".
     */
    public static void logScreenEvent(final Context context, int platform, boolean toast, String screenName){
        StringBuffer sb0 = new StringBuffer();
        sb0.append(SEND_SCREEN_EVENT);
        sb0.append(":");
        sb0.append(screenName);

        if(toast)
            showToast(context, sb0.toString());
        switch(platform){
            case 1 :
                StringBuffer sb1 = new StringBuffer();
                sb1.append(SDK_FLURRY);
                sb1.append(":");
                sb1.append(SEND_SCREEN_EVENT);
                sb1.append("(");
                sb1.append(screenName + ")");
                Log.d(TAG, sb1.toString());
                break;
            case 4 :
                StringBuffer sb2 = new StringBuffer();
                sb2.append(SDK_GA);
                sb2.append(":");
                sb2.append(SEND_SCREEN_EVENT);
                sb2.append("(");
                sb2.append(screenName + ")");
                Log.d(TAG, sb2.toString());
                break;
            case 8 :
                StringBuffer sb3 = new StringBuffer();
                sb3.append(SDK_QUANTCAST);
                sb3.append(":");
                sb3.append(SEND_SCREEN_EVENT);
                sb3.append("(");
                sb3.append(screenName + ")");
                Log.d(TAG, sb3.toString());
                break;
            case 64:
                if(isFirebaseReserved(screenName)){
                    Log.d(TAG, "Event contains keywords,give up to upload to FireBase");
                }else {
                    StringBuffer sb4 = new StringBuffer();
                    sb4.append(SDK_FIREBASE);
                    sb4.append(":");
                    sb4.append(SEND_SCREEN_EVENT);
                    sb4.append("(");
                    sb4.append(screenName + ")");
                    Log.d(TAG, sb4.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Matches by substring, not equality, so a name such as "shop_iap_done" or
     * "first_session_start" counts as reserved. A null name returns false.
     */
    public static boolean isFirebaseReserved(String screenName){
        if(screenName != null){
            if(screenName.contains("app_versions"))
                return true;
            if(screenName.contains("session_start"))
                return true;
            if(screenName.contains("iap_"))
                return true;
        }
        return false;
    }

    /**
     * A toast is shown from the looper thread it is posted on, so the call is wrapped in a
     * Runnable and handed to BaseApplication.runOnUiThread. That lets the loggers above be called
     * from any thread.
     */
    public static void showToast(final Context context, final String msg) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ToastCompat.makeText takes the same arguments as Toast.makeText. The context and
                // message are captured from the final parameters and used only when the Runnable
                // runs.
                ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


}

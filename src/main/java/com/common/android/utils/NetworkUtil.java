/*
 * Checks whether the device can reach the internet. It first asks ConnectivityManager for an
 * active network, then makes an HTTPS GET to a configured URL, falls back to a second URL if that
 * fails, and records which one answered. A single instance is created lazily; it registers a
 * connectivity broadcast receiver on the SDK application and owns a main-looper Handler.
 * Background threads run each check and post pre-check and result messages to that Handler, which
 * drives the listener callbacks, a loading mask and a retry dialog. Focus changes, connectivity
 * broadcasts and the dialog's retry button restart checks, coordinated through the shared
 * bChecking and bNetworkAvaliable flags, a Timer for delayed retries, and destroy() for teardown.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.R;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.listener.AnalyticsListener;
import com.common.android.view.LockMask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import me.drakeet.support.toast.ToastCompat;

public class NetworkUtil implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "NetworkUtil";
    /**
     * Message codes handled in initHandler; MSG_PRE_CHECK shares the value 1000 with
     * REQ_CODE_SETTING, but one is a Handler message code and the other an activity request code,
     * so they never meet.
     */
    private static final int MSG_PRE_CHECK = 1000;
    private static final int MSG_POST_CHECK_AVALIABLE = 1001;
    private static final int MSG_POST_CHECK_NOT_AVALIABLE = 1002;
    /**
     * Used as both the connect and the read timeout in checkUrl, in milliseconds, so a URL that
     * never answers can hold the checking thread for roughly 5000 + 5000 ms, and twice that when
     * the fallback is tried too.
     */
    private static final int HTTP_TIME_OUT = 5000;

    /**
     * Request code passed to startActivityForResult when the system network settings are opened.
     */
    public static final int REQ_CODE_SETTING = 1000;

    private static NetworkUtil instance;

    /**
     * Holds the pending delayed check; startCheckingDelay cancels the old timer before creating a
     * new one, so at most one delayed check is pending at a time.
     */
    private Timer mTimer;
    private Activity curActivity = null;
    private Dialog mDialog = null;

    /**
     * Written by checking threads and the Timer and read on the main thread, hence volatile; true
     * from the moment a check is scheduled until its background thread finishes.
     */
    private volatile boolean bChecking = false;
    /**
     * Result of the latest completed check; false until the first check completes.
     */
    private volatile boolean bNetworkAvaliable = false;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private Handler mHandler = null;
    private List<Activity> activities = new ArrayList<Activity>();
    /**
     * Set on the main thread once a check succeeds; until then, focus changes and broadcasts take
     * the check path that shows the mask.
     */
    private boolean bFinishedCheckBeforeGame = false;
    private boolean bAllowedToCheckNetwork = true;
    private boolean bAllowedToShowLoadingView = false;
    /**
     * Keys "firebase_database_url" and "CLOUD_FLARE_URL" are filled by the constructors and read
     * by requestTargetServer; a key is left out when its URL resolved to null or empty.
     */
    private Map<String, String> mTargetUrls = new HashMap<>();
    private Context mContext = null;

    private PopupWindow loadingView;
    private Application application;
    private AnalyticsListener.NetworkListener networkListener;

    /**
     * 0 when the first URL answered, 1 when only the fallback did; see getCDNType.
     */
    private int mCDNType = 0;

    public boolean isAllowedToCheckNetwork() {
        return bAllowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean bAllowedToCheckNetwork) {
        this.bAllowedToCheckNetwork = bAllowedToCheckNetwork;
    }

    public boolean isAllowedToShowLoadingView() {
        return bAllowedToShowLoadingView;
    }

    public void setAllowedToShowLoadingView(boolean bAllowedToShowLoadingView) {
        this.bAllowedToShowLoadingView = bAllowedToShowLoadingView;
    }

    public Activity getCurActivity() {
        return curActivity;
    }

    /**
     * Switches only to an activity already added through registerActivity, and does nothing while
     * that list is empty; registerReceiver afterwards has no effect once a receiver exists,
     * because it creates one only once.
     */
    private void changeCurActivity(Activity activity) {
        if (curActivity == activity) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        if (activities.contains(activity)) {
            unRegisterReceiver(curActivity);
            this.curActivity = activity;
            Log.d(TAG, "current activity = " + curActivity);
            registerReceiver();
        }
    }

    @Deprecated
    private NetworkUtil(Context context) {
        // Keeps the application context rather than the Activity, so the singleton does not hold a
        // reference to a screen.
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        // Field initializers have already run, so bAllowedToCheckNetwork is still true here and
        // the receiver is always registered at construction; a later
        // setAllowedToCheckNetwork(false) only makes the receiver ignore broadcasts.
        registerReceiver();
        initHandler();
        // An empty or unresolved URL simply leaves its key out of mTargetUrls, which
        // requestTargetServer then treats as missing.
        String url = parseTargetFirebaseDbUrl();
        if (!TextUtils.isEmpty(url)) {
            mTargetUrls.put("firebase_database_url", url);
        }

        url = parseCloundFlareUrl();
        if (!TextUtils.isEmpty(url)) {
            mTargetUrls.put("CLOUD_FLARE_URL", url);
        }
    }

    /**
     * Same setup as the deprecated constructor but without a context; mContext stays null until
     * registerActivity sets it.
     */
    private NetworkUtil() {
        registerReceiver();
        initHandler();
        String url = parseTargetFirebaseDbUrl();
        if (!TextUtils.isEmpty(url)) {
            mTargetUrls.put("firebase_database_url", url);
        }

        url = parseCloundFlareUrl();
        if (!TextUtils.isEmpty(url)) {
            mTargetUrls.put("CLOUD_FLARE_URL", url);
        }
    }

    public void clear() {
    }

    /**
     * Adds each activity at most once and makes the newest one mContext; the list is consulted by
     * changeCurActivity and cleared by destroy.
     */
    public void registerActivity(Activity activity) {
        if (null == activity) {
            return;
        }
        if (null == activities) {
            return;
        }
        if (!activities.contains(activity)) {
            Log.d(TAG,"+++register activity = "  + activity);
            activities.add(activity);
            mContext = activity;
        }
    }

    /*
    * 0 : Firebase Database
    * 1 : CloudFlare
    * */
    public int getCDNType() {
        return mCDNType;
    }

    /**
     * mContext is cleared on any removal, even when other registered activities remain in the
     * list.
     */
    public void unregisterActivity(Activity activity) {
        if (null == activity) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        if (activities.contains(activity)) {
            Log.d(TAG,"---unregister activity = "  + activity);
            activities.remove(activity);
            mContext = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed = " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Lazily creates the single instance; the null check is repeated inside the lock so two racing
     * callers do not both construct one, and the context is used only by that first construction.
     */
    @Deprecated
    public static NetworkUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Same lazy creation without a context; whichever getInstance variant runs first decides which
     * constructor builds the instance.
     */
    public static NetworkUtil getInstance() {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The Handler is bound to the main looper, so every message posted from the checking threads
     * is handled on the UI thread, where the listener, the mask and the dialog are touched.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PRE_CHECK:
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPreCheck(NetworkUtil.this);
                            }
                            if (isAllowedToShowLoadingView()) {
                                showLoadingView();
                            }
                            break;
                        // Success marks the pre-game check as finished, which switches later focus
                        // and broadcast handling to the silent path, and dismisses any retry
                        // dialog before closing the mask.
                        case MSG_POST_CHECK_AVALIABLE:
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPostCheck(NetworkUtil.this, true);
                            }
                            bFinishedCheckBeforeGame = true;
                            closeAlertDlg();
                            if (isAllowedToShowLoadingView()) {
                                closeLoadingView();
                            }
                            break;
                        // Failure asks for the retry dialog, then reports false to the listener
                        // and closes the mask; bFinishedCheckBeforeGame is left unchanged.
                        case MSG_POST_CHECK_NOT_AVALIABLE:
                            showInitFlowSettingDlg();
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPostCheck(NetworkUtil.this, false);
                            }
                            if (isAllowedToShowLoadingView()) {
                                closeLoadingView();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    public void setNetworkListener(AnalyticsListener.NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    public AnalyticsListener.NetworkListener getNetworkListener() {
        return networkListener;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Creates and registers the receiver only once, on the SDK's Application, so it keeps
     * receiving broadcasts across activities; nothing happens while checking is disabled.
     */
    private void registerReceiver() {
        if (!isAllowedToCheckNetwork()) {
            return;
        }
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            MkSDK.getInstance().getApplication().registerReceiver(networkBroadcastReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver(Activity activity) {
    }

    /**
     * Cancels the timer and drops the handler, so a check still running on a background thread
     * finds mHandler null and posts nothing; the receiver is unregistered before the instance is
     * released, and the next getInstance builds a fresh one.
     */
    public static void destroy() {
        if (instance == null) {
            return;
        }

        instance.activities.clear();
        if (instance.mTimer != null) {
            instance.mTimer.cancel();
        }
        instance.mHandler = null;
        instance.mContext = null;

        if (instance!= null && instance.networkBroadcastReceiver!=null){
            MkSDK.getInstance().getApplication().unregisterReceiver(instance.networkBroadcastReceiver);
            instance.networkBroadcastReceiver = null;
        }

        instance = null;

    }

    public void closeLoadingView() {
        LockMask.getInstance().closeMask();
    }

    /**
     * The dialog's context is cast to ContextWrapper to reach the Activity it was built from;
     * dismiss is skipped when that activity is finishing or destroyed, or when the API level is
     * below 17, where isDestroyed does not exist. mDialog is cleared in every case so
     * popupNetworkSetting can build a new dialog.
     */
    public void closeAlertDlg() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                Context context = mDialog.getContext();
                Context baseContext = ((ContextWrapper) context).getBaseContext();
                if (baseContext instanceof Activity) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Activity act = (Activity) baseContext;
                        if (!act.isFinishing() && !act.isDestroyed()) {
                            mDialog.dismiss();
                        }
                    }
                } else {
                    mDialog.dismiss();
                }
            }
            mDialog = null;
        }
    }

    /**
     * Covers the current top activity with the lock mask; nothing is shown when no activity is on
     * top.
     */
    public void showLoadingView() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null) {
            LockMask.getInstance().showMask(activity, LockMask.DEFAULT_UI_2, 0);
        }
    }

    /**
     * Opens the data-roaming settings on a mobile connection, and Wi-Fi settings when the active
     * network is Wi-Fi or there is none; any other network type leaves the Intent created below
     * unchanged.
     */
    public void goOpenOrCloseNetwork() {
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) topActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        Intent intent = new Intent();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    break;
            }
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }

        // The settings screen reports back to the top activity under REQ_CODE_SETTING.
        try {
            topActivity.startActivityForResult(intent, REQ_CODE_SETTING);
        } catch (ActivityNotFoundException ex) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(topActivity,topActivity.getResources().getString(R.string.launch_setting_failed),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads the strings on the calling thread and builds the dialog on the UI thread; this and
     * showSettingDlg both show the try-again button and differ only in their title and message
     * resources.
     */
    public synchronized void showInitFlowSettingDlg() {
        Context applicationContext = CustomActivityManager.getInstance().getApplicationContext();
        String title = applicationContext.getResources().getString(R.string.network_dlg_title3);
        String msg = applicationContext.getResources().getString(R.string.network_dlg_msg3);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupNetworkSetting(true, title, msg);
            }
        });
    }

    public synchronized void showSettingDlg() {
        Context applicationContext = CustomActivityManager.getInstance().getApplicationContext();
        String title = applicationContext.getResources().getString(R.string.network_dlg_title2);
        String msg = applicationContext.getResources().getString(R.string.network_dlg_msg1);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupNetworkSetting(true, title, msg);
            }
        });
    }

    /**
     * Allows only one dialog at a time by returning while mDialog is showing, and needs a top
     * activity to attach it to.
     */
    private void popupNetworkSetting(boolean bShowTryAgain, String title, String msg) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        if ((mDialog != null) && mDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
        View view = LayoutInflater.from(activity).inflate(R.layout.dlg_layout, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        TextView contentView = (TextView) view.findViewById(R.id.dialog_content);
        titleView.setText(title);
        contentView.setText(msg);
        dlgBuilder.setView(view);

        // Not cancelable, so the user must choose settings or try again; both buttons clear
        // mDialog so a later failure can pop up a new dialog.
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(activity.getResources().getString(R.string.network_dlg_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goOpenOrCloseNetwork();
                dialog.dismiss();
                mDialog = null;
            }
        });

        if (bShowTryAgain) {
            dlgBuilder.setNegativeButton(activity.getResources().getString(R.string.network_dlg_try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDialog = null;
                    // A retry is ignored while a check is in flight; otherwise startCheckingDelay
                    // shows the mask now and runs a check with UI 3000 ms later.
                    if (bChecking) {
                        Log.i(TAG, "Network is checking !");
                        return;
                    }
                    startCheckingDelay(3000);
                }
            });
        }

        mDialog = dlgBuilder.create();
        if (mDialog.isShowing()) {
            return;
        }
        mDialog.show();
        Log.d(TAG, "pop dialog = " + mDialog);
    }

    /**
     * The signal test runs first, and the blocking HTTPS requests run only when an active network
     * exists, which is why callers run this on a new thread. Example: with no active network it
     * returns false without sending any request.
     */
    public boolean checkNetworkAvailable() {
        boolean bHasSignal = isNetworkHasSingal();
        return bHasSignal && requestTargetServer(null);
    }

    /**
     * Runs the URL check on a new thread and reports the CDN type to the listener on that thread;
     * the boolean result is discarded, and bChecking and bNetworkAvaliable are left unchanged.
     */
    public void checkCDN(CDNCheckListener cdnCheckListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestTargetServer(cdnCheckListener);
            }
        }).start();
    }

    private boolean checkUrl(URL urlToRequest) {
        boolean bCanConnect = false;
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
            urlConnection.setReadTimeout(HTTP_TIME_OUT);
            urlConnection.setConnectTimeout(HTTP_TIME_OUT);

            urlConnection.setRequestMethod("GET");
            //set this field to allow all type request
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bCanConnect = true;
            } else {
                Log.e(TAG, "responseCode is not 200 ... ");
                bCanConnect = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bCanConnect = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bCanConnect;
    }

    /**
     * Returns false at once when no URL was resolved; otherwise it tries the first URL and uses
     * the fallback only if that fails.
     */
    private boolean requestTargetServer(CDNCheckListener cdnCheckListener) {
        if (mTargetUrls == null || mTargetUrls.isEmpty()) {
            return false;
        }
        try {
            String urls = mTargetUrls.get("firebase_database_url");
            if (TextUtils.isEmpty(urls)) {
                Log.e(TAG, "Firebase Database url is null,are you sure it is no need?");
            }
            // Example: with the first URL missing, requestUrls is null, bCanConnect becomes false
            // without any request, and control goes straight to the fallback.
            URL requestUrls = TextUtils.isEmpty(urls) ? null : new URL(urls);
            Boolean bCanConnect = requestUrls != null && checkUrl(requestUrls);
            //try to check cloudflare if it cannot connect to firebase database
            if (!bCanConnect) {
                String cloundFlareUrl = mTargetUrls.get("CLOUD_FLARE_URL");
                if (TextUtils.isEmpty(cloundFlareUrl)) {
                    Log.e(TAG, "CloudFlare url is null,are you sure it is no need?");
                }

                // new URL throws MalformedURLException for a null or malformed string; the catch
                // below turns that into false without calling the listener.
                requestUrls = new URL(cloundFlareUrl);
                bCanConnect = checkUrl(requestUrls);
                // When the fallback also fails, mCDNType keeps whatever value an earlier check
                // left, and that value is still passed to the listener.
                if (bCanConnect) {
                    mCDNType = 1;
                }
            } else {
                mCDNType = 0;
            }

            if (cdnCheckListener != null) {
                cdnCheckListener.cdnChecked(mCDNType);
            }
            return bCanConnect;
        } catch (MalformedURLException m) {
            m.printStackTrace();
            return false;
        }
    }

    /**
     * Looks the string resource up by name in the host app's package at runtime, so no
     * compile-time R reference is needed; getIdentifier returns 0 when no such resource exists,
     * which gives null, as does a missing context.
     */
    private String parseTargetFirebaseDbUrl() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        String packageName = context.getApplicationInfo().packageName;
        int string_id = context.getResources().getIdentifier("firebase_database_url", "string", packageName);
        if (string_id == 0) {
            return null;
        }
        return context.getResources().getString(string_id);
    }

    /**
     * Returns the fixed URL that requestTargetServer tries when the first URL fails.
     */
    private String parseCloundFlareUrl() {
        return "https://cdn-storage.example/v0/b/YOUR_PROJECT_ID.appspot.com/o/file1.txt?alt=media&token=YOUR_ACCESS_TOKEN";
    }

    /**
     * Sends the pre-check message, runs the blocking check on a new thread, then posts exactly one
     * result message, and clears bChecking at the end on that thread; synchronized covers only
     * starting the thread, not the check.
     */
    public synchronized void checkingWithUI() {
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Start checking with UI .....");
                bChecking = true;
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_PRE_CHECK);
                }

                bNetworkAvaliable = checkNetworkAvailable();
                if (!bNetworkAvaliable) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVALIABLE);
                    }
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_AVALIABLE);
                    }

                }
                bChecking = false;
            }
        }).start();
    }

    /**
     * Same as checkingWithUI but without the pre-check message, so no mask is shown and onPreCheck
     * is not called; a failure still shows the retry dialog and onPostCheck is still called.
     */
    public synchronized void checkingWithoutUI() {
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Start checking without UI .....");
                bChecking = true;

                bNetworkAvaliable = checkNetworkAvailable();
                if (!bNetworkAvaliable) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVALIABLE);
                    }
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_AVALIABLE);
                    }

                }
                bChecking = false;
            }
        }).start();
    }

    /**
     * Sets bChecking immediately so focus and broadcast handlers do not start another check,
     * replaces any pending timer, and after time ms runs checkingWithUI on the UI thread, which
     * sends MSG_PRE_CHECK a second time. If bChecking is cleared before the timer fires, the
     * delayed check is skipped. Example: startCheckingDelay(3000) shows the mask now and starts
     * the request about 3 seconds later.
     */
    public synchronized void startCheckingDelay(long time) {
        bChecking = true;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_PRE_CHECK);
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                if (bChecking) {
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Checking when time on");
                            checkingWithUI();
                        }
                    });
                }
            }
        }, time);
    }

    /**
     * True when ConnectivityManager reports an active network that is available; this does not
     * show that a server can be reached, which requestTargetServer tests.
     */
    private boolean isNetworkHasSingal() {
        boolean bHasSignal = false;
        Context applicationContext = CustomActivityManager.getInstance().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            bHasSignal = true;
        } else {
            bHasSignal = false;
        }
        return bHasSignal;
    }

    /**
     * Runs the system ping command with a count of 3 and a 100-second deadline; it returns true
     * only when the process exits with status 0, and result is used only for the log line.
     */
    private boolean ping() {
        String result = null;
        String ip = "8.8.8.8";
        try {
            Log.d(TAG, "start to ping ,ip = " + ip);
            Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);
            int status = p.waitFor();
            if (status == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
        } finally {
            Log.d(TAG, "ping result = " + result);
        }
        return false;
    }

    /**
     * Called on each window focus change; only gaining focus leads to any work.
     */
    public void handleWindowFocusChanged(boolean hasFocus) {
        if (!isAllowedToCheckNetwork()) {
            return;
        }
        if (hasFocus) {
            Log.d(TAG, "------handleWindowFocusChanged:bFinishedCheckBeforeGame = " + bFinishedCheckBeforeGame + ",bNetworkAvaliable = " + bNetworkAvaliable + ",bChecking = " + bChecking + " ---------");
            // Before the first success: if a check is running or the last one succeeded, it only
            // records whether it succeeded; otherwise it drops any pending timer and checks at
            // once.
            if (!bFinishedCheckBeforeGame) {
                if (bNetworkAvaliable || bChecking) {
                    bFinishedCheckBeforeGame = bNetworkAvaliable;
                } else {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }

                    startCheckingDelay(0);
                }
            } else {
                // After the first success, it re-checks only when the last result was a failure
                // and nothing is in flight: at once if an active network exists, otherwise after
                // 3000 ms.
                if (!bNetworkAvaliable && !bChecking) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }

                    if (isNetworkHasSingal()) {
                        Log.d(TAG, "------network has singal,try to check network right now!---------");
                        startCheckingDelay(0);
                    } else {

                        Log.d(TAG, "------network does not have singal,try to check network after 3000 ms---------");
                        startCheckingDelay(3000);
                    }
                }
            }
        }
    }

    /**
     * Receives the value of mCDNType, 0 or 1 as described at getCDNType.
     */
    public interface CDNCheckListener {
        void cdnChecked(int cdnType);
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        /**
         * Skips the first broadcast, because CONNECTIVITY_ACTION is sticky and registering
         * delivers the current state right away rather than a change.
         */
        private boolean bFirst = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAllowedToCheckNetwork()) {
                Log.d(TAG, "onReceive :give up to check network");
                return;
            }
            if (bFirst) {
                Log.d(TAG, "onReceive :first time, return...");
                bFirst = false;
                return;
            }

            Log.d(TAG, "onReceive : network changing---->context = " + context);
            Log.d(TAG, "Check when state change");
            // Once a check has succeeded, a connectivity change starts a check without the mask
            // unless one is already running.
            if (bFinishedCheckBeforeGame) {
                if (!bChecking) {
                    checkingWithoutUI();
                }
            } else {
                // Before that, a pending delayed check is cancelled and bChecking reset, so the
                // change starts an immediate check with the mask instead of waiting for the timer.
                if (mTimer != null) {
                    Log.d(TAG, "-----cancel timer------");
                    mTimer.cancel();
                    mTimer = null;
                    bChecking = false;
                }
                if (!bChecking) {
                    checkingWithUI();
                }
            }
        }
    }
}

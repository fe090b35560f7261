package com.common.android.newsblast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.listener.AnalyticsListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shows the current news of the app's news service (at the ServerBaseUrl meta-data) in a dialog
 * on the top activity.
 */
public class NewsBlast {
    private static final String TAG = "NewsBlast";
    private static final int HTTP_TIME_OUT = 5000;

    private static NewsBlast mInstance;

    private Context mContext;
    private int storeCode;
    private boolean isNativeEnvInitialized;
    private AnalyticsListener analyticsListener;
    private NewsBlastListener listener;
    private AlertDialog newsDialog;
    private boolean bRequesting;
    /**
     * news fetched while no activity was on top, shown by {@link #continueNews()}
     */
    private NewsBean pendingNews;

    private NewsBlast(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NewsBlast setup(Context context, int storeCode) {
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new NewsBlast(context);
        }
        mInstance.storeCode = storeCode;
        return mInstance;
    }

    /**
     * @return the instance made by {@link #setup(Context, int)}, or null before it
     */
    public static NewsBlast getInstance() {
        return mInstance;
    }

    public void initNativeEnv() {
        if (isNativeEnvInitialized) {
            return;
        }
        nativeInit();
        isNativeEnvInitialized = true;
    }

    public void setAnalyticsLitener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    public void registerListener(NewsBlastListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the news that was fetched while no activity could show it.
     */
    public void continueNews() {
        if (pendingNews != null && !isShowing()) {
            showNews(pendingNews);
        }
    }

    /**
     * Fetches the current news and shows it, unless news is already showing or being fetched.
     */
    public void doNewsBlast_always() {
        if (bRequesting || isShowing()) {
            return;
        }
        bRequesting = true;
        final String url = Utils.getMetaData(mContext, "ServerBaseUrl") + "/news/"
                + mContext.getPackageName() + "/?platform=" + storeCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                NewsBean bean = null;
                ErrorCode error = null;
                try {
                    bean = requestNews(url);
                    if (bean == null) {
                        error = ErrorCode.NO_NEWS;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "news request failed: " + e);
                    error = ErrorCode.REQUEST_FAILED;
                }
                final NewsBean news = bean;
                final ErrorCode code = error;
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bRequesting = false;
                        if (news != null) {
                            showNews(news);
                        } else if (listener != null) {
                            listener.onError(code);
                        }
                    }
                });
            }
        }).start();
    }

    private boolean isShowing() {
        return newsDialog != null && newsDialog.isShowing();
    }

    /**
     * @return the current news, or null when the service has none
     */
    private NewsBean requestNews(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HTTP_TIME_OUT);
        connection.setReadTimeout(HTTP_TIME_OUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("response code " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            String title = json.optString("title");
            String message = json.optString("message");
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                return null;
            }
            return new NewsBean(json.optString("id"), title, message, json.optString("url"));
        } finally {
            connection.disconnect();
        }
    }

    private void showNews(final NewsBean bean) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            pendingNews = bean;
            return;
        }
        pendingNews = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(bean.getTitle())
                .setMessage(bean.getMessage())
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newsDialog = null;
                        sendAnalytics("close", bean);
                        if (listener != null) {
                            listener.onClose();
                        }
                    }
                });
        if (!TextUtils.isEmpty(bean.getUrl())) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newsDialog = null;
                    openUrl(bean.getUrl());
                    sendAnalytics("click", bean);
                    if (listener != null) {
                        listener.onRedirectAndClose();
                    }
                }
            });
        }
        newsDialog = builder.show();
        sendAnalytics("show", bean);
        if (listener != null) {
            listener.onMessage(bean);
        }
    }

    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app opens " + url);
        }
    }

    private void sendAnalytics(String action, NewsBean bean) {
        if (analyticsListener != null) {
            analyticsListener.onAnalytics("newsblast", action, bean.getTitle(), -1L);
        }
    }

    /**
     * init function in native environment
     */
    private native void nativeInit();
}

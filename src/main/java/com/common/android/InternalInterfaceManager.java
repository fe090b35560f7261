package com.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.auth.AuthHelper;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.system.SystemFunction;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The SDK's hub towards the game engine: it hands the app's settings on to the classes that use them
 * and tells the engine about the network and the user's synced data.
 */
public class InternalInterfaceManager {
    private static final String TAG = "InternalInterfaceManager";
    private static final String GAME_OBJ_NAME = "InternalInterfaceManager";
    private static final int HTTP_TIME_OUT = 5000;
    private static InternalInterfaceManager instance;

    private boolean bAllowedUserDataSync = false;
    private volatile boolean bUserDataSynced = false;
    private volatile String userData;
    private UnityMessageListener unityMessageListener;
    private DataSyncListener dataSyncListener;
    private DataBackupSyncListener dataBackupSyncListener;

    public static synchronized InternalInterfaceManager getInstance() {
        if (instance == null)
            instance = new InternalInterfaceManager();
        return instance;
    }

    /**
     * Called by the game's activity: the activity is handed to the activity tracking, whose lifecycle
     * callbacks are registered only after the activity's own creation.
     */
    public static InternalInterfaceManager getInstance(Context context) {
        if (context instanceof Activity)
            CustomActivityManager.getInstance().onActivityCreated((Activity) context, null);
        return getInstance();
    }

    public static synchronized void destroy() {
        instance = null;
    }

    private Context getContext() {
        return CustomActivityManager.getInstance().getApplicationContext();
    }

    public void setNeedRateUsDlg(boolean bNeedRateUsDlg) {
        SystemFunction.getInstance(getContext()).setNeedRateUsDlg(bNeedRateUsDlg);
    }

    public void setDataSyncListener(DataSyncListener dataSyncListener) {
        this.dataSyncListener = dataSyncListener;
    }

    public void setAllowedToCheckNetwork(boolean bAllowed) {
        NetworkUtil.getInstance().setAllowedToCheckNetwork(bAllowed);
    }

    public void setAllowedUserDataSync(boolean bAllowed) {
        bAllowedUserDataSync = bAllowed;
    }

    public boolean isAllowedUserDataSync() {
        return bAllowedUserDataSync;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public void setDataBackupSyncListener(DataBackupSyncListener dataBackupSyncListener) {
        this.dataBackupSyncListener = dataBackupSyncListener;
    }

    /**
     * Reads the signed-in user's saved data from the database at the firebase_database_url setting,
     * then calls the DataBackupSyncListener on the main looper.
     */
    public void userDataSync() {
        final String uid = AuthHelper.getInstance().getUid();
        final String baseUrl = getContext().getString(R.string.firebase_database_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(baseUrl + "/users/" + uid + ".json").openConnection();
                    connection.setConnectTimeout(HTTP_TIME_OUT);
                    connection.setReadTimeout(HTTP_TIME_OUT);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "user data sync failed, response " + connection.getResponseCode());
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    String data = out.toString("UTF-8").trim();
                    userData = "null".equals(data) ? "" : data;
                    bUserDataSynced = true;
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dataBackupSyncListener != null)
                                dataBackupSyncListener.onSyncFinished();
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "user data sync failed", e);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    public String getUserData() {
        return userData;
    }

    public boolean isUserDataSynced() {
        return bUserDataSynced;
    }

    /**
     * Hands the user's synced data to the game engine.
     */
    public void notifyDataSync(String data) {
        if (AppPlateform.isUnity3D()) {
            if (unityMessageListener != null)
                unityMessageListener.sendMessage(GAME_OBJ_NAME, "OnDataSync", data);
        } else if (AppPlateform.isCocos2dx()) {
            nativeNotifyDataSync(data);
        } else if (dataSyncListener != null) {
            dataSyncListener.onDataSync(data);
        }
    }

    /**
     * Tells the game engine whether the network is ready.
     */
    public void notifyNetworkStatus(boolean bReady) {
        if (AppPlateform.isUnity3D()) {
            if (unityMessageListener != null)
                unityMessageListener.sendMessage(GAME_OBJ_NAME, "OnNetworkStatus", String.valueOf(bReady));
        } else if (AppPlateform.isCocos2dx() && bReady) {
            SystemFunction.getInstance(getContext()).notifyNetworkIsReady();
        }
    }

    public void setNetworkIsReady(boolean bReady) {
        SystemFunction.getInstance(getContext()).setNetworkIsReady(bReady);
    }

    public boolean isNetworkIsReady() {
        return SystemFunction.getInstance(getContext()).isNetworkIsReady();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    /**
     * Receives the user's synced data in an Android native app.
     */
    public interface DataSyncListener {
        void onDataSync(String data);
    }

    /**
     * hands the user's synced data to the Cocos2d-x engine
     */
    private native void nativeNotifyDataSync(String data);
}

/*
 * Stand-in for the sign-in service's anonymous authentication (com.google.firebase.auth.FirebaseAuth).
 * The service itself is not part of this project: an anonymous sign-in succeeds when the device has
 * a connected network and fails otherwise. The user's id is kept on the device, like a signed-in
 * user stays signed in across launches. Results are reported on the main looper.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseAuth {
    private static final String SP_AUTH = "com.google.firebase.auth";
    private static final String KEY_UID = "uid";
    private static FirebaseAuth instance;

    private final Context context;

    public interface SignInCallback {
        void onComplete(boolean success);
    }

    private FirebaseAuth(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAuth getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public void signInAnonymously(final SignInCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        final boolean success = networkInfo != null && networkInfo.isConnected();
        if (success && getUid() == null) {
            prefs().edit().putString(KEY_UID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(success);
            }
        });
    }

    /**
     * The signed-in user's id, or null if no user has signed in on this device.
     */
    public String getUid() {
        return prefs().getString(KEY_UID, null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SP_AUTH, Context.MODE_PRIVATE);
    }
}

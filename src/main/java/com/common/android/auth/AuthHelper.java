package com.common.android.auth;

import android.content.Context;
import android.util.Log;

import com.common.android.utils.CustomActivityManager;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the player in anonymously, so the player's data can be backed up under the user's id.
 */
public class AuthHelper {
    private static final String TAG = "AuthHelper";
    private static AuthHelper instance;

    public interface AuthListener {
        void onSignInSuccess();

        void onSignInFailed();
    }

    public static AuthHelper getInstance() {
        if (instance == null) {
            instance = new AuthHelper();
        }
        return instance;
    }

    /**
     * Signs in anonymously; the listener hears the result on the main thread.
     */
    public void signInAnonymously(final AuthListener listener) {
        getAuth().signInAnonymously(new FirebaseAuth.SignInCallback() {
            @Override
            public void onComplete(boolean success) {
                Log.d(TAG, "anonymous sign-in " + (success ? "succeeded" : "failed"));
                if (success) {
                    listener.onSignInSuccess();
                } else {
                    listener.onSignInFailed();
                }
            }
        });
    }

    /**
     * The id of the signed-in user, or null when no user has signed in.
     */
    public String getUid() {
        return getAuth().getUid();
    }

    private FirebaseAuth getAuth() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return FirebaseAuth.getInstance(context);
    }
}

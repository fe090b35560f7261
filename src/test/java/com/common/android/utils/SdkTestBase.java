package com.common.android.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import com.common.android.system.SystemFunction;
import com.common.android.view.LockMask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import localserver.LocalHttpsServer;

/**
 * Starts the SDK as an Android native app does: MkSDK built on the application, then the app's
 * BaseActivity, which runs MkSDK's pre-processing in its onCreate.
 */
public abstract class SdkTestBase {
    public static class GameActivity extends BaseActivity {
        public int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button button = new Button(this);
            button.setOnClickListener(v -> clicks++);
            setContentView(button);
            MkSDK.getInstance().preProcess(this);
        }
    }

    protected Application app;
    protected ActivityController<GameActivity> controller;
    protected LocalHttpsServer server;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // a device delivers the current connectivity to each new receiver at once
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        try {
            if (server != null)
                server.stop();
            if (controller != null && !controller.get().isDestroyed())
                controller.pause().stop().destroy();
            if (MkSDK.checkSDKInited())
                NetworkUtil.destroy();
        } finally {
            SystemFunction.destroy();
            LockMask.destroy();
            MkSDK.destroy();
        }
    }

    protected MkSDK.Builder builder() {
        return new MkSDK.Builder(app).setApplication(app).appPlatform(1).debugMode(true).needIAP(false);
    }

    protected GameActivity start(MkSDK.Builder builder) {
        MkSDK.init(builder);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        return controller.get();
    }

    protected void startServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = LocalHttpsServer.start(18443);
            } catch (RuntimeException portBusy) { // another run on this machine holds the port
                if (System.currentTimeMillis() > end)
                    throw portBusy;
                Thread.sleep(200);
            }
        }
        server.serve("/", "{}");
    }

    protected void setNetwork(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 15000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }
}

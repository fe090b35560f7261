package com.selratra.android_magicdescendantssalon;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	
	private void setGooglePlayIAP() {
	}

	private void setAmazonIAP() {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

		initSDK();

		InternalInterfaceManager.getInstance(this).setNeedRateUsDlg(false);
        MkSDK.getInstance().preProcess(this);
        AdsManager.registerContextForBanner(this);
		setAndroidPlatformCode(MkSDK.getPlatformCode(this));
    }

	private void initSDK() {
		MkSDK.init(new MkSDK.Builder(getApplicationContext()).setApplication(getApplication())
				.alphaTest(false)
				.appPlatform(AppPlateform.COCOS2DX)
				.appStoreCode(MkSDK.getPlatformCode(this))
				.checkNetwork(true)
				.needShowNetwrokCheckingProgress(false)
				.debugMode(MkSDK.getDebugMode(this))
				.needDataSync(false)
				.needIAP(false)
		);
	}
    static int androidPlatform;
    public static void setAndroidPlatformCode(final int platform){
        androidPlatform = platform;
    }
    public static int getAndroidPlatformCode(){
        return androidPlatform;
    }
	@Override
    public boolean getDebugMode() {
		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			return bundle.getBoolean("DebugMode");
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		NetworkUtil.getInstance(this).handleWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean enableEvent() {
		return !getDebugMode();
	}
}

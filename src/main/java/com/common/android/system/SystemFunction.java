/*
 * Wraps common Android system actions behind one lazily created singleton: email, store, browser
 * and contact intents, toasts and alert dialogs, a rate-us flow, a loading mask, network and
 * screen queries, and hooks into native code. The instance keeps an application-level context.
 * Most UI-facing methods post a Runnable through BaseApplication.runOnUiThread and find the
 * foreground activity through CustomActivityManager. The platformCode passed to setup decides
 * which store URLs are built, and the rate state is persisted in a private SharedPreferences file.
 * The native side is started with initNativeEnv and torn down with destroy, which also clears the
 * singleton so the next getInstance(context) builds a fresh one.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.common.android.R;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.newsblast.ErrorCode;
import com.common.android.newsblast.NewsBean;
import com.common.android.newsblast.NewsBlast;
import com.common.android.newsblast.NewsBlastListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkFileProvider;
import com.common.android.utils.NetworkUtil;
import com.common.android.view.LockMask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.drakeet.support.toast.ToastCompat;

public class SystemFunction {
	/**
	 * Name of the private SharedPreferences file opened in the constructor; the persisted rate
	 * flag lives here under STR_ISRATE.
	 */
	private static final String SP_FLURRY = "sharedPre_flurry";
	private SharedPreferences sharedPre;
	/**
	 * Request code handed to startActivityForResult by sendEmailAndAssetPic and
	 * sendEmailAndFilePic, so an activity's onActivityResult can recognise the return from the
	 * mail chooser.
	 */
	public static final int REQ_CODE_SEND = 0xA1;
	public static final String STR_NEWSBLAST_SERVICE = "NewsBlastService";
	protected static final String STR_FLURRT_KEY = "Flurry_Key";
	public static final String ACTION_LIFR_CIRCLE_FILTER = "com.ssc.broadcast.life_cricle";
	protected static final String STR_INSTALLATIONTIME = "installationTime";
	protected static final String STR_LAUNCHSESSIONS = "launchSessions";

	public static final String STR_SESSIONS_PLAYED = "Sessions Played";

	public static final String STR_SNEDERID = "GCM_SenderId";

	protected static final String STR_ISFIRSTTIME = "isFirstTime";
	protected static final String STR_ISRATE = "isRate";
	protected static final String STR_DAY1 = "day1";
	protected static final String STR_DAY2 = "day2";
	protected static final String STR_DAY3 = "day3";
	protected static final String STR_DAY7 = "day7";
	protected static final String STR_DAY14 = "day14";
	protected static final String STR_DAY21 = "day21";
	protected static final String STR_DAY28 = "day28";

	// ////////for rate us////////
	private AlertDialog rateDialog;
	public static final String ACTION_INTENT_RATEUS = "com.android.porting.common.rateus";
	private static final int THREADINTERVAL = 5;
	/**
	 * Set to true in goRateUs only after the store intent starts, then written to preferences;
	 * isRate() reads the stored preference rather than this field.
	 */
	protected boolean isRate;
	private boolean isRunning;

	protected int platformCode;
	// ////////for rate us////////

	/**
	 * FLAG: indicate the native environment has been initialized or not
	 */
	protected boolean isNativeEnvInitialized;

	/**
	 * Created on the first getInstance(context) call and reset to null by destroy.
	 */
	protected static SystemFunction mInstance;

	protected Context mContext;

	/**
	 * An Activity is swapped for its application context so the long-lived singleton does not hold
	 * on to a screen that may be destroyed; other contexts are kept as given.
	 */
	protected SystemFunction(Context context) {
		if (context instanceof Activity) {
			mContext = context.getApplicationContext();
		} else {
			mContext = context;
		}

		isNativeEnvInitialized = false;

		sharedPre = context
				.getSharedPreferences(SP_FLURRY, Context.MODE_PRIVATE);
	}

	/**
	 * getInstance is called twice, but the first call has already stored mInstance, so both calls
	 * return the same object. If an instance already exists, the context argument is ignored and
	 * only platformCode is updated.
	 */
	public static SystemFunction setup(Context context, int platcode) {
		SystemFunction systemFunction = getInstance(context);
		systemFunction.platformCode = platcode;
		return getInstance(context);
	}

	/**
	 * Only the context from the first call is used; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static SystemFunction getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new SystemFunction(context);
		}

		return mInstance;
	}

	/**
	 * Does not create anything: before getInstance(context) it logs an error and returns null, so
	 * callers must have set up the instance first.
	 */
	public static SystemFunction getInstance() {
		if (null == mInstance) {
			Log.e("SystemFunction",
					"error: SystemFunction did not initialize, please call SystemFunction.getInstance(context)");
		}

		return mInstance;
	}

	/**
	 * The flag makes repeated calls run nativeInit only once. It is set after nativeInit returns,
	 * so if nativeInit throws, the flag stays false and the next call tries again.
	 */
	public void initNativeEnv() {
		if (isNativeEnvInitialized) {
			return;
		}

		nativeInit();
		isNativeEnvInitialized = true;
	}

	/**
	 * UnsatisfiedLinkError is swallowed so that the singleton is still cleared when the native
	 * library is absent. A later getInstance(context) then starts over with isNativeEnvInitialized
	 * false and platformCode 0 until setup is called again.
	 */
	public static void destroy() {
		if (null != mInstance) {
			try {
				mInstance.nativeDestroy();
			} catch (UnsatisfiedLinkError e) {
			}

			mInstance = null;
		}
	}

	public void sendMailByIntent(String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			// NEW_TASK is needed because mContext may be the application context and not an
			// activity; the flag is added again on the chooser, since the chooser intent is the
			// one actually started.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(Intent.createChooser(intent,
					mContext.getString(R.string.email_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Silently does nothing when there is no top activity. The dialog cannot be cancelled, so only
	 * its OK button, whose listener is empty, closes it.
	 */
	public void popAlertDialog(final String msg) {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = CustomActivityManager.getInstance()
						.getTopActivity();
				if (activity == null)
					return;

				AlertDialog dlg = new AlertDialog.Builder(activity)
						.setMessage(msg)
						.setPositiveButton(R.string.com_facebook_dialogloginactivity_ok_button, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(false).create();
				dlg.show();
			}
		});

	}

	/**
	 * Shows a short toast on the UI thread.
	 * 
	 * @param msg
	 */
	public void makeToast(final String msg) {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the stored application context, so the toast does not depend on any
				// activity being in front.
				ToastCompat.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED; otherwise it falls
	 * back to the app's internal files directory, so the result always names some directory.
	 */
	public String getSdCardPath() {
		String path;
		boolean exist = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (exist) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		else {
			path = mContext.getFilesDir().getAbsolutePath();
		}
		return path;
	}

	public void rating() {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = null;

				if (platformCode == 33) {
					uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
							+ mContext.getPackageName() + "&showAll=1");
				} else {
					uri = Uri.parse("market://details?id=" + mContext.getPackageName());
				}

				Intent it = new Intent(Intent.ACTION_VIEW, uri);

				try {
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(it);
				} catch (ActivityNotFoundException e) {
					// The toast is posted again even though this code already runs on the UI
					// thread, which queues it after the failed launch.
					BaseApplication.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastCompat.makeText(mContext,
									"unable to find market app",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Same flow as rating, but it opens the store page of the given package instead of this app's
	 * own.
	 */
	public void go2MarketDetail(final String packagename) {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = null;

				if (platformCode == 33) {
					uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
							+ packagename + "&showAll=1");
				} else {
					uri = Uri.parse("market://details?id=" + packagename);
				}

				Intent it = new Intent(Intent.ACTION_VIEW, uri);

				try {
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(it);
				} catch (ActivityNotFoundException e) {
					BaseApplication.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastCompat.makeText(mContext,
									"unable to find market app",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}

	public void sendEmailAndAssetPic(final String Subject, final String text,
			final String assetFile) {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
				// The body gets a newline and this app's store link (see getPackageLink) appended
				// after the caller's text.
				String letgotag = "\n" + getPackageLink();
				emailIntent
						.putExtra(android.content.Intent.EXTRA_TEXT,
								(text + letgotag));

				emailIntent.setType("image/*");

				if (!TextUtils.isEmpty(assetFile)) {
					// The asset is exposed through a content URI with the authority packageName +
					// ".AssetContentProvider" followed by the asset path, so the receiving mail
					// app reads it through that provider.
					Uri uri = Uri.parse("content://"
							+ mContext.getPackageName()
							+ ".AssetContentProvider/" + assetFile);

					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}

				try {
					Activity activity = CustomActivityManager.getInstance()
							.getTopActivity();
					// With no top activity the chooser is not shown and nothing is reported.
					if (activity != null) {
						activity.startActivityForResult(Intent.createChooser(
								emailIntent,
								mContext.getString(R.string.email_chooser)),
								REQ_CODE_SEND);
					}

				}

				catch (android.content.ActivityNotFoundException ex) {
					ToastCompat.makeText(mContext,
							"There are no clients installed.",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	public void sendEmailAndFilePic(final String Subject, final String text,
			final String file) {

		// The top activity is read on the calling thread before posting; if none exists, the
		// method returns at once without building the intent.
		final Activity activity = CustomActivityManager.getInstance()
				.getTopActivity();

		if (activity == null) {
			return;
		}

		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
				String letgotag = "\n" + getPackageLink();
				emailIntent
						.putExtra(android.content.Intent.EXTRA_TEXT,
								(text + letgotag));
				emailIntent.setType("image/*");
				if (!TextUtils.isEmpty(file)) {
					Uri uri = null;
					File file1 = new File(file);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = MkFileProvider.getUriForFile(
								activity,
								activity.getApplicationInfo().packageName
										+ ".MkFileProvider", file1);
						emailIntent
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(file1);
					}

					if (uri != null) {
						emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}

				}

				try {
					activity.startActivityForResult(Intent.createChooser(
							emailIntent,
							mContext.getString(R.string.email_chooser)),
							REQ_CODE_SEND);

				}

				catch (android.content.ActivityNotFoundException ex) {
					ToastCompat.makeText(mContext,
							"There are no clients installed.",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	public void openUrl(final String url) {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// A null or empty URL is ignored; an app that cannot handle the URL only leads to
				// a printed stack trace.
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void onFlurryEvent(String event) {
	}

	// //////for contactus
	public void contactUs() {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				String appname = mContext.getString(R.string.app_name);

				String contactot = mContext.getString(R.string.contact_msg);

				String strappname = "App Name:" + appname + "\n";

				String stros = "Android Version:" + SystemInfo.getOSVersion()
						+ "\n";

				String strver = "App Version:"
						+ SystemInfo.getAppVersion(mContext) + "\n";

				String strdev = "Device:" + SystemInfo.getModel() + "\n";

				// The body is contact_msg followed by four newline-terminated lines, in this
				// order: App Name, Device, Android Version and App Version.
				String mailbody = contactot + strappname + strdev + stros
						+ strver;

				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(
						Intent.EXTRA_SUBJECT,
						mContext.getString(R.string.contact_subject));
				it.putExtra(Intent.EXTRA_TEXT, mailbody);
				it.putExtra(Intent.EXTRA_EMAIL,
						new String[] { mContext
								.getString(R.string.contact_address) });
				it.setType("plain/text");

				try {
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(Intent.createChooser(it,
							mContext.getString(R.string.email_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ///////check network

	public boolean checkNetworkAvailable() {
		// Returns true only when there is an active network and it reports itself available;
		// getActiveNetworkInfo returns null when there is no default network, giving false.
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		return (info != null && info.isAvailable());

	}

	/**
	 * link to the app
	 */
	private String getPackageLink() {
		String playLink = null;
		if (platformCode == 33) {
			playLink = "http://www.amazon.com/gp/mas/dl/android?p="
					+ mContext.getPackageName();
		} else {
			playLink = "play.google.com/store/apps/details?id=" + mContext.getPackageName();
		}
		return playLink;
	}

	// //get screen size and density
	public boolean isTablet() {
		// The screen size bits are masked out of screenLayout, and both LARGE and XLARGE count as
		// a tablet, since XLARGE is the larger constant.
		return (mContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public float densityScale() {
		// Returns the logical density factor, for example 2.0 on a screen where one dp equals two
		// pixels.
		return mContext.getResources().getDisplayMetrics().density;
	}

	// //deal with rateus
	public void rateUs() {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread because showRateUsDialog builds and shows a dialog.
				showRateUsDialog();
			}
		});
	}
	
	public void dismissRateUs() {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeRateUsDialog();
			}
		});
	}

	/**
	 * The null check avoids posting when analytics was never set up; the instance is looked up
	 * again when the Runnable runs.
	 */
	public void endSession() {
		if(AnalyticsCenter.getInstace() != null) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AnalyticsCenter.getInstace().endSession();
				}
			});
		}
	}

	/**
	 * add image to dcim
	 *
	 * @param _file
	 */
	public void refreshDCIM(final String _file) {
		// Inserting into MediaStore adds the image to the gallery, and a scan broadcast follows. A
		// FileNotFoundException from the insert is printed but does not stop the broadcast.
		BaseApplication.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				File file = new File(_file);
				try {
					MediaStore.Images.Media.insertImage(mContext
							.getContentResolver(), file.getAbsolutePath(), file
							.getName(), null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider
							.getUriForFile(
									mContext,
									mContext.getApplicationInfo().packageName + ".MkFileProvider",
									file);
					scanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}// 24
				else {
					uri = Uri.parse("file://" + _file);
				}

				if (uri != null) {
					scanIntent.setData(uri);
					mContext.sendBroadcast(scanIntent);
				}
			}
		});

	}

	/**
	 * count the asset files under the given path
	 */
	public int listAssetFiles(String _path) {
		AssetManager am = mContext.getAssets();
		String[] list = null;
		int count = 0;
		try {
			// An IOException leaves count at 0, so a failure and an empty folder give the same
			// result.
			list = am.list(_path);
			count = list.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;

	}

	/**
	 * check current screen rotation
	 */
	public int getScreenRotation() {
		// Returns one of the Surface.ROTATION_* values; with no top activity it returns 0, which
		// matches ROTATION_0.
		Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity != null) {
			return activity.getWindowManager().getDefaultDisplay()
					.getRotation();
		}
		return 0;
	}

	public void closeRateUsDialog() {
		// The reference is cleared only when the dialog is showing; a dialog that was already
		// dismissed keeps its reference until the next check.
		if (rateDialog != null && rateDialog.isShowing()) {
			rateDialog.dismiss();
			rateDialog = null;
		}
	}

	private void goRateUs() {
		String packageName = mContext.getPackageName();
		String url = "https://play.google.com/store/apps/details?id="
				+ packageName;
		if (platformCode == 32) {
			url = "market://details?id=" + packageName;
		} else if (platformCode == 33) {
			url = "amzn://apps/android?p=" + packageName;
		}
		try {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The flags start the store in its own task, keep it out of this app's back stack, and
			// let it run as a separate document.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.setData(Uri.parse(url));
			mContext.startActivity(intent);

			// The grading event and the persisted rate flag are reached only after startActivity
			// returns, so a missing store app leaves isRate false. commit writes synchronously.
			AnalyticsCenter.getInstace().sendEvent("app", "grading", "OK", -1L);

			isRate = true;
			sharedPre.edit().putBoolean(STR_ISRATE, isRate).commit();

		} catch (ActivityNotFoundException e) {
			Log.e("SystemFunction", "There are no clients installed.");
			if (mContext != null && CustomActivityManager.getInstance().getTopActivity() != null) {
				BaseApplication.runOnUiThread(new Runnable() {
					public void run() {
						ToastCompat.makeText(mContext,
								"Unable to find the store app",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showRateUsDialog() {
		// While bNeedRateUsDlg is false, which is its default, no dialog appears and the store
		// opens directly.
		if (!bNeedRateUsDlg) {
			goRateUs();
			return;
		}

		// This guard keeps a second tap from stacking a second rate dialog on top of one that is
		// already showing.
		if (rateDialog != null && rateDialog.isShowing()) {
			return;
		}

		final Activity activity = CustomActivityManager.getInstance()
				.getTopActivity();
		if (activity == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = LayoutInflater.from(activity).inflate(
				R.layout.layout_dialog, null);
		builder.setView(view);
		// The dialog cannot be cancelled, so the user must pick Rate (which calls goRateUs) or
		// Later (which only sends a Cancel analytics event).
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.str_rate,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						goRateUs();
					}

				});
		builder.setNegativeButton(R.string.str_later,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnalyticsCenter.getInstace().sendEvent("app", "grading",
								"Cancel", -1L);
					}
				});
		rateDialog = builder.create();
		rateDialog.show();
	}

	public boolean isRate() {
		// Reads the persisted flag and defaults to false, so the answer survives restarts, unlike
		// the isRate field.
		return sharedPre.getBoolean(STR_ISRATE, false);
	}

	// ---------------newsblast---------------
	protected boolean isNewsShowing;

	/**
	 * The check happens on the calling thread before posting. A listener is registered on every
	 * call that gets past it, and only then are continueNews and doNewsBlast_always run, so each
	 * callback can update isNewsShowing.
	 */
	public void newsBlast() {
		if (isNewsShowing) {
			return;
		}
		BaseApplication.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (NewsBlast.getInstance() != null) {
					NewsBlast.getInstance().registerListener(
							new NewsBlastListener() {

								@Override
								public void onRedirectAndClose() {
									isNewsShowing = false;
								}

								@Override
								public void onMessage(final NewsBean bean) {
									isNewsShowing = true;
								}

								@Override
								public void onError(ErrorCode code) {
									isNewsShowing = false;
								}

								@Override
								public void onClose() {
									isNewsShowing = false;
								}
							});
					NewsBlast.getInstance().continueNews();
					NewsBlast.getInstance().doNewsBlast_always();
				}

			}
		});
	}
	
	// ---------------newsblast---------------

	// deal with rateus!!!

	private boolean bNeedRateUsDlg = false;
	
	public void setNeedRateUsDlg(boolean bNeedRateUsDlg) {
		this.bNeedRateUsDlg = bNeedRateUsDlg;		
	}

	/**
	 * A plain flag that only its setter changes and only its getter reads in this class; it has no
	 * link to checkNetworkAvailable.
	 */
	private boolean bNetworkIsReady = false;
	public boolean isNetworkIsReady() {
		return bNetworkIsReady;
	}
	
	public void setNetworkIsReady(boolean bNetworkIsReady) {
		this.bNetworkIsReady = bNetworkIsReady;
	}

	public void notifyNetworkIsReady() {
        try {
        	// UnsatisfiedLinkError is swallowed, so the call is harmless when the native library
        	// is not loaded.
        	nativeNotifyNetworkIsReady();
        } catch (UnsatisfiedLinkError e) {
        }
	}

	/**
	 * Not posted to the UI thread here, so it should be called from that thread; the settings
	 * dialog itself comes from NetworkUtil and is bound to the top activity.
	 */
	public void showNetworkAlertDialog() {
		if (mContext == null)
			return;

		final Activity activity = CustomActivityManager.getInstance()
				.getTopActivity();

		if (activity != null) {
			NetworkUtil.getInstance(activity).showSettingDlg();
		}
	}
	
	public void goNetworkSettingDirectly(){
		if (mContext == null)
			return;

		final Activity activity = CustomActivityManager.getInstance()
				.getTopActivity();

		if (activity != null) {
			NetworkUtil.getInstance(activity).goOpenOrCloseNetwork();
		}
	}
	
	public boolean isResumedFromInAppActivity() {
		if(mContext == null)
			return false;
		
		// Uses the main activity, not the top one, as the subject of the resume check.
		final Activity activity = CustomActivityManager.getInstance().getMainActivity();
		return CustomActivityManager.getInstance().resumeFromInAppActivity(activity);
	}
	
	public void showLoadingView() {
		if (mContext != null) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity activity = CustomActivityManager.getInstance().getTopActivity();
					if(activity != null){
						// The mask is attached only when a top activity exists; the style constant
						// and the value 153 are passed to LockMask unchanged.
						LockMask.getInstance().showMask(activity, LockMask.DEFAULT_UI_1, 153);
					}
				}
			});
		}
	}
	
	public void closeLoadingView() {
		if (mContext != null) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes whatever mask LockMask currently holds, without needing an activity.
					LockMask.getInstance().closeMask();
				}
			});
		}
	}

	// ///////////////////////

	/**
	 * init function in native environment
	 */
    private native void nativeInit();
    
	/**
	 * destroy function in native environment
	 */
    private native void nativeDestroy();
    
    /**
     * The native counterpart called by notifyNetworkIsReady.
     */
    private native void nativeNotifyNetworkIsReady();
}

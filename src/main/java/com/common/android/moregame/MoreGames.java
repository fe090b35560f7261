/*
 * Fetches a JSON list of promoted apps from a server whose base URL comes from app meta-data,
 * caches that JSON in shared preferences, downloads the button images and each app icon into the
 * app's files directory, and reports local paths to the host once every image is on disk. A single
 * instance is created through getInstance, and constructing it builds the request URL once; init
 * then runs the fetch, parse and download chain on background threads. Each download thread
 * reports to downloadCallback, which fills the shared result bean under the instance lock. When
 * all paths are set, it posts a notice to the UI thread for a Java listener and, under Unity, a
 * message to a named game object. Getters hand back those paths only if the files still exist, and
 * show opens the more-games activity and fires the appeared events.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.MkSDK;
import com.common.android.utils.UDID;
import com.common.android.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the static instance, platform value and string buffer are shared by
 * every caller.
 */
public class MoreGames {

    private static final String TAG = "MoreGames";

    //发布url
    public static final String STR_DOMIN = "ServerBaseUrl";

    /**
     * These are the strings getPicType returns, and isPicFormatRight compares a file name's ending
     * against them, so they double as the expected file extensions.
     */
    public static final String TYPE_BMP = "bmp";
    public static final String TYPE_GIF = "gif";
    public static final String TYPE_JPG = "jpg";
    public static final String TYPE_PNG = "png";
    public static final String TYPE_UNKNOWN = "unknown";

    /**
     * Set by the getInstance factories and cleared by destroy; the no-argument getInstance returns
     * null until one of the others has run.
     */
    protected static MoreGames instance;
    protected MoreGameListener listener = null;
    //对url字符串拼接的缓存.
    protected static StringBuilder Cache_StringBuilder = new StringBuilder();
    /**
     * Sent as the platform query value, so the default 0x20 appears as 32 in the URL. It is read
     * only when the constructor builds the URL, so changing it after construction does not alter
     * mUrl.
     */
    protected static int mPlatform = 0x20;
    /**
     * Holds the application context when an Activity is passed in, so the static instance does not
     * retain the Activity.
     */
    protected Context mContext;
    /**
     * Used only when AppPlateform reports Unity3D; messages go to the object named by gameObjName.
     */
    private UnityMessageListener unityMessageListener;
    //unity对象名
    private String gameObjName;
    protected int downloadFlag;
    private String testUrl = "http://203.0.113.5:6789/more/android_amazon_magicalpony_paid/?platform=33&top=" ;
    private String testIosUrl = "https://services.examplestudio.example/more/princessnewmommybaby/en-US/00000000-0000-0000-0000-000000000000/?model=iPhone_Simulator&sysVer=9.0&bundleVer=1.4&bundleID=com.examplestudio.princessnewmommybaby&title=&v=2&top=&landscape=1";
    /**
     * Parsed server response, written by the init worker thread and read by downloadCallback to
     * know how many app icons to expect.
     */
    protected MoreGameBean moreGameBean =  null;
    /**
     * Local paths gathered from finished downloads; it is updated inside downloadCallback's lock
     * and read by the path getters.
     */
    protected MoreGamesReultBean moreGamesReultBean =  new MoreGamesReultBean();

    /**
     * App files directory taken from MkSDK's application; every image is saved here under the last
     * path segment of its URL.
     */
    private File dirFile = null;


    /**
     * Builds the request URL once and appends the version and top parameters; nothing is fetched
     * until init runs.
     */
    protected MoreGames(Context context) {
        //处理context
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        dirFile = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
        mUrl = iconsInfoUrlBuilder();
        mUrl += "&v=2&top";


    }


    /**
     * Same as the one-argument constructor, but it stores the platform first so that value is part
     * of the built URL.
     */
    protected MoreGames(Context context, int platform) {
        //处理context
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        dirFile = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
        mPlatform = platform;
        mUrl = iconsInfoUrlBuilder();
        mUrl += "&v=2&top";
    }



    /**
     * Double-checked creation under the class lock. If an instance already exists the context is
     * ignored, and init is not called here, so the caller has to start init itself.
     */
    public static MoreGames getInstance(Context context) {
        if (instance == null) {
            synchronized (MoreGames.class) {
                if (instance == null) {
                    instance = new MoreGames(context);
                }
            }
        }
        return instance;
    }

    /**
     * Lookup for code that runs after creation; it logs an error and returns null rather than
     * creating an instance.
     */
    public static MoreGames getInstance(){
        if(instance == null){
            Log.e("MoreGames","MoreGames is not inited");
            return null;
        }
        return instance;
    }

    /**
     * Creates the instance without taking the class lock, and platform only takes effect on
     * creation. init runs on every call, so each call starts a new fetch and a new set of download
     * threads.
     */
    public static MoreGames getInstance(Context context, int platform) {
        if (instance == null) {
            instance = new MoreGames(context,platform);
        }
        instance.init(); // MkSDK.loadMoreGames gets the more games through here
        return instance;
    }

    public static int getPlatform() {
        return mPlatform;
    }

    /**
     * Changes only the static value seen by later URL builds; an existing instance keeps the mUrl
     * it was built with.
     */
    public static void setPlatform(int platform) {
        mPlatform = platform;
    }

    /**
     * Must run before any path getter can return something. Network work goes to a new thread
     * because Android rejects network calls on the main thread.
     */
    public void init() {
        final String MOREGAME_PICTURE_CONFIG = "MOREGAME_PICTURE_CONFIG";
        final String JSON = "json";
        // Assigned on the calling thread before the worker starts, and Thread.start makes the
        // assignment visible to the worker.
        sharedPreferences = mContext.getSharedPreferences(MOREGAME_PICTURE_CONFIG, Context.MODE_PRIVATE);
        //放在子线程下载数据避免出错
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Null when mUrl is empty or the server answers with a status other than 200; an
                // exception instead returns the text read so far, which may be empty.
                String newJson = requestMoreGameData();
                String oldJson = sharedPreferences.getString(JSON, "");
                // A non-empty reply that matches the cache parses the cache. A different non-empty
                // reply replaces the cache, stored with commit so it is on disk before parsing. An
                // empty or null reply falls back to the cache, which on a first run without
                // network is the empty default and parses to null.
                if (!TextUtils.isEmpty(newJson)) {
                    if (newJson.equals(oldJson) && !TextUtils.isEmpty(oldJson)) {
                        Log.d(TAG, "old json:" + oldJson);
                        moreGameBean = parseJson(oldJson);
                    } else {
                        Log.d(TAG, "new json:" + newJson);
                        sharedPreferences.edit().putString(JSON, newJson).commit();
                        moreGameBean = parseJson(newJson);
                    }
                } else {
                    Log.d(TAG, "old json:" + oldJson);
                    moreGameBean = parseJson(oldJson);
                }
                // A null bean, or one without an apps list, makes downLoadIcon return at once, so
                // no images are fetched.
                downLoadIcon(moreGameBean);
            }
        }).start();

    }

    //图标资源url连接
    private String mUrl = null;
    /**
     * Created in init; under the key json it holds the last non-empty server JSON, so an offline
     * start can still parse the previous list.
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * Synchronized on the instance, so overlapping init calls fetch one at a time. Lines are
     * joined without separators, which JSON parsing does not need.
     */
    private synchronized String requestMoreGameData() {
        StringBuilder response = new StringBuilder();
        if (TextUtils.isEmpty(mUrl)) {
            return null;
        }
        BufferedReader in = null;
        try {
            Log.d(TAG, "icon url:" + mUrl);
            URL url = new URL(mUrl);
            // The cast requires mUrl to open an HTTPS connection; a plain http URL throws here and
            // ends in the catch below.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                return null;
            }
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Required keys are read with getString and getJSONArray, which throw on a missing key, and
     * the catch then returns the bean as filled so far. For example, if secondary_btn_img is
     * absent, btn_img and default_app_icon are set but apps stays null, and downLoadIcon will skip
     * everything. Empty or null input returns null.
     */
    private MoreGameBean parseJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        MoreGameBean moreGameBean = new MoreGameBean();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            moreGameBean.btn_img = jsonObject.getString("btn_img");
            moreGameBean.default_app_icon = jsonObject.getString("default_app_icon");
            moreGameBean.secondary_btn_img = jsonObject.getString("secondary_btn_img");
            Log.i("parseJson------>", "btn_img: " + moreGameBean.btn_img);
            Log.i("parseJson------>", "default_app_icon: " + moreGameBean.default_app_icon);
            Log.i("parseJson------>", "secondary_btn_img: " + moreGameBean.secondary_btn_img);
            moreGameBean.apps = parseJsonAppBean(jsonObject.getJSONArray("apps"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return moreGameBean;
    }
    /**
     * Maps each image URL to the local path a download would use, keyed by position in the app
     * list, without touching the network or checking for files.
     */
    private MoreGamesReultBean parseToReult(MoreGameBean moreGameBean){
        MoreGamesReultBean moreGamesReultBean = new MoreGamesReultBean();
        moreGamesReultBean.defaultAppIconPath = parseUrlToFilePath(moreGameBean.default_app_icon);
        moreGamesReultBean.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
        moreGamesReultBean.smallButtonImagePath = parseUrlToFilePath(moreGameBean.secondary_btn_img);
        if(moreGameBean.apps != null){
            int size =  moreGameBean.apps.size();
            for(int i = 0;i < size;i++){
                moreGamesReultBean.IconsPath.put(i,parseUrlToFilePath(moreGameBean.apps.get(i).icon));
            }
        }
        return moreGamesReultBean;
    }

    /**
     * The substring keeps the leading slash, so a URL ending in /icons/a.png with files dir
     * /data/x/files gives /data/x/files/a.png. Creates the directory if it is missing. Returns
     * null for an empty URL or when there is no directory.
     */
    private String parseUrlToFilePath(String url){
        if(TextUtils.isEmpty(url) || dirFile == null)
            return null;
        if(!dirFile.exists())
            dirFile.mkdirs();
        int lastIndexOfLeftSlash = url.lastIndexOf('/');
        String fileName = url.substring(lastIndexOfLeftSlash);
        return dirFile.getAbsolutePath()+fileName;
    }

    /**
     * Parses in order and stops at the first entry with a missing or wrongly typed field while
     * keeping the entries before it, so a failure at index 2 returns entries 0 and 1. id must be
     * an integer.
     */
    private ArrayList<MoreGameBean.AppsBean> parseJsonAppBean(JSONArray jsonArray) {
        ArrayList<MoreGameBean.AppsBean> appsBeans = new ArrayList<>();
        int i = 0;
        try {
            while (i < jsonArray.length()) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MoreGameBean.AppsBean appsBean = new MoreGameBean.AppsBean();
                appsBean.name = jsonObject.getString("name");
                appsBean.url = jsonObject.getString("url");
                appsBean.url_scheme = jsonObject.getString("url_scheme");
                appsBean.bundle_id = jsonObject.getString("bundle_id");
                appsBean.click_callback = jsonObject.getString("click_callback");
                appsBean.icon = jsonObject.getString("icon");
                appsBean.id = jsonObject.getInt("id");
                appsBeans.add(appsBean);
                i++;
                Log.i("parseJson-app----->", "name: " + appsBean.name);
                Log.i("parseJson-app----->", "url: " + appsBean.url);
                Log.i("parseJson-app----->", "url_scheme: " + appsBean.url_scheme);
                Log.i("parseJson-app----->", "bundle_id: " + appsBean.bundle_id);
                Log.i("parseJson-app----->", "appClickCallback: " + appsBean.click_callback);
                Log.i("parseJson-app----->", "icon: " + appsBean.icon);
                Log.i("parseJson-app----->", "id: " + appsBean.id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appsBeans;
    }

    /**
     * One image download. tag and index tell downloadCallback which result field to fill; index is
     * the app position, or -1 for the three shared images.
     */
    class  DownloadThread  implements Runnable {
        /**
         * These tags are matched in downloadCallback to pick the result field.
         */
        public static final String TAG_BTN_IMG = "btn_img";
        public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
        public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
        public static final String TAG_APP = "app";
        private String url = "";
        private String tag = "";
        private int index = -1;

        public DownloadThread(String url, String tag, int index) {
            this.url = url;
            this.tag = tag;
            this.index = index;
        }


        @Override
        public void run() {
            // A cached file that passes the signature check is reported without any network
            // access; one that fails the check is deleted and fetched again.
            File file = new File(parseUrlToFilePath(url));
            if (file.exists()) {
                if(isPicFormatRight(file.getAbsolutePath())){
                    Log.i(TAG, "file : " + file.getName() + ", has been downloaded, return.");
                    downloadCallback(true,file.getAbsolutePath(), tag, index);
                    return;
                }else{
                    Log.e(TAG,"file is alreday existed,maybe not a picture or the suffix is wrong!!");
                    file.delete();
                }


            }

            try {
                if (url != null && url.length() > 0) {

                    URL url1 = new URL(url);
                    HttpsURLConnection httpURLConnection = (HttpsURLConnection) url1
                            .openConnection();
                    // The 5 second limit applies only to connecting.
                    httpURLConnection.setConnectTimeout(5000);//设置连接超时为5秒

                    httpURLConnection.setRequestMethod("GET");//设置请求类型为Get类型

                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream inputStream = httpURLConnection.getInputStream()) {
                            // The saved bytes come from re-encoding the decoded bitmap, not from
                            // the server's bytes, and the output format follows the file name's
                            // ending.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            if (bitmap != null) {
                                // Opening the stream creates the file even when neither branch
                                // below writes, for example for a name ending in gif. That leaves
                                // an empty file, which the check after this block rejects and
                                // deletes.
                                try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                                if (file.getName().endsWith("png")){
                                    Log.d(TAG,file.getName()+">>pic will be saved as png ");
                                        // Quality 80 has no effect for PNG, which is lossless; it
                                        // only matters for the JPEG branch.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bufferedOutputStream);
                                }else if (file.getName().endsWith("jpg")){
                                    Log.d(TAG,file.getName()+">>pic will be saved as jpg ");
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
                                }

                                bufferedOutputStream.flush();
                                }
                            }
                            //只有png/jpg图片写入成功才算下载完成
                            if (isPicFormatRight(file.getAbsolutePath())) {
                                downloadCallback(true, file.getAbsolutePath(), tag, index);
                            } else {
                                // Reached for an unsupported ending, for bytes that don't match
                                // the ending, or for a null bitmap. In the last case no file was
                                // written, so opening it inside isPicFormatRight fails.
                                file.delete();
                                downloadCallback(false, null, tag, index);
                            }

                        } catch (Exception e) {
                            file.delete();
                            downloadCallback(false, null,tag, index);
                            Log.w(TAG, "run: DownloadThread save file IOException : " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // A non-200 status reports failure without writing anything.
                        downloadCallback(false, null,tag, index);
                        Log.w(TAG, "run: DownloadThread exception errorCode : " + httpURLConnection.getResponseCode());
                    }
                    httpURLConnection.disconnect();
                } else {
                    downloadCallback(false, null,tag, index);
                    Log.w(TAG, "run: DownloadThread error url is null");
                }
            } catch (Exception e) {
                // Any error here, including a malformed URL or a failed HTTPS cast, still reports
                // failure, so the callback sees an outcome for this tag.
                downloadCallback(false, null,tag, index);
                Log.w(TAG, "run: DownloadThread Exception : " + e.getMessage());
                e.printStackTrace();
            }


        }
    }


    /**
     * Starts one thread per image, all at once. An app whose entry is null or whose icon is empty
     * gets no thread, so its index never enters IconsPath and the completion check in
     * downloadCallback cannot pass for that list.
     */
    private void downLoadIcon(MoreGameBean moreGameBean) {
        if (moreGameBean == null || moreGameBean.apps == null) {
            return ;
        }
        if (!TextUtils.isEmpty(moreGameBean.btn_img)) {
            new Thread(new DownloadThread(moreGameBean.btn_img, DownloadThread.TAG_BTN_IMG, -1)).start();
        }
        if (!TextUtils.isEmpty(moreGameBean.default_app_icon)) {
            new Thread(new DownloadThread(moreGameBean.default_app_icon, DownloadThread.TAG_DEFAULT_APP_ICON, -1)).start();
        }
        if (!TextUtils.isEmpty(moreGameBean.secondary_btn_img)) {
            new Thread(new DownloadThread(moreGameBean.secondary_btn_img, DownloadThread.TAG_SECONDARY_BTN_IMG, -1)).start();
        }
        for(int i = 0; i < moreGameBean.apps.size(); ++i){
            MoreGameBean.AppsBean appsBean = moreGameBean.apps.get(i);
            if(appsBean != null && !TextUtils.isEmpty(appsBean.icon)){
                new Thread(new DownloadThread(appsBean.icon, DownloadThread.TAG_APP, i)).start();
            }
        }

    }

    /**
     * Called from every download thread, and the lock on the instance serialises updates to
     * moreGamesReultBean. A success stores its path only when the tag fits the sign of index: the
     * three shared images need an index below zero, app icons zero or more. Failures store nothing
     * but still run the completion check, and a later callback that finds everything present, for
     * example after a repeated init, notifies again.
     */
    private void downloadCallback(boolean isSuccess,String localPath,String tag,int index){
        synchronized (MoreGames.this){
            synchronized (MoreGames.this){
                Log.d(TAG,"isSuccess: "+isSuccess +" tag: "+ tag + " localPath: "+localPath+" index:"+index);
                if(isSuccess && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(localPath)){
                    if(tag.equals(DownloadThread.TAG_BTN_IMG) && index < 0)
                        moreGamesReultBean.buttonImagePath = localPath;
                    if(tag.equals(DownloadThread.TAG_DEFAULT_APP_ICON) && index < 0)
                        moreGamesReultBean.defaultAppIconPath = localPath;
                    if(tag.equals(DownloadThread.TAG_SECONDARY_BTN_IMG) && index < 0)
                        moreGamesReultBean.smallButtonImagePath = localPath;
                    if(tag.equals(DownloadThread.TAG_APP) && index >= 0) {
                        if(moreGamesReultBean.IconsPath == null)
                            moreGamesReultBean.IconsPath = new HashMap<>();
                        // Keyed by app position, so a repeated success for the same app overwrites
                        // its entry, and the map's size still counts distinct apps.
                        moreGamesReultBean.IconsPath.put(index,localPath);
                    }

                }
                //结构正确且下载完成才会通知UI更新图标
                if(!TextUtils.isEmpty(moreGamesReultBean.buttonImagePath)
                        && !TextUtils.isEmpty(moreGamesReultBean.defaultAppIconPath)
                        &&!TextUtils.isEmpty(moreGamesReultBean.smallButtonImagePath)
                        && moreGamesReultBean.IconsPath != null
                        && moreGamesReultBean.IconsPath.size() == moreGameBean.apps.size()){
                    // Having as many entries as apps is not enough; every stored path must also be
                    // non-empty, and the first empty one stops the loop without notifying.
                    Iterator<Map.Entry<Integer, String>> iterator = moreGamesReultBean.IconsPath.entrySet().iterator();
                    boolean isNeedNoticeUi = false;
                    while (iterator.hasNext()){
                        if(!TextUtils.isEmpty(iterator.next().getValue())){
                            isNeedNoticeUi = true;
                        }else{
                            isNeedNoticeUi = false;
                            break;
                        }
                    }
                    if(isNeedNoticeUi)
                        noticeUi();
                }
            }
        }
    }


    public  void refreshIcons(){
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because mContext may be the application context, which
     * cannot start an activity without it. The extras or=0 and an=position go to
     * MoreGamesActivityForJNI. The appeared events fire right after the start request, before the
     * screen is necessarily visible.
     */
    public  void show(int position,HashMap<String, String> hashMap) {
        Intent intent = new Intent(mContext, MoreGamesActivityForJNI.class);
        intent.putExtra("or", 0);
        intent.putExtra("an", position);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        moreGamesShowed();
    }

    /**
     * Delegates with no extra map.
     */
    public  void show(int position){
        show(position,null);
    }


    public void setListener(MoreGameListener listener) {
        this.listener = listener;
    }

     /**
      * Uses the static shared builder twice. First it takes the text after the package name's last
      * dot (com.example.app gives app). Then, after clearing, it assembles base/more/app/language,
      * an optional udid segment, and the query
      * ?model=...&sysVer=...&bundleVer=...&bundleID=...&platform=N. Spaces in the device model
      * become underscores, so Pixel 7 gives Pixel_7. Returns null if the package info lookup
      * fails.
      */
     private String iconsInfoUrlBuilder(){
         PackageManager  globalPkgManger = mContext.getApplicationContext().getPackageManager();
         PackageInfo packageinfo = null;
         try {
             packageinfo = globalPkgManger.getPackageInfo(mContext.getPackageName(), 0);
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
         }
         if(packageinfo == null)
             return null;
         cleanStringCache();
         Cache_StringBuilder.append(packageinfo.packageName);
         int indexOfPoint = Cache_StringBuilder.lastIndexOf(".");
         String appIdentifier = Cache_StringBuilder.substring(indexOfPoint+1);
         String model = Build.MODEL.replace(" ", "_");
         cleanStringCache();
         //url拼接利用StringBuilder,方便多次复用.避免再次初始化对象
         String udid = UDID.getUDID(mContext);
         // With a UDID the identifier becomes its own path segment between language and the query;
         // without one, that segment is left out.
         if (udid != null) {
             Cache_StringBuilder.append(Utils.getMetaData(mContext, STR_DOMIN)).append("/more/").append(appIdentifier)
                     .append("/").append(mContext.getResources().getConfiguration().locale.getLanguage())
                     .append("/").append(udid)
                     .append("/?model=").append(model).append("&sysVer=")
                     .append(Build.VERSION.RELEASE).append("&bundleVer=").append(packageinfo.versionName).append("&bundleID=").append(packageinfo.packageName)
                     .append("&platform=").append(mPlatform);
         } else {
             Cache_StringBuilder.append(Utils.getMetaData(mContext, STR_DOMIN)).append("/more/").append(appIdentifier)
                     .append("/").append(mContext.getResources().getConfiguration().locale.getLanguage())
                     .append("/?model=").append(model).append("&sysVer=")
                     .append(Build.VERSION.RELEASE).append("&bundleVer=").append(packageinfo.versionName).append("&bundleID=").append(packageinfo.packageName)
                     .append("&platform=").append(mPlatform);

         }
         return  Cache_StringBuilder.toString();

     }


    /**
     * 通知用户替换广告资源
     */

    private void noticeUi(){
        // Posted to the UI thread because downloadCallback runs on a download thread. The Java
        // listener is told first, then the Unity object when running under Unity3D.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "MoreGameIconDowloaded 下载完成");
                if(listener!=null)
                    listener.onMoreGameIconDowloaded();
                if(AppPlateform.isUnity3D() && unityMessageListener != null){
                    unityMessageListener.sendMessage(getGameObjName(),"OnMoreGameDownloadImagesFinished","icons download finished");
                }

            }
        });
    }

    /**
     * Reads keys 0 up to size minus one in order, so the list follows the server's app order. It
     * is all or nothing: one empty path or missing file turns the result into an empty list, so
     * three icons with the second deleted from disk give an empty list.
     */
    public ArrayList<String> getIconsPath(){
        Log.d("MoreGames","getIconsPath is call ");
        ArrayList<String> result =  new ArrayList<>();
        if(moreGamesReultBean.IconsPath != null && moreGamesReultBean.IconsPath.size() > 0){
            result = new ArrayList<>();
            for(int i = 0; i < moreGamesReultBean.IconsPath.size();i++){
                result.add(moreGamesReultBean.IconsPath.get(i));
            }
        }
        //验证路径是不是合法
        if(null != result){
            Iterator<String> iterator = result.iterator();
            while (iterator.hasNext()){
                String iconPath = iterator.next();
                if(TextUtils.isEmpty(iconPath) || !new File(iconPath).exists()){
                    Log.e("MoreGames","IconsPath has illegal path so return an empty list");
                    result = new ArrayList<>();
                    break;
                }
            }
            Log.i("MoreGames","IconsPath is ok,  value is "+result);
            return result;
        }

        return result;
    }
    /**
     * Returns the stored path only if that file still exists; otherwise it returns an empty
     * string, never null.
     */
    public  String getButtonImagePath(){
        String result = moreGamesReultBean.buttonImagePath;
        Log.d("MoreGames","getButtonImagePath is called , value: "+result);
        if(!TextUtils.isEmpty(result) && new File(result).exists()){
            Log.i("MoreGames","ButtonImagePath is ok,  value is "+result);
            return result;
        }
        Log.e("MoreGames","ButtonImagePath is illegal,");
        return "";
    }
    /**
     * Same existence rule as getButtonImagePath.
     */
    public  String getDefaultAppIconPath(){
        String result = moreGamesReultBean.defaultAppIconPath;
        Log.d("MoreGames","getDefaultAppIconPath is called , value: "+result);
        if(!TextUtils.isEmpty(result) && new File(result).exists()){
            Log.i("MoreGames","DefaultAppIconPath is ok,  value is "+result);
            return result;
        }
        Log.e("MoreGames","DefaultAppIconPath is illegal,");
        return "";

    }
    /**
     * Uses the icon stored under key 0, the first app. If that path is empty or its file is
     * missing, the result is an empty string even when other icons exist.
     */
    public  String getFirstAppIconPath(){

        String result = null;
        if(moreGamesReultBean.IconsPath != null && moreGamesReultBean.IconsPath.size() > 0){
            result = moreGamesReultBean.IconsPath.get(0);
        }
        Log.d("MoreGames","getFirstAppIconPath is called , value: "+result);
        if(!TextUtils.isEmpty(result) && new File(result).exists()){
            Log.i("MoreGames","FirstAppIconPath is ok,  value is "+result);
            return result;
        }
        Log.e("MoreGames","FirstAppIconPath is illegal,");
        return "";
    }
    /**
     * Same existence rule, applied to the secondary button image.
     */
    public  String getSmallButtonImagePath(){
        String result = moreGamesReultBean.smallButtonImagePath;
        Log.d("MoreGames","getSmallButtonImagePath is called , value: "+result);
        if(!TextUtils.isEmpty(result) && new File(result).exists()){
            Log.i("MoreGames","SmallButtonImagePath is ok,  value is "+result);
            return result;
        }
        Log.e("MoreGames","SmallButtonImagePath is illegal,");
        return "";

    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    /**
     * Name of the Unity object that receives the OnMoreGame messages; it has to be set along with
     * the Unity listener for those callbacks to arrive.
     */
    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }
    /**
     * Joins getIconsPath with commas for Unity, so [/f/a.png, /f/b.png] gives /f/a.png,/f/b.png.
     * An empty icon list gives an empty string.
     */
    public  String getIconsPathForUntiy3D(){
        ArrayList<String> iconPaths = getIconsPath();
        String pathArrayStr = "";
        if(iconPaths != null && !iconPaths.isEmpty()){
            Iterator<String> iterator = iconPaths.iterator();
            while (iterator.hasNext())
                pathArrayStr +=iterator.next()+",";
            if (pathArrayStr.endsWith(","))
                pathArrayStr = pathArrayStr.substring(0,pathArrayStr.lastIndexOf(","));
        }
        return pathArrayStr;
    }

    /**
     * Draws an opaque rounded rectangle of radius pixels on a transparent ARGB_8888 canvas the
     * size of the input. It then draws the input with SRC_IN, so only pixels inside the shape
     * survive and the corners stay transparent. The input is not modified, and on any exception it
     * is returned as is.
     */
    public Bitmap getRoundRectBitmap(Bitmap bitmap, int pixels)
    {
        try
        {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff000000);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps source pixels only where the destination already has alpha, that is
            // inside the shape drawn above, which is why the shape must be drawn first.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);

            return output;
        }catch (Exception e){
            e.printStackTrace();
            return bitmap;
        }
    }
    /**
     * Forwards the display and dismiss broadcasts to Unity and the listener, matching
     * moreGamesShowed and moreGamesClosed; registerMoreGamesActionReceiver is what creates it.
     */
    @Deprecated
    private class MoreGameActionBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION_MOREAPPS_DISPLAY = "com.chartboost.MORE_APPS.DISPLAY";
        public static final String ACTION_MOREAPPS_DISMISS = "com.chartboost.MORE_APPS.DISMISS";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MOREAPPS_DISMISS.equals(intent.getAction())) {
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidDisappear", "more game disappeared");

                }
                if (listener != null) {
                    listener.onMoreGameDidDisappeared();
                }
            } else if (ACTION_MOREAPPS_DISPLAY.equals(intent.getAction())) {
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidAppear", "more game appeared");
                }
                if (listener != null) {
                    listener.onMoreGameDidAppeared();

                }
                Log.d(TAG, "show more game web page and send event by analytics");
                AnalyticsCenter.getInstace().sendEvent("cross_promotion", "moregame", null, -1L);
            }

        }
    }
    /**
     * Masks each byte to 0..255 and writes it as lowercase hex, padding values below 16 with a
     * leading 0, so the bytes 0x0A, 0xFF give 0aff. Returns null for null or empty input.
     */
    public  static  String bytesToHexString(byte[] src){
        String hexString = "";
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                hexString+=0;
            }
            hexString+=hv;
        }
        return hexString;
    }
    /**
     * Reads up to the first four bytes, converts them to upper-case hex and tests for the known
     * signatures in the order shown, returning one of the TYPE_ strings. The stream is closed in
     * finally, and a read failure returns unknown.
     */
    public static String getPicType(FileInputStream is) {

        try {
            // 只读前4字节
            byte[] b = new byte[4];
            is.read(b, 0, b.length);
            String type = bytesToHexString(b).toUpperCase();
            // contains is used rather than startsWith, so a signature also matches when it begins
            // later within the four bytes.
            if (type.contains("FFD8FF")) {
                return "jpg";
            } else if (type.contains("89504E47")) {
                return "png";
            } else if (type.contains("47494638")) {
                return "gif";
            } else if (type.contains("424D")) {
                return "bmp";
            }

        } catch (IOException e) {
            e.printStackTrace();
            return "unknown";
        }finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "unknown";
    }

    /**
     * True only when the content signature is recognised and the path ends with the detected type,
     * so a JPEG saved as a.jpeg fails because its name does not end in jpg. A missing file returns
     * false.
     */
    public static boolean isPicFormatRight(String filePath){
        try {
            File file = new File(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            String picType = getPicType(inputStream);
            if(picType == null || picType.equals("unknown"))
                return false;
            return filePath.endsWith(picType);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call registers a new receiver on mContext, listening for both actions.
     */
    @Deprecated
    private void registerMoreGamesActionReceiver() {
        MoreGameActionBroadcastReceiver moreGameActionReceiver = new MoreGameActionBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISMISS);
        intentFilter.addAction(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISPLAY);
        if (mContext != null) {
            mContext.registerReceiver(moreGameActionReceiver, intentFilter);
        }
    }

    /**
     * Empties the shared buffer while keeping its capacity; iconsInfoUrlBuilder calls it before
     * each use.
     */
    protected static void cleanStringCache(){
        Cache_StringBuilder.delete(0,Cache_StringBuilder.length());
    }

    /**
     * Notifies Unity, only under Unity3D with a listener set, then the Java listener, then sends a
     * cross_promotion analytics event; show calls this.
     */
    public void moreGamesShowed() {
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidAppear", "more game appeared");
        }
        if (listener != null) {
            listener.onMoreGameDidAppeared();

        }
        Log.d(TAG, "show more game web page and send event by analytics");
        AnalyticsCenter.getInstace().sendEvent("cross_promotion", "moregame", null, -1L);
    }

    /**
     * Counterpart to moreGamesShowed for the disappeared callbacks; it sends no analytics event.
     */
    public void moreGamesClosed() {
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidDisappear", "more game disappeared");

        }
        if (listener != null) {
            listener.onMoreGameDidDisappeared();
        }

    }
    /**
     * Drops only the static reference. Running download threads keep the old object and can still
     * reach its listener, and the next getInstance with a context builds a fresh instance.
     */
    public  void destroy() {
        instance = null;
    }


}

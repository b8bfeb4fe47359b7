/*
 * Hosts the Cocos game on Android and connects it to native services: lifecycle events go to
 * SDKWrapper, and the game calls static methods that route through the activity held in instance
 * and s_instanceApp. onCreate starts analytics, attribution, login, purchase, notification and
 * asset-pack services, works out a trace id, and reports the launch. Device identifiers are kept
 * as a JSON string in an app-private file and, when external-storage write permission is granted,
 * in a media store image entry. An update APK is downloaded into app-specific storage, copied into
 * the public Downloads collection and then installed. Results go back to the game by evaluating
 * script on the game thread.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.service.SDKWrapper;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.igs.slots.casino.games.free.android.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every static entry point dereferences instance or s_instanceApp, which onCreate assigns
 * to this activity, so the game may only call them after onCreate has run. Asynchronous results
 * come back to the game by evaluating script on the game thread, through sendEventToJsGame or the
 * token callbacks.
 */
public class AppActivity extends CocosActivity {
    /**
     * Holds the same object as s_instanceApp, typed as Activity for the APIs that take a plain
     * Activity, such as purchase and notification setup.
     */
    public static Activity s_instance;
    public static AppActivity s_instanceApp = null;

    /**
     * The one permission checked in copyFileToDownload before it writes to the shared Downloads
     * folder on devices below Q; it is requested with requestCopyFileCode.
     */
    static final String[] PERMISSIONS = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_PERMISSION_CODE = 0;
    private static final String TAG = "AppActivity";
    /**
     * Connect timeout in milliseconds for the event log request in sendEventLog.
     */
    private static final int EVENT_LOG_TIMEOUT = 5000;
    private String m_deviceId;
    /**
     * Starts as the UUIDManager id from onCreate and is replaced by the TraceID field whenever a
     * stored UUID JSON is read. It is sent as DeviceID in event logs and written as the TraceID
     * fallback when ids are saved.
     */
    private String m_traceId;
    private String m_appStorageId;
    private String m_deviceStorageId;
    private FirebaseAnalytics mFirebaseAnalytics;
    List<String> mPermissionList = new ArrayList<>();
    /**
     * These are the bucket and display names of the media store entry that holds the UUID JSON.
     * FindFileIsExists accepts the display name with or without a ".jpg" suffix.
     */
    private String UUID_TITLE_NAME = "DONUT_UUID";
    private String UUID_DISPLAY_NAME = "Donut_UUID";

    private FBSDK fbsdk = null;
    /**
     * Assigned first in onCreate because setRequestedOrientationPortrait, called a few lines
     * later, reads it.
     */
    static AppActivity instance;

    /**
     * Set by onReviewInfoReady and passed to launchReviewFlow in ShowInAppReview, so it is only
     * meaningful after a successful request.
     */
    private ReviewInfo mReviewInfo = null;

    /**
     * Passed to LINESDK.init together with the activity; onActivityResult forwards every result to
     * LINESDK.
     */
    private final int lineLoginCode = 105;

    private LINESDK linesdk = null;

    private LocalNotificationService localNotificationService = null;

    /**
     * Event id reported once per onCreate through sendEventLog.
     */
    private final int LAUNCH_APP_CODE = 10000;

    /**
     * Sent as AccountID in every event log URL; it stays "undefined" until the game calls setAid.
     */
    private String _aid = "undefined";

    private int _svnVersion = 0;


    /**
     * Code 101 marks the storage permission request from copyFileToDownload. Codes 102 and 103 go
     * to InstallAPKUtils and come back through onActivityResult, where a cancelled 102 is reported
     * to the game and a successful 103 retries the install.
     */
    private final int requestCopyFileCode = 101;
    private final int requestInstallCode = 102; //安装apk请求
    private final int requestInstallPermissionCode = 103; //设置允许安装apk请求

    /**
     * Created on the first installDownloadedAPK call and reused after that; onActivityResult only
     * retries an install when it exists.
     */
    private InstallAPKUtils installer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instance must be set before setRequestedOrientationPortrait below, and s_instance before
        // PurchaseAdapter and UUIDManager are initialised, because those calls read them.
        instance = this;
        SDKWrapper.shared().init(this);

        fbsdk = new FBSDK();
        fbsdk.init(this);


        s_instanceApp = this;
        s_instance = this;

        setRequestedOrientationPortrait();


        PurchaseAdapter.GetInstance().Init(s_instance);

        UUIDManager.GetInstance().Init(s_instance);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must be set before SEND_FIREBASE_LOG_EVENT runs at the end of onCreate, which calls
        // logEvent on it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(s_instanceApp);

        AppsFlyerLib.getInstance().init(s_instance.getString(R.string.appsflyer_dev_key), null, s_instanceApp);
        AppsFlyerLib.getInstance().start(s_instanceApp);
        AppsFlyerLib.getInstance().setDebugLog(true);

        linesdk = new LINESDK();
        linesdk.init(s_instanceApp, s_instance, lineLoginCode);
        localNotificationService = new LocalNotificationService();
        localNotificationService.init(s_instanceApp, s_instance);

        // UUIDManager needs the platform ANDROID_ID before getUUIDFromAndroidId can derive the
        // trace id on the next line.
        UUIDManager.GetInstance().setAndroidId(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));
        m_traceId = UUIDManager.GetInstance().getUUIDFromAndroidId();

        Log.i(TAG, "Android Id:" + Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));
        Log.i(TAG, "Android Id convert UUID " + m_traceId);

        // With an empty value string the parsed map is null, so the app_open event is logged with
        // an empty bundle.
        SEND_FIREBASE_LOG_EVENT("app_open", "");

        SEND_APPSFLYER_LOG_EVENT("af_login", "");

        // Runs after m_traceId is set, because the background request reads it through
        // getEventLogUserInfo.
        sendEventLog(LAUNCH_APP_CODE, 0, 0);

        PlayAssetDeliveryMgr.GetInstance().InitAssetManager(getApplicationContext());
        PlayAssetDeliveryMgr.GetInstance().SetEnable(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // SDKWrapper is only torn down when this activity is the root of its task; other instances
        // return here and leave it running.
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each result goes in turn to SDKWrapper, the Facebook wrapper, the APK install handling and
     * LINESDK, so all of them see every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);

        fbsdk.onActivityResult(requestCode, resultCode, data);

        try {
            Log.i("onActivityResult", "requestCode" + requestCode);
            Log.i("onActivityResult", "resultCode" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == requestInstallPermissionCode) { //设置允许安装
                    // installPath was stored by installDownloadedAPK before the user was sent to
                    // grant install permission. Clearing it after the retry stops a later result
                    // with the same code from installing again.
                    if (installer != null && !installPath.equals("")) {
                        installer.installAPK(installPath);
                        installPath = "";
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (requestCode == requestInstallCode) { //安装取消
                    // Tells the game the install was cancelled by sending status RESULT_CANCELED
                    // (0) with id, current and total set to 0 and askPermission false.
                    s_instanceApp.onUpdateDownloadAPKStatus(resultCode, 0, 0, 0, false);
                }
            }

            linesdk.onActivityResult(requestCode, resultCode, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a refreshed messaging token to the game. The token is placed inside a backtick
     * template literal and evaluated on the game thread, not the UI thread.
     */
    public void onNewToken(String token) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.SendFirebaseMessagingToken(`" + token + "`)");
            }
        });
    }

    private void ANDROID_SHARE_CONTENT(String text) {
        Intent myShareIntent = new Intent();
        myShareIntent.setAction(Intent.ACTION_SEND);
        myShareIntent.putExtra(Intent.EXTRA_TEXT, text);
        myShareIntent.setType("text/plain");
        // A null chooser title leaves the system default heading.
        startActivity(Intent.createChooser(myShareIntent, null));
    }

    private void FACEBOOK_SHARE_LINK() {
        instance.fbsdk.facebookShareLink(this);
    }

    private void FACEBOOK_SHARE_PHOTO() {
        instance.fbsdk.getImage(this, null);
    }

    /**
     * Always returns true. The login outcome arrives later, when onActivityResult forwards the
     * result to LINESDK.
     */
    private boolean LINE_LOGIN(int code) {
        Log.d(TAG, "[JAVA] LINE_LOGIN");

        instance.linesdk.login(code);

        return true;
    }


    static void facebookLogOut() {
        instance.fbsdk.logOut();
    }

    /**
     * Reads a JSON array of permission names, so '["email","public_profile"]' produces a two-item
     * list for the login. Malformed JSON returns false and no login is started.
     */
    static boolean facebookLogin(String permissions_json) throws IOException {
        Log.d(TAG, "[JAVA] facebookLogin" + permissions_json);

        ArrayList<String> permission = new ArrayList<String>();
        try {
            JSONArray jPermissions = new JSONArray(permissions_json);
            for (int i = 0; i < jPermissions.length(); i++) {
                String p = jPermissions.getString(i);
                Log.d(TAG, String.format("Facebook login ask permission, %s", p));
                permission.add(p);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }

        instance.fbsdk.login(permission);

        return true;
    }

    /**
     * These static wrappers only forward to the instance methods on s_instanceApp, so the game can
     * call them without an object.
     */
    static void androidShareContent(String text) {
        s_instanceApp.ANDROID_SHARE_CONTENT(text);
    }

    static boolean lineLogin(int code) {
        return s_instanceApp.LINE_LOGIN(code);
    }

    static void facebookShareLink() {
        s_instanceApp.FACEBOOK_SHARE_LINK();
    }

    static void facebookSharePhoto() {
        s_instanceApp.FACEBOOK_SHARE_PHOTO();
    }
    public static String getFbToken() {
        return instance.fbsdk.getFbToken();
    }
    /**
     * Returns the same UUIDManager value that onCreate first stored in m_traceId;
     * getDeviceStorageIdFromJava returns the same value.
     */
    public static String getAppStorageIdFromJava() {
        return UUIDManager.GetInstance().getUUIDFromAndroidId();
    }

    /**
     * Returns the stored identifier JSON text, not a single id, or "" when no copy exists. With
     * write permission the media store copy is read first and the app-private file is the
     * fallback. Either read also overwrites m_traceId with the stored TraceID.
     */
    public String GET_UUID_FROM_JAVA() {
        String result = "";

        if(isFolderPermission())
        {
            try {
                result = readMediastoreUUIDFile();

                if(result.isEmpty()){
                    // no readable media store file, fall back to the app storage copy
                    result = getUUIDFromAppStorage();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            try {
                result = getUUIDFromAppStorage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "GET_UUID_FROM_JAVA:" + result);

        return result;
    }

    /**
     * Returns a constant string; no device query is made.
     */
    public static String GetIMEIromDevice() {
        return "000000000000000";
    }

    /**
     * Passing null as the trace id makes both writers store the current m_traceId as TraceID. The
     * app-private file is written in both branches, so it always holds the newest ids; the media
     * store copy is only written when write permission is held.
     */
    public void SAVE_UUID_TO_JAVA(String appStorageId, String deviceStorageId, String deviceId) {
        Log.i(TAG, "SAVE_UUID_TO_JAVA:" + appStorageId + ", " + deviceStorageId + ", " + deviceId);

        if(isFolderPermission()){
            writeMediastoreUUIDFile(appStorageId, deviceStorageId, deviceId, null);

            saveUUIDAppStorage(appStorageId, deviceStorageId, deviceId, null);
        }else{
            saveUUIDAppStorage(appStorageId, deviceStorageId, deviceId, null);
        }
    }

    public static void saveUUIDToJava(String appStorageId, String deviceStorageId, String deviceId) {
        s_instanceApp.SAVE_UUID_TO_JAVA(appStorageId, deviceStorageId, deviceId);
    }

    public static void setEditBoxCustomYEnabled(boolean enabled) {}
    public static void setEditBoxCustomY(int offset) {}
	public static void reorderEditBox() {};

    /**
     * These orientation setters read instance, so they fail if called before onCreate assigns it.
     * Each one only requests a change when the current requested orientation differs.
     */
    public static void setRequestedOrientationFullSensor() {
        if (instance.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void setRequestedOrientationSensorLandscape() {
        if (instance.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void setRequestedOrientationPortrait() {
        if (instance.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void setWebviewBackButtonImageByLanguage(String wvBackButtonBase64Data) {
        Log.e(TAG, "setWebviewBackButtonImageByLanguage unimplemented");
    }

    /**
     * Fetches the token asynchronously. On success the token is passed to the game on the game
     * thread, in the same way as onNewToken. A failure is only logged, and the game receives
     * nothing.
     */
    public static void getFirebaseMessagingToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            Log.i(TAG, "getFirebaseMessagingToken:onComplete");
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();

            Log.i(TAG, "getFirebaseMessagingToken:" + token);

            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString("window.Java2TypeScript.SendFirebaseMessagingToken(`" + token + "`)");
                }
            });
        });
    }

    public static String getFCMtoken() {
        return "unknown";
    }

    /**
     * Reads the apiID string resource, which is also sent as ApiId in every event log URL.
     */
    public static String getDeviceApiID() {
        return instance.getString(R.string.apiID);
    }

    public static String getAppsFlyerMediaSource() {
        return "";
    }

    /**
     * Cancels the alarm that setSchedulerNotification registered under the same requestCode.
     */
    public static void cancelSchedulerNotification(int requestCode) {
        Log.d("cancalSchedNotif", String.valueOf(requestCode));
        instance.localNotificationService.cancelReminder(s_instance, AlarmReceiver.class, requestCode);
    }

    /**
     * Expects a JSON object such as
     * {"hour":"2","min":"30","title":"t","content":"c","requestCode":"7","repeat":"true"}. Unknown
     * keys are ignored. A parse error stops reading, but values read before it are kept and the
     * rest keep their defaults.
     */
    public static void setSchedulerNotification(String notificationInfo) {
        String e_title = "";
        String e_content = "";
        int requestCode = 0;
        int e_hour = 0;
        int e_min = 0;
        boolean e_repeat = false;

        Log.d("setSchedNotif", notificationInfo);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        try {
            Map<String, String> map = gson.fromJson(notificationInfo, type);

            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getKey().compareTo("hour") == 0) {
                        e_hour = Integer.parseInt(entry.getValue());
                    } else if (entry.getKey().compareTo("min") == 0) {
                        e_min = Integer.parseInt(entry.getValue());
                    } else if (entry.getKey().compareTo("title") == 0) {
                        e_title = entry.getValue();
                    } else if (entry.getKey().compareTo("content") == 0) {
                        e_content = entry.getValue();
                    } else if (entry.getKey().compareTo("requestCode") == 0) {
                        requestCode = Integer.parseInt(entry.getValue());
                    } else if (entry.getKey().compareTo("repeat") == 0) {
                        e_repeat = Boolean.parseBoolean(entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The target time is now plus the given offset. Adding to the HOUR field carries into the
        // date, so 23:00 plus 2 hours becomes 01:00 on the next day, with DAY_OF_YEAR and possibly
        // YEAR moved forward.
        LocalData lData = new LocalData(s_instance.getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, e_hour);
        calendar.add(Calendar.MINUTE, e_min);

        // The four checks are independent. For each field, a stored value of -1 is treated as
        // absent; otherwise the call returns if that stored field is smaller than the new one.
        // Example: stored 12:30, new target 12:45 on the same day: year, day and hour match, then
        // 30 < 45 returns. With stored 12:30 and a new target of 11:50, the minute check 30 < 50
        // also returns.
        if (lData.get_year(requestCode) != -1 && lData.get_year(requestCode) < calendar.get(Calendar.YEAR)) {
            Log.d("setSchedNotif", "return - " + calendar.get(Calendar.YEAR) + ">" + (lData.get_year(requestCode)));
            return;
        }

        if (lData.get_dayOfYear(requestCode) != -1 && lData.get_dayOfYear(requestCode) < calendar.get(Calendar.DAY_OF_YEAR)) {
            Log.d("setSchedNotif", "return - " + calendar.get(Calendar.DAY_OF_YEAR) + ">" + (lData.get_dayOfYear(requestCode)));
            return;
        }

        if (lData.get_hourOfDay(requestCode) != -1 && lData.get_hourOfDay(requestCode) < calendar.get(Calendar.HOUR_OF_DAY)) {
            Log.d("setSchedNotif", "return - " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ">" + (lData.get_hourOfDay(requestCode)) + ":" + (lData.get_min(requestCode)));
            return;
        }

        if (lData.get_min(requestCode) != -1 && (lData.get_min(requestCode)) < calendar.get(Calendar.MINUTE)) {
            Log.d("setSchedNotif", "return - " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ">" + (lData.get_hourOfDay(requestCode)) + ":" + (lData.get_min(requestCode)));
            return;
        }

        Log.d("setSchedNotif", "continue - " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + "<" + (lData.get_hourOfDay(requestCode)) + ":" + (lData.get_min(requestCode)));

        // The computed target is saved before the reminder is set, so the next call for this
        // requestCode is checked against it. setReminder itself receives the raw hour and minute
        // offsets, not the computed calendar fields.
        lData.set_year(requestCode, calendar.get(Calendar.YEAR));
        lData.set_dayOfYear(requestCode, calendar.get(Calendar.DAY_OF_YEAR));
        lData.set_hourOfDay(requestCode, calendar.get(Calendar.HOUR_OF_DAY));
        lData.set_min(requestCode, calendar.get(Calendar.MINUTE));

        lData.set_title(requestCode, e_title);
        lData.set_content(requestCode, e_content);
        lData.set_requestCode(requestCode);
        LocalNotificationService.setReminder(s_instance, AlarmReceiver.class, e_hour, e_min, requestCode, e_repeat);
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceIdFromJava() {
        // May differ from the UUIDManager value once a stored UUID file has been read, because
        // those reads overwrite m_traceId.
        return s_instanceApp.m_traceId;
    }

    public static String getVersionName() {
        String versionName;
        try {
            versionName = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to "0" when the package lookup fails, and this value then appears in
            // GameVersion in event logs.
            versionName = "0";
        }

        return versionName;
    }

    public static String getDeviceStorageIdFromJava() {
        return UUIDManager.GetInstance().getUUIDFromAndroidId();
    }

    /**
     * The purchase entry points only forward to the PurchaseAdapter singleton, which onCreate
     * initialises with this activity.
     */
    public static void purchaseReturnSku(String sku) {
        Log.d(TAG, "purchaseReturnSku" + sku);

        PurchaseAdapter.GetInstance().ConsumeItem(sku);
    }

    public static void purchaseOnConnected() {
        PurchaseAdapter.GetInstance().OnConnected();
    }

    public static void purchaseOnDisconnected() {
        PurchaseAdapter.GetInstance().OnDisconnected();
    }

    public static void purchaseOnGooglePlay(String productId, String productType, String orderInfo) {
        Log.d(TAG, "purchaseOnGooglePlay" + productId + productType + orderInfo);

        PurchaseAdapter.GetInstance().StartPurchaseV2(productId, productType, orderInfo);
    }

    public static boolean Purchase(String sku, String orderInfo) {
        Log.d(TAG, "Purchase");

        return PurchaseAdapter.GetInstance().PurchaseFromNative(sku, orderInfo);
    }

    /**
     * Builds the message the game receives about an APK download, for example
     * {"type":"downloadFile","status":8,"id":12,"current":100,"total":100,"askPermission":false}
     * when DownloadManager reports STATUS_SUCCESSFUL. A JSON error is only logged, and nothing is
     * sent.
     */
    private void onUpdateDownloadAPKStatus(int status, long id, int current, int total, boolean askPermission){
        JSONObject jsonData = new JSONObject();
        try {
            Log.i("APPActivity", "onUpdateDownloadAPKStatus");

            jsonData.put("type", "downloadFile");
            jsonData.put("status", status);
            jsonData.put("id", id);
            jsonData.put("current", current);
            jsonData.put("total", total);
            jsonData.put("askPermission", askPermission);

            sendEventToJsGame(jsonData);

        } catch (JSONException e) {
            Log.i("APPActivity", "onUpdateDownloadAPKStatus fail");
            e.printStackTrace();
        }
    }

    /**
     * Returns the download id as a string, or "" when the file already exists in app-specific
     * Downloads, in which case nothing is started. The callback forwards each status to the game.
     * On success it copies the file to public Downloads, and askPermission becomes true when that
     * copy had to wait for a permission request.
     */
    public static String downloadFile(String url, String fileName){
        Log.i("AppActivity", "downloadFile:" + url + fileName);

        if (!downloadFileExists(fileName)) {
            DownloadUtils downloader = new DownloadUtils(instance, url, fileName, new DownloadUtils.DownloadStatusCallback() {
                @Override
                public void onUpdate(DownloadUtils downloader, int status, int current, int total) {
                    boolean askPermission = false;
                    if (status == DownloadManager.STATUS_SUCCESSFUL){
                        askPermission = !copyFileToDownload(fileName);
                    }
                    s_instanceApp.onUpdateDownloadAPKStatus(status, downloader.getDownloadId(), current, total, askPermission);
                }
            });

            downloader.startDownload();
            long downloadId = downloader.getDownloadId();
            return String.valueOf(downloadId);

        }else{
            return "";
        }
    }

    /**
     * Only removes the app-specific copy under getExternalFilesDir; the copy made in the public
     * Downloads folder is left in place.
     */
    public static void deleteDownloadFile(String fileName){
        Log.d("deleteDownloadFile", fileName);

        if(downloadFileExists(fileName))
        {
            File localPath = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                localPath = new File(instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            }

            localPath.delete();
        }
    }

    /**
     * Looks only in the app's external files Downloads directory, where DownloadUtils saves the
     * file, not in the public Downloads folder.
     */
    public static boolean downloadFileExists(String fileName){
        Log.d(TAG, "downloadFileExists->" + fileName);

        File localPath = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            localPath =  new File( instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            Log.d(TAG, "downloadFileExists->->" + localPath.exists());

        }

        return localPath.exists();
    }

    /**
     * installPath is kept in a static field so that onActivityResult can repeat the install once
     * the user has allowed installs from this app (request code 103).
     */
    public static void installDownloadedAPK(String fileName) {
        Log.d("installDownloadedAPK", fileName);
        if(downloadFileExists(fileName)){

            File localPath = instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(localPath, fileName);

            if (instance.installer == null) {
                instance.installer = new InstallAPKUtils(instance, instance.requestInstallCode, instance.requestInstallPermissionCode);
            }

            installPath = file.getAbsolutePath();
            instance.installer.installAPK(installPath);
        }else{
            Log.e(TAG, "installDownloadedAPK file not exist");
        }

    }

    /**
     * The asset-pack methods delegate to the PlayAssetDeliveryMgr singleton that onCreate
     * initialises and enables.
     */
    public static int getODRTotalSize() {
        return PlayAssetDeliveryMgr.GetInstance().GetTotalSize();
    }

    public static int getODRCompleteSize() {
        return PlayAssetDeliveryMgr.GetInstance().GetCompletedSize();
    }

    public static void getAssetsFromPAD(String groupId) {
        PlayAssetDeliveryMgr.GetInstance().LoadAssetPack(groupId);
    }

    public static float getPADProgress() {
        return PlayAssetDeliveryMgr.GetInstance().GetProgress();
    }

    public static String getPADAssetPath(String groupId) {
        Log.d(TAG, "getPADAssetPath" + PlayAssetDeliveryMgr.GetInstance().GetAssetPackPath(groupId + "Assets"));

        return PlayAssetDeliveryMgr.GetInstance().GetAssetPackPath(groupId);
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads DeviceUniqueID.json from internal storage and joins its lines without separators. It
     * returns that raw JSON and sets m_traceId from its TraceID field. When the file is missing it
     * returns "" and leaves m_traceId unchanged.
     */
    public static String getUUIDFromAppStorage() throws IOException
    {
        String uuid="";
        File file = new File(s_instanceApp.getFilesDir(), "DeviceUniqueID.json");
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            StringBuilder myData = new StringBuilder();

            while ((strLine = br.readLine()) != null) {
                myData.append(strLine);
            }

            uuid = myData.toString();
            br.close();
            Log.d(TAG, "[JAVA] getUUIDFromAppStorage:"+uuid);
            Gson gson = new Gson();
            JsonObject json_obj = gson.fromJson(uuid, JsonObject.class);
            s_instanceApp.m_traceId = json_obj.get("TraceID").getAsString();
        } else {
            Log.d(TAG, "[JAVA] AppStorage UUID file not exist");
        }

        return uuid;
    }

    /**
     * Rewrites the whole file each time. Null ids are left out, but TraceID is always present,
     * falling back to m_traceId. For example, ("a", null, "d", null) with trace "t" gives
     * {"AppStorageInstallationID":"a","DeviceID":"d","TraceID":"t"}, though HashMap does not fix
     * the key order.
     */
    public static void saveUUIDAppStorage(String appStorageId, String deviceStorageId, String deviceId, String traceId) {
        Map<String, String> UUIDdObj = new HashMap<String, String>();
        File file = new File(s_instanceApp.getFilesDir().getAbsolutePath() + File.separator + "DeviceUniqueID.json");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
            }
        }

        if(appStorageId != null ){
            UUIDdObj.put("AppStorageInstallationID", appStorageId);
        }

        if(deviceStorageId != null)
            UUIDdObj.put("DeviceStorageInstallationID", deviceStorageId);

        if(deviceId != null)
            UUIDdObj.put("DeviceID", deviceId);

        if(traceId != null)
            UUIDdObj.put("TraceID", traceId);
        else
            UUIDdObj.put("TraceID", s_instanceApp.m_traceId);

        Gson gson = new Gson();
        Log.i(TAG, "[JAVA] saveUUIDAppStorage: "+gson.toJson(UUIDdObj));
        writeAllToFile(file, gson.toJson(UUIDdObj));
    }

    /**
     * Queries the external Files collection for entries whose MIME type matches the "jpg"
     * extension and scans them for the UUID display name. It returns the content URI of the first
     * match, or null. The cursor is closed on both exit paths.
     */
    public Uri FindFileIsExists() {
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String[] projections = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };

        String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
        String[] selectionArgs = {MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg")};

        Cursor cursor = getContentResolver().query(contentUri, projections, selection, selectionArgs, null);
        Log.d(TAG, "cursor.count():" + cursor.getCount());
        while (cursor.moveToNext()) {
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            Log.d(TAG, "cursor filePath:" + filePath);

            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            Log.d(TAG, "cursor displayName:" + displayName);

            if(displayName != null && (displayName.equals(UUID_DISPLAY_NAME + ".jpg") || displayName.equals(UUID_DISPLAY_NAME))) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                Log.d(TAG, "cursor id:" + id);
                Uri uri = ContentUris.withAppendedId(contentUri, id);
                cursor.close();
                return uri;
            }
        }

        cursor.close();
        return null;
    }

    /**
     * Reads the whole entry as UTF-8 text. The text is kept in uuid before parsing, so if the JSON
     * or its TraceID lookup fails, the caught exception still leaves the text to be returned and
     * m_traceId unchanged.
     */
    private String readMediastoreUUIDFile() {
        Uri saturnImg = FindFileIsExists();
        String uuid = "";

        if (saturnImg != null) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(saturnImg);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();

                uuid = new String(buffer, "UTF-8");
                Log.d(TAG, "[JAVA] readMediastoreUUIDFile:"+uuid);

                Gson gson = new Gson();
                JsonObject json_obj = gson.fromJson(uuid, JsonObject.class);
                s_instanceApp.m_traceId = json_obj.get("TraceID").getAsString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "[JAVA] Mediastore UUID file not exist");
        }

        return uuid;
    }

    /**
     * Builds the same JSON as saveUUIDAppStorage and overwrites the existing media store entry or
     * creates a new one. The new entry is given an image/jpeg MIME type, which is what lets the
     * jpg-based query in FindFileIsExists find it again. Any exception is only printed.
     */
    private static void writeMediastoreUUIDFile(String appStorageId, String deviceStorageId, String deviceId, String traceId) {
        Map<String, String> UUIDdObj = new HashMap<String, String>();
        if(appStorageId != null ){
            UUIDdObj.put("AppStorageInstallationID", appStorageId);
        }

        if(deviceStorageId != null)
            UUIDdObj.put("DeviceStorageInstallationID", deviceStorageId);

        if(deviceId != null)
            UUIDdObj.put("DeviceID", deviceId);

        if(traceId != null)
            UUIDdObj.put("TraceID", traceId);
        else
            UUIDdObj.put("TraceID", s_instanceApp.m_traceId);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(UUIDdObj);
        Log.i(TAG, "[JAVA] writeMediastoreUUIDFile: "+jsonStr);

        Uri saturnImg = s_instanceApp.FindFileIsExists();

        try {
            OutputStream outStream = null;

            if (saturnImg == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, s_instanceApp.UUID_TITLE_NAME);
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, s_instanceApp.UUID_DISPLAY_NAME);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");


                Uri uri = s_instanceApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                outStream = s_instanceApp.getContentResolver().openOutputStream(uri);
                outStream.write(jsonStr.getBytes(Charset.forName("UTF-8")));
                outStream.close();
            } else {
                outStream = s_instanceApp.getContentResolver().openOutputStream(saturnImg);
                outStream.write(jsonStr.getBytes(Charset.forName("UTF-8")));
                outStream.close();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the text encoded in the platform default charset. Returns false and
     * logs if opening or writing fails.
     */
    public static boolean writeAllToFile(File file, String text) {
        try {
            FileOutputStream fos = new FileOutputStream(file);

            fos.write(text.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.d("AppActivity", "[JAVA] writeAllToFile Err:" + e);
            return false;
        }
        Log.d("AppActivity", "[JAVA] writeAllToFile :" + text);
        return true;
    }

    /**
     * Starts a new thread for each call and never reports back to the caller. For example, eventId
     * 10000, status 0 and game 0 request the eventLogUrl resource followed by
     * "?EventID=10000&EventStatus=0&GameID=0&" and the user info from getEventLogUserInfo.
     */
    public static void sendEventLog(final int eventId, final int eventStatus, final int gameId) {
        Log.i(TAG, "sendEventLog event" + eventId);
        Log.i(TAG, "sendEventLog eventStatus" + eventStatus);
        Log.i(TAG, "sendEventLog gameId" + gameId);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = s_instanceApp.getString(R.string.eventLogUrl) + "?EventID=" + eventId + "&EventStatus=" + eventStatus + "&GameID=" + gameId + "&" + s_instanceApp.getEventLogUserInfo();
                Log.i(TAG, "sendEventLog url=" + url);

                HttpURLConnection connection =  null;
                try {
                    connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(EVENT_LOG_TIMEOUT);
                    // getResponseCode sends the GET and waits for the reply. A non-200 code or any
                    // exception is only logged.
                    int code = connection.getResponseCode();
                    if(code != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "sendEventLog fail response code" + connection.getResponseCode());
                        Log.d(TAG, "sendEventLog fail response code" + connection.getResponseMessage());
                    }else{
                        Log.i(TAG, "sendEventLog event" + eventId +"success");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(connection != null ){
                        connection.disconnect();
                    }
                }
            }
        });

        thread.start();
    }

    private String getEventLogUserInfo(){
        // Together with the ids above, DeviceSystem, BrowserSystem and SSOKey are sent as fixed
        // values on every event.
        String userInfo = "DeviceID=" + m_traceId + "&AccountID=" + s_instanceApp._aid + "&ApiId=" + getDeviceApiID() + "&GameVersion=" + getVersionName() + "." + s_instanceApp._svnVersion + "&DeviceSystem=1&BrowserSystem=-1&SSOKey=0";
        return userInfo;
    }

    /**
     * Sends a JSON object to the game's lobby event listener. The JSON text is placed inside a
     * backtick template literal and evaluated on the game thread.
     */
    static void sendEventToJsGame(JSONObject data){
        Log.d("AppActivity", "sendEventToJsGame" + data.toString());

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Log.d("MainActivity", "sendEventToJsGame_runOnUiThread");

                CocosJavascriptJavaBridge.evalString("lobbyEventManager.EventListenerFromJava(`" + data.toString() + "`)");
            }
        });
    }

    /**
     * setAid and setSvnVersion feed the AccountID and GameVersion values in later event log URLs;
     * earlier logs keep the defaults.
     */
    public static void setAid(String aid) {
        s_instanceApp._aid = aid;
    }

    public static void setSvnVersion(int version) {
        s_instanceApp._svnVersion = version;
    }
    //---------------GooglePlayPurchase--------------------
    public static void checkPurchase(){
        PurchaseAdapter.GetInstance().CheckPurchase();
    }

    public static void ConsumeItem(String sku){
        PurchaseAdapter.GetInstance().ConsumeItem(sku);
    }

    public static boolean GetHasConsumeItem(){
        return PurchaseAdapter.GetInstance().GetHasConsumeItem();
    }

    public static void HasConsumeItem(){
        PurchaseAdapter.GetInstance().HasConsumeItem();
    }

    public static String getOSVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Works in two asynchronous steps: requestReviewFlow gets a ReviewInfo, then onReviewInfoReady
     * stores it and starts the review flow.
     */
    public static void inAppReview() {
        s_instanceApp.IN_APP_REVIEW();
    }

    public void IN_APP_REVIEW()
    {
        Log.i(TAG, "IN_APP_REVIEW");
        ReviewManagerFactory.create(s_instanceApp).requestReviewFlow().addOnCompleteListener(task -> {
            onReviewInfoReady(task);
        });
    }

    private void onReviewInfoReady(Task<ReviewInfo> task) {
        // If the request fails it is only logged, and ShowInAppReview is not called.
        if(task.isSuccessful()){
            Log.i(TAG, "IN_APP_REVIEW isSuccessful");

            mReviewInfo = task.getResult();
            s_instanceApp.ShowInAppReview();
        } else {
            Log.i(TAG, "IN_APP_REVIEW isFail");
        }
    }

    public void ShowInAppReview() {
        ReviewManagerFactory.create(s_instanceApp).launchReviewFlow(s_instance, mReviewInfo).addOnCompleteListener(task -> {
            Log.i(TAG, "IN_APP_REVIEW end");
        });
    }

    /**
     * Parses eventValues as a JSON object of strings into the event parameters; an empty string
     * sends no parameters. It returns true as soon as the event is queued. Success or failure is
     * only reported to the log by the listener.
     */
    public boolean SEND_APPSFLYER_LOG_EVENT(String eventName, String eventValues) {
        Log.i(TAG, "SEND_APPSFLYER_LOG_EVENT"+ eventName + eventValues);
        Gson gson = new Gson();

        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        Map<String, String> eventValueMap = gson.fromJson(eventValues, type);

        Map<String, Object> params = new HashMap<>();
        if (eventValueMap != null) {
            for (Map.Entry<String, String> ent : eventValueMap.entrySet()) {
                Log.i(TAG, "eventValues putString key:" + ent.getKey() + " value:" + ent.getValue());
                params.put(ent.getKey(), ent.getValue());
            }
        }

        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), eventName, params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "AppsFlyer Event sent successfully");
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG,
                        "AppsFlyer Event failed to be sent:\n" +
                                "Error code: " + i + "\n"
                                + "Error description: " + s);
            }
        });

        return true;
    }

    public static boolean sendAppsFlyerLogEvent(String eventName, String eventValues) {
        Log.i(TAG, "sendAppsFlyerLogEvent:"+eventName + ", " + eventValues);
        return s_instanceApp.SEND_APPSFLYER_LOG_EVENT(eventName, eventValues);
    }

    /**
     * Works like the AppsFlyer method, but copies the parsed pairs into a string Bundle for
     * Firebase Analytics. The success message is logged right after the logEvent call returns.
     */
    public void SEND_FIREBASE_LOG_EVENT(String eventName, String eventValues) {
        Log.i(TAG, "SEND_FIREBASE_LOG_EVENT");
        Gson gson = new Gson();

        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        Map<String, String> eventValueMap = gson.fromJson(eventValues, type);

        Bundle bundle = new Bundle();
        if (eventValueMap != null) {
            for (Map.Entry<String, String> ent : eventValueMap.entrySet()) {
                Log.i(TAG, "bundle putString key:" + ent.getKey() + " value:" + ent.getValue());
                bundle.putString(ent.getKey(), ent.getValue());
            }
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
        String rtnValue = "SendFirebaseEvent [" + eventName + "] success";
        Log.i(TAG, rtnValue);
    }
    public static void sendFirebaseLogEvent(String eventName, String eventValues) {
        Log.i(TAG, "sendFirebaseLogEvent:"+eventName + ", " + eventValues);
        s_instanceApp.SEND_FIREBASE_LOG_EVENT(eventName, eventValues);
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted. This decides whether the UUID methods also
     * use the media store copy.
     */
    public boolean isFolderPermission(){
        boolean boolPermission = false;

        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            boolPermission = true;
        }

        return boolPermission;
    }

    /**
     * On Q and above, the APK is inserted into MediaStore.Downloads under "Download/". If the
     * insert returns a null URI, the copy ends and the method reports true. Below Q, on M and
     * above, missing write permission saves the name in copyFileName, requests the permission and
     * returns false, which the download callback turns into askPermission=true.
     */
    private static boolean copyFileToDownload(String filename){
        Log.d("copyFileToDownload", filename);

        Uri uri = null;
        ContentResolver resolver = null;

        int apiLevel = Build.VERSION.SDK_INT;

        if (apiLevel >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            //setup media type
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
            //save to download
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
            Uri externalUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            resolver = instance.getContentResolver();
            uri = resolver.insert(externalUri, contentValues);
            if (uri == null)
                return true;
        }

        try {
            OutputStream outputStream = null;

            if(apiLevel >= Build.VERSION_CODES.Q){
                outputStream = resolver.openOutputStream(uri);
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    for(int i=0; i<PERMISSIONS.length; i++) {
                        String permission = PERMISSIONS[i];
                        if (instance.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            copyFileName = filename;
                            instance.requestPermissions(PERMISSIONS, instance.requestCopyFileCode);

                            return false;
                        }
                    }
                }

                // Below Q the copy goes to a fixed path in shared storage, for example "<external
                // storage>/Download/game.apk".
                String saveDir = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, filename);
                File file = new File(saveDir);

                outputStream = new FileOutputStream(file);
                if (!file.exists()) {
                    file.createNewFile();
                }
            }

            // The copy runs in 1444-byte chunks and only when the app-specific source file exists.
            // Exceptions are printed, and the method still returns true.
            if (outputStream != null) {
                File localPath = instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File apkPath = new File(localPath, filename);
                if (apkPath.exists()) {
                    InputStream input = new FileInputStream(apkPath);
                    byte[] data = new byte[1444];
                    int nread = 0;
                    while ((nread=input.read(data)) != -1) {
                         outputStream.write(data, 0, nread);
                    }

                    input.close();
                    outputStream.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Shared with the permission callback: copyFileName holds the APK that waits for storage
     * permission, and installPath holds the one that waits for install permission.
     */
    private static String copyFileName = "";
    private static String installPath = "";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, matching the single entry in PERMISSIONS. If the
        // permission is denied, copyFileName stays set.
        if (requestCode == requestCopyFileCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!copyFileName.equals("")) {
                    copyFileToDownload(copyFileName);

                    // After the copy is retried, the install starts one second later on the
                    // Timer's background thread. copyFileName is cleared after the install call,
                    // and the timer is then cancelled.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            installDownloadedAPK(copyFileName);
                            copyFileName = "";
                            timer.cancel();
                        }
                    }, 1000);
                }
            }
        }
    }
}

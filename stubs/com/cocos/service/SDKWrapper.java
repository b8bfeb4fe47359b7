// Stand-in for the Cocos service SDK wrapper (part of the engine, not rebuilt here): logs each call it is handed.
package com.cocos.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

/**
 * Each lifecycle call only writes a debug log line, and no service SDK receives it.
 */
public class SDKWrapper {
    private static final String TAG = "SDKWrapper";
    private static final SDKWrapper instance = new SDKWrapper();

    public static SDKWrapper shared() {
        return instance;
    }

    public void init(Context context) { Log.d(TAG, "init " + context.getClass().getName()); }
    public void onResume() { Log.d(TAG, "onResume"); }
    public void onPause() { Log.d(TAG, "onPause"); }
    public void onDestroy() { Log.d(TAG, "onDestroy"); }
    public void onBackPressed() { Log.d(TAG, "onBackPressed"); }
    public void onRestart() { Log.d(TAG, "onRestart"); }
    public void onStop() { Log.d(TAG, "onStop"); }
    public void onNewIntent(Intent intent) { Log.d(TAG, "onNewIntent " + intent); }
    public void onRestoreInstanceState(Bundle state) { Log.d(TAG, "onRestoreInstanceState"); }
    public void onSaveInstanceState(Bundle state) { Log.d(TAG, "onSaveInstanceState"); }
    public void onLowMemory() { Log.d(TAG, "onLowMemory"); }
    public void onConfigurationChanged(Configuration config) { Log.d(TAG, "onConfigurationChanged"); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}

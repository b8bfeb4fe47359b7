// Stand-in for the AppsFlyer SDK (the attribution service is not reached from here): shows each event with its values.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sends nothing: logEvent calls the listener's onSuccess at once, where the SDK waits for the
 * server's answer.
 */
public class AppsFlyerLib {
    public static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        Log.i(TAG, "init " + devKey);
        return this;
    }

    public void start(Context context) {
        Log.i(TAG, "start " + devKey);
    }

    public void setDebugLog(boolean debug) {
        Log.i(TAG, "setDebugLog " + debug);
    }

    public void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        Log.i(TAG, "logEvent " + name + " " + new TreeMap<>(values));
        if (listener != null) listener.onSuccess();
    }
}

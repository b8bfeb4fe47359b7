// Stand-in for Firebase Analytics (Google's service is not reached from here): shows each event with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {
    public static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> shown = new TreeMap<>();
        for (String key : params.keySet()) shown.put(key, params.get(key));
        Log.i(TAG, "logEvent " + name + " " + shown);
    }
}

/*
 * Keeps per-notification data in a private SharedPreferences file, keying each value by a field
 * name, "_" and the request code, so codes 3 and 4 use separate keys such as year_3 and year_4.
 * Missing integer fields read as -1 and missing strings read as "". Each setter writes with
 * apply(), which updates memory at once and disk in the background.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地通知資料：每個 requestCode 的排程時間、標題與內容
 */
public class LocalData {
    private static final String PREFS_NAME = "LocalNotificationData";
    private final SharedPreferences prefs;

    public LocalData(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The four time getters share this lookup. -1 is also the value AlarmReceiver writes after a
     * one-shot alarm fires.
     */
    private int getInt(String key, int code) {
        return prefs.getInt(key + "_" + code, -1);
    }

    private void putInt(String key, int code, int value) {
        prefs.edit().putInt(key + "_" + code, value).apply();
    }

    public int get_year(int code) { return getInt("year", code); }
    public int get_dayOfYear(int code) { return getInt("dayOfYear", code); }
    public int get_hourOfDay(int code) { return getInt("hourOfDay", code); }
    public int get_min(int code) { return getInt("min", code); }

    public void set_year(int code, int year) { putInt("year", code, year); }
    public void set_dayOfYear(int code, int dayOfYear) { putInt("dayOfYear", code, dayOfYear); }
    public void set_hourOfDay(int code, int hourOfDay) { putInt("hourOfDay", code, hourOfDay); }
    public void set_min(int code, int min) { putInt("min", code, min); }

    public String get_title(int code) { return prefs.getString("title_" + code, ""); }
    public String get_content(int code) { return prefs.getString("content_" + code, ""); }

    public void set_title(int code, String title) { prefs.edit().putString("title_" + code, title).apply(); }
    public void set_content(int code, String content) { prefs.edit().putString("content_" + code, content).apply(); }

    // 最後一次排程的 requestCode
    public void set_requestCode(int code) { prefs.edit().putInt("requestCode", code).apply(); }
}

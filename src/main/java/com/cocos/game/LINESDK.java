/*
 * Runs LINE login through a result activity. init stores the host, the activity and the request
 * code; login starts the login intent under that code; the host forwards its onActivityResult
 * here. Results under other request codes are ignored. A matching result becomes a lineLogin event
 * with the remembered code and the response code, plus the user id and access token on success.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LINE 登入；結果以 sendEventToJsGame 告訴遊戲
 */
public class LINESDK {
    private static final String TAG = "LINESDK";
    private AppActivity m_app = null;
    private Activity m_activity = null;
    private int m_requestCode = 0;
    private int m_loginCode = 0;

    public void init(AppActivity app, Activity activity, int requestCode) {
        m_app = app;
        m_activity = activity;
        m_requestCode = requestCode;
    }

    public void login(int code) {
        Log.d(TAG, "login " + code);
        // Only the latest code is kept, so a second login before the first result arrives replaces
        // it in the event.
        m_loginCode = code;
        m_app.startActivityForResult(LineLoginApi.getLoginIntent(m_activity), m_requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws JSONException {
        if (requestCode != m_requestCode) {
            return;
        }
        LineLoginApi.Result result = LineLoginApi.getLoginResultFromIntent(resultCode, data);
        Log.d(TAG, "onActivityResult " + result.getResponseCode());

        JSONObject event = new JSONObject();
        event.put("type", "lineLogin");
        event.put("code", m_loginCode);
        event.put("status", result.getResponseCode());
        if (result.isSuccess()) {
            event.put("userId", result.getUserId());
            event.put("accessToken", result.getAccessToken());
        }
        AppActivity.sendEventToJsGame(event);
    }
}

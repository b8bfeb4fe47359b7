/*
 * Wraps the Facebook login manager and share dialog for the game. init must be called with an
 * activity before login, since login passes the stored activity. The hosting activity must forward
 * onActivityResult here, because that is where the login outcome arrives; it is turned into a
 * facebookLogin JSON event and sent through AppActivity.sendEventToJsGame. Sharing uses the
 * activity passed to each call, not the stored one.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.facebook.login.LoginManager;
import com.facebook.share.ShareDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 登入、登出與分享；登入結果以 sendEventToJsGame 告訴遊戲
 */
public class FBSDK {
    private static final String TAG = "FBSDK";
    private Activity m_activity = null;

    public void init(Activity activity) {
        m_activity = activity;
    }

    public void login(ArrayList<String> permissions) {
        Log.d(TAG, "login " + permissions);
        LoginManager.getInstance().logInWithReadPermissions(m_activity, permissions);
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        LoginManager.getInstance().logOut();
    }

    public String getFbToken() {
        String token = LoginManager.getInstance().getAccessToken();
        // Callers always get a string: an empty one when there is no token, never null.
        return token == null ? "" : token;
    }

    public void facebookShareLink(Activity activity) {
        Uri link = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Log.d(TAG, "facebookShareLink " + link);
        new ShareDialog(activity).shareLink(link);
    }

    // image 為 null 時分享遊戲畫面的截圖
    public void getImage(Activity activity, Bitmap image) {
        if (image == null) {
            View screen = activity.getWindow().getDecorView();
            // Each side is kept at least 1 because Bitmap.createBitmap throws for a zero width or
            // height, which a view not yet laid out reports.
            int width = Math.max(screen.getWidth(), 1);
            int height = Math.max(screen.getHeight(), 1);
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Draws the window's decor view, the whole visible window, into the new bitmap.
            screen.draw(new Canvas(image));
        }
        Log.d(TAG, "facebookSharePhoto " + image.getWidth() + "x" + image.getHeight());
        new ShareDialog(activity).sharePhoto(image);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data, new LoginManager.Callback() {
            @Override
            public void onSuccess(String accessToken) {
                sendLoginEvent("success", accessToken);
            }

            @Override
            public void onCancel() {
                sendLoginEvent("cancel", null);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "login error " + message);
                sendLoginEvent("error", null);
            }
        });
    }

    /**
     * status is success, cancel or error, and the token key is added only on success, when a token
     * is passed. A JSONException is logged and the event is dropped.
     */
    private void sendLoginEvent(String status, String accessToken) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "facebookLogin");
            data.put("status", status);
            if (accessToken != null) {
                data.put("token", accessToken);
            }
            AppActivity.sendEventToJsGame(data);
        } catch (JSONException e) {
            Log.e(TAG, "sendLoginEvent fail", e);
        }
    }
}

// Stand-in for the Facebook SDK's login manager (Facebook sign-in is another app's service, not rebuilt here):
// the sign-in is an activity started for result; its answer (RESULT_OK with an "access_token" extra, or
// cancelled) makes the current access token and reaches the callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private String accessToken;

    public interface Callback {
        void onSuccess(String accessToken);

        void onCancel();

        void onError(String message);
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized void logOut() {
        accessToken = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data, Callback callback) {
        if (requestCode != REQUEST_CODE) return false;
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError("no access token");
        } else {
            synchronized (this) {
                accessToken = token;
            }
            callback.onSuccess(token);
        }
        return true;
    }
}

// Stand-in for the LINE SDK's login API (LINE sign-in is another app's service, not rebuilt here): the sign-in is
// an activity started for result, answered with "userId" and "accessToken" extras, or cancelled.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";

    public static Intent getLoginIntent(Context context) {
        return new Intent(ACTION_LOGIN).putExtra("package", context.getPackageName());
    }

    public static Result getLoginResultFromIntent(int resultCode, Intent data) {
        String userId = data == null ? null : data.getStringExtra("userId");
        String accessToken = data == null ? null : data.getStringExtra("accessToken");
        if (resultCode == Activity.RESULT_CANCELED) return new Result("CANCEL", null, null);
        if (resultCode != Activity.RESULT_OK || userId == null || accessToken == null) {
            return new Result("AUTHENTICATION_AGENT_ERROR", null, null);
        }
        return new Result("SUCCESS", userId, accessToken);
    }

    public static class Result {
        private final String responseCode;
        private final String userId;
        private final String accessToken;

        Result(String responseCode, String userId, String accessToken) {
            this.responseCode = responseCode;
            this.userId = userId;
            this.accessToken = accessToken;
        }

        public boolean isSuccess() { return "SUCCESS".equals(responseCode); }

        /**
         * The code here is a plain String, unlike the LINE SDK, whose response code is an enum, so
         * compare it with equals, not ==.
         */
        public String getResponseCode() { return responseCode; }

        public String getUserId() { return userId; }

        public String getAccessToken() { return accessToken; }
    }
}

/*
 * Checks the AppActivity jobs that involve neither purchases nor sign-in: device ids, the saved-id
 * file, the event log, analytics and push-token calls, device facts, orientation and sharing. Each
 * test calls AppActivity's static methods on the activity that GameTestBase starts. It then reads
 * the result back from the app's files, the bridge log through told(), tagged log lines through
 * logs(), the event-log server, or the shadowed activity. Event-log results are polled for, with a
 * time limit, rather than read right after the call.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;

import com.igs.slots.casino.games.free.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import server.EventLogServer;

public class DeviceJobsTest extends GameTestBase {
    @Test
    public void deviceIdsComeFromTheAndroidId() {
        assertEquals(DEVICE_UUID, AppActivity.getAppStorageIdFromJava());
        assertEquals(DEVICE_UUID, AppActivity.getDeviceStorageIdFromJava());
        assertEquals(DEVICE_UUID, AppActivity.getDeviceIdFromJava());
        // The UUIDManager instance is dropped before a second activity is built, so that activity
        // works the id out again from the now empty ANDROID_ID.
        UUIDManager.DestoryInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("an empty ANDROID_ID keeps the zero id", "00000000-0000-0000-0000-000000000000", AppActivity.getAppStorageIdFromJava());
    }

    @Test
    public void savedIdsAreReadBackWithAndWithoutStoragePermission() throws Exception {
        AppActivity.saveUUIDToJava("a1", "d1", "x1");
        // saveUUIDToJava writes DeviceUniqueID.json in the app's files folder with the three given
        // ids. TraceID is not taken from the arguments; it comes out as DEVICE_UUID in both saves
        // here.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "DeviceUniqueID.json").toPath())));
        assertEquals("a1", saved.getString("AppStorageInstallationID"));
        assertEquals("d1", saved.getString("DeviceStorageInstallationID"));
        assertEquals("x1", saved.getString("DeviceID"));
        assertEquals(DEVICE_UUID, saved.getString("TraceID"));
        assertNull("no media-store copy without the permission", activity.FindFileIsExists());
        // Both sides go through JSONObject.toString, so the comparison does not depend on how the
        // raw text is formatted.
        assertEquals(saved.toString(), new JSONObject(activity.GET_UUID_FROM_JAVA()).toString());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission alone does not create the media-store copy, so reading still
        // returns what the app file holds until the next save.
        assertEquals("no media-store copy yet", saved.toString(), new JSONObject(activity.GET_UUID_FROM_JAVA()).toString());
        AppActivity.saveUUIDToJava("a2", "d2", "x2");
        // The save made after the grant writes the media-store copy, and reading then returns the
        // new ids with the same TraceID.
        assertNotNull("the media-store copy", activity.FindFileIsExists());
        JSONObject read = new JSONObject(activity.GET_UUID_FROM_JAVA());
        assertEquals("a2", read.getString("AppStorageInstallationID"));
        assertEquals(DEVICE_UUID, read.getString("TraceID"));
    }

    @Test
    public void eventLogCarriesTheUserInfo() throws Exception {
        AppActivity.setAid("42");
        AppActivity.setSvnVersion(7);
        AppActivity.sendEventLog(3, 1, 105);
        // EventID is the first field of the query, so this prefix picks out this event from any
        // other query the server received.
        String query = awaitEventLog(q -> q.startsWith("EventID=3&"));
        assertNotNull(query);
        for (String part : new String[]{"EventStatus=1", "GameID=105", "DeviceID=" + DEVICE_UUID, "AccountID=42",
                "ApiId=" + app.getString(R.string.apiID), "GameVersion=1.0.0.7"}) {
            assertTrue(query + " holds " + part, query.contains("&" + part + "&"));
        }
    }

    @Test
    public void eventLogServerErrorIsOnlyLogged() throws Exception {
        // The server answers this request with HTTP 500. sendEventLog still sends the query, and
        // the failure only shows as a log line under AppActivity, which is polled for up to 100 ×
        // 50 ms because it may come after the call returns.
        EventLogServer.answerWith(500);
        AppActivity.sendEventLog(4, 0, 0);
        assertNotNull(awaitEventLog(q -> q.startsWith("EventID=4&")));
        for (int n = 0; n < 100 && !logs("AppActivity").contains("sendEventLog fail response code500"); n++) Thread.sleep(50);
        assertTrue(logs("AppActivity").contains("sendEventLog fail response code500"));
    }

    @Test
    public void analyticsEventsCarryEveryValue() {
        // The second argument is a JSON object of string values that becomes the event's
        // parameters; an empty string gives an event with no parameters.
        AppActivity.sendFirebaseLogEvent("level_up", "{\"level\":\"3\"}");
        AppActivity.sendFirebaseLogEvent("no_params", "");
        assertTrue(AppActivity.sendAppsFlyerLogEvent("af_purchase", "{\"af_revenue\":\"1.99\"}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent level_up {level=3}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent no_params {}"));
        assertTrue(logs("AppsFlyer").contains("logEvent af_purchase {af_revenue=1.99}"));
    }

    @Test
    public void pushTokenReachesTheGame() {
        // Two calls in a row both tell the game the token, and the same token each time: a single
        // word of letters, digits or underscores inside backquotes.
        AppActivity.getFirebaseMessagingToken();
        AppActivity.getFirebaseMessagingToken();
        List<String> told = told();
        String first = told.get(told.size() - 2);
        assertTrue(first.matches("window\\.Java2TypeScript\\.SendFirebaseMessagingToken\\(`\\w+`\\)"));
        assertEquals(first, told.get(told.size() - 1));

        // A token handed to GameMessagingService.onNewToken reaches the game in the same script
        // call.
        Robolectric.buildService(GameMessagingService.class).create().get().onNewToken("new-token");
        assertTrue(told().contains("window.Java2TypeScript.SendFirebaseMessagingToken(`new-token`)"));
    }

    @Test
    public void reviewFlowUsesTheRequestedInfo() {
        AppActivity.inAppReview();
        List<String> review = logs("ReviewManager");
        // The object logged by the request step, after its fixed prefix, must be the same one the
        // launch step logs, together with the activity.
        String info = review.get(0).substring("requestReviewFlow ".length());
        assertEquals("launchReviewFlow " + info + " on AppActivity", review.get(1));
    }

    @Test
    public void deviceInfo() {
        assertEquals(Build.MODEL, AppActivity.getDeviceModel());
        assertEquals("1.0.0", AppActivity.getVersionName());
        // The OS version is the API level written as a string, not the release name.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), AppActivity.getOSVersion());
        assertEquals(Build.VERSION.SDK_INT, AppActivity.getApiLevel());
        assertEquals(app.getString(R.string.apiID), AppActivity.getDeviceApiID());
    }

    @Test
    public void orientationIsSetAsNamed() {
        AppActivity.setRequestedOrientationFullSensor();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        AppActivity.setRequestedOrientationSensorLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The portrait call sets sensor portrait mode, not fixed portrait.
        AppActivity.setRequestedOrientationPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void textIsSharedThroughAChooser() {
        AppActivity.androidShareContent("Join me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text goes out as a plain-text ACTION_SEND wrapped in a chooser intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

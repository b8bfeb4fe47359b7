/*
 * Tests AppActivity's APK download and install calls on GameTestBase's activity. Download reports
 * are read from the strings told() returns: lines starting with lobbyEventManager are kept and the
 * JSON between their first and last backtick is parsed. arrive acts as the download manager by
 * writing the file and setting the request's status. awaitStatus then waits for AppActivity's
 * polling to report that status.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ApkUpdateTest extends GameTestBase {
    private static final String BASE_URL = "http://localhost:18081/";
    private static final String APK = "application/vnd.android.package-archive";

    private static List<JSONObject> downloadEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String told : told().stream().filter(t -> t.startsWith("lobbyEventManager")).collect(Collectors.toList())) {
            // The object between the first and last backtick is parsed, and only events whose type
            // is downloadFile are kept, in told order.
            JSONObject event = new JSONObject(told.substring(told.indexOf('`') + 1, told.lastIndexOf('`')));
            if (event.getString("type").equals("downloadFile")) events.add(event);
        }
        return events;
    }

    private static JSONObject awaitStatus(int status) throws Exception {
        // Checks up to 60 times with 100 ms sleeps, about 6 seconds, and returns the first event
        // with that status.
        for (int n = 0; n < 60; n++) {
            for (JSONObject event : downloadEvents()) if (event.getInt("status") == status) return event;
            Thread.sleep(100);
        }
        throw new AssertionError("no downloadFile event with status " + status);
    }

    private static void assertPollingStopped() throws Exception {
        // Counts the downloadFile events, waits 1.2 seconds and expects the count unchanged, so
        // any further report fails the test.
        int events = downloadEvents().size();
        Thread.sleep(1200);
        assertEquals("polling stopped", events, downloadEvents().size());
    }

    // The download manager's part: the file arrives at the request's destination.
    private ShadowDownloadManager.ShadowRequest arrive(long id, String content, int status) throws Exception {
        // Looks the request up by id on the download manager's shadow. For the ASCII contents used
        // here, content.length() equals the byte count written.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        Files.write(new File(request.getDestination().getPath()).toPath(), content.getBytes(StandardCharsets.UTF_8));
        request.setTotalSize(content.length());
        request.setBytesSoFar(content.length());
        request.setStatus(status);
        return request;
    }

    private File downloaded(String name, String content) throws Exception {
        // Puts a file straight into the app's external Downloads directory without any download
        // request.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void downloadReportsProgressAndIsCopiedToDownloads() throws Exception {
        // downloadFile returns the request id as a string; a first report with status 0 is awaited
        // before the file arrives.
        long id = Long.parseLong(AppActivity.downloadFile(BASE_URL, "app.apk"));
        awaitStatus(0);
        // The request's URI must be the base URL followed by the file name.
        assertEquals(BASE_URL + "app.apk", arrive(id, "apk bytes", DownloadManager.STATUS_SUCCESSFUL).getUri().toString());
        JSONObject done = awaitStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(id, done.getLong("id"));
        assertPollingStopped();

        // After success, a copy is expected in MediaStore Downloads under the same display name
        // with the same bytes.
        try (Cursor copy = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"app.apk"}, null)) {
            assertTrue("copied to Downloads", copy.moveToFirst());
            try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, copy.getLong(0)))) {
                assertEquals("apk bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        assertTrue(AppActivity.downloadFileExists("app.apk"));
        // Once the file exists, a second downloadFile for that name returns "" instead of an id.
        assertEquals("", AppActivity.downloadFile(BASE_URL, "app.apk"));
        AppActivity.deleteDownloadFile("app.apk");
        assertFalse(AppActivity.downloadFileExists("app.apk"));
    }

    @Test
    public void failedDownloadStopsPolling() throws Exception {
        long id = Long.parseLong(AppActivity.downloadFile(BASE_URL, "bad.apk"));
        // Even an empty, failed download must be reported and must end polling.
        arrive(id, "", DownloadManager.STATUS_FAILED);
        awaitStatus(DownloadManager.STATUS_FAILED);
        assertPollingStopped();
    }

    @Test
    public void installAsksForThePermissionThenOpensTheInstaller() throws Exception {
        File apk = downloaded("app.apk", "apk bytes");
        AppActivity.installDownloadedAPK("app.apk");
        // Without install permission, the first request is the unknown-sources settings screen,
        // under request code 103.
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(103, settings.requestCode);

        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
        apks.addDataType(APK);
        // The installer is made resolvable and installs are allowed before the settings screen is
        // answered RESULT_OK, after which the install intent is expected.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apks);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals(102, install.requestCode);
        assertEquals(APK, install.intent.getType());
        // The APK is passed as a content URI under the app's fileprovider authority, and the URI
        // path ends with the file's absolute path.
        assertEquals(app.getPackageName() + ".fileprovider", install.intent.getData().getAuthority());
        assertTrue(install.intent.getData().getPath().endsWith(apk.getAbsolutePath()));

        // After the installer is cancelled, the latest downloadFile event must have status 0.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, downloadEvents().get(downloadEvents().size() - 1).getInt("status"));
    }

    @Test
    public void installOfAMissingFileIsOnlyLogged() {
        // A missing file only writes a log line and starts nothing for result.
        AppActivity.installDownloadedAPK("missing.apk");
        assertTrue(logs("AppActivity").contains("installDownloadedAPK file not exist"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

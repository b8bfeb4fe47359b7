/*
 * Drives the app under Robolectric as a single JUnit test. start prepares the device and sets up
 * AppActivity. It then runs each script line either as a reflective call on AppActivity or, when
 * the line begins with @, as an outside action. After every line, settle drains the main looper
 * and opens or closes the app's own activities. pages holds those opened activities, newest last,
 * and is shared by settle, pageCalls and idle; controller is the main activity used by call and
 * @result. A failing line is printed and the script carries on.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.igs.slots.casino.games.free.android.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.EventLogServer;

/**
 * The start: Android's part played by Robolectric. Starts the event-log server stand-in, gives the device an
 * ANDROID_ID, creates and resumes AppActivity, then plays the game's script side from the file that
 * -Dscript names (format in README.md), printing the log, each return value and what the game is told.
 * The script's folder is served at http://127.0.0.1:18081/ (files for downloadFile).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * The same port as ApkUpdateTest's BASE_URL, so download URLs written for it are answered from
     * the script's folder.
     */
    private static final int FILES_PORT = 18081;
    private final List<ActivityController<?>> pages = new ArrayList<>();
    private Application app;
    private ActivityController<AppActivity> controller;

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output, so log lines appear between the script
        // lines.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // Started before the activity is built, so requests made during launch already have a
        // server to reach.
        EventLogServer.start(app.getString(R.string.eventLogUrl));
        // %016x gives 16 zero-padded hex digits, e.g. 255 becomes 00000000000000ff and a negative
        // long its 16-digit two's-complement form, so each run has a fresh device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        // the device's package installer, which opens APKs
        IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
        apks.addDataType("application/vnd.android.package-archive");
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Registering an activity with an APK view filter lets an install intent resolve, as it
        // would on a device.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apks);
        // setup runs create, start, post-create, resume and visible, so the activity is already
        // resumed before the first script line.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("[start] AppActivity resumed");

        String scriptPath = System.getProperty("script");
        if (scriptPath != null) {
            File script = new File(scriptPath).getAbsoluteFile();
            HttpServer files = serve(script.getParentFile());
            try {
                for (String line : Files.readAllLines(script.toPath())) {
                    // Lines are trimmed first, so indented comments and blank lines are skipped
                    // too.
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("[script] " + line);
                    try {
                        if (line.startsWith("@")) act(line.substring(1));
                        else call(line);
                    } catch (Exception e) {
                        // Reflective calls wrap the method's own exception in
                        // InvocationTargetException, so its cause is printed instead.
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        System.out.println("[script] failed: " + cause);
                    }
                    // Runs even after a failed line, so work it posted and activities it started
                    // are still handled before the next line.
                    settle();
                }
            } finally {
                files.stop(0);
            }
        }
        // Takes the main activity through its remaining lifecycle so its pause, stop and destroy
        // code runs at the end.
        controller.pause().stop().destroy();
        System.out.println("[start] AppActivity destroyed");
    }

    private static HttpServer serve(File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", FILES_PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            // The request path is resolved under the folder, and the reply is 404 unless it names
            // a regular file whose canonical path begins with the folder's. A length of -1 tells
            // the server that no body follows.
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
            if (found) Files.copy(file.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        return server;
    }

    // A bridge call: a method of AppActivity by name, then its arguments as a JSON array.
    private void call(String line) throws Exception {
        // For example, 'downloadFile ["u","a.apk"]' splits at the first space into the name
        // downloadFile and a two-element array; a line with no space calls with no arguments.
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        Object target = controller.get();
        Object result = invoke(target, AppActivity.class, name, args);
        System.out.println("[script] " + name + " returned " + result);
    }

    private static Object invoke(Object target, Class<?> type, String name, JSONArray args) throws Exception {
        // Only methods declared on the given class are searched, not inherited ones. Among
        // same-name methods with the same argument count, the first one getDeclaredMethods lists
        // is used.
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int n = 0; n < types.length; n++) values[n] = convert(args.get(n), types[n]);
            // setAccessible lets scripts reach private methods; static methods are invoked with a
            // null target.
            method.setAccessible(true);
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
        }
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == JSONObject.NULL) return null;
        // Numbers narrow through Number and strings are parsed, so 3.9 for an int becomes 3 and
        // "7" becomes 7. JSONObject.NULL becomes null, and any other parameter type gets the
        // value's string form, which for an object or array is its JSON text.
        if (type == int.class || type == Integer.class) return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        if (type == long.class || type == Long.class) return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        if (type == float.class || type == Float.class) return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        // Boolean.parseBoolean gives true only for "true" in any case; any other string gives
        // false.
        if (type == boolean.class || type == Boolean.class) return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        return value.toString();
    }

    // What the user, other apps and the system do.
    private void act(String line) throws Exception {
        // Splits at the first run of whitespace, e.g. "idle 300" gives idle and "300"; with no
        // second word the rest is "".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "result": answerLastStartedForResult(rest); break;
            case "grant": grant(rest.trim()); break;
            case "alarms": fireAlarms(); break;
            case "downloads": completeDownloads(); break;
            case "services": startServices(); break;
            // With no number, idle waits 1000 ms.
            case "idle": idle(rest.isEmpty() ? 1000 : Long.parseLong(rest.trim())); break;
            case "page": pageCalls(rest); break;
            case "dialog": clickDialog(rest.trim()); break;
            default: throw new IllegalArgumentException("unknown action @" + words[0]);
        }
    }

    // @result <resultCode> [extras as a JSON object]
    private void answerLastStartedForResult(String rest) throws Exception {
        // For example, "@result -1 {"k":5}" answers with result code -1 and a string extra k="5";
        // every extra is put as its string form.
        String[] parts = rest.trim().split("\\s+", 2);
        Intent request = lastForResult();
        if (request == null) throw new IllegalStateException("no activity was started for result");
        Intent data = new Intent();
        if (parts.length > 1) {
            JSONObject extras = new JSONObject(parts[1]);
            for (String key : (Iterable<String>) extras::keys) data.putExtra(key, extras.get(key).toString());
        }
        System.out.println("[script] answering " + request + " with " + parts[0]);
        shadowOf(controller.get()).receiveResult(request, Integer.parseInt(parts[0]), data);
    }

    private Intent lastForResult() {
        Intent last = null;
        // Drains every recorded start-for-result and keeps the last one with a non-negative
        // request code that targets another package; the app's own activities are opened by settle
        // instead.
        for (IntentForResult started;
             (started = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode >= 0 && !isOwn(started.intent)) last = started.intent;
        }
        return last;
    }

    private boolean isOwn(Intent intent) {
        // True only for explicit intents whose component is in this app's package; implicit
        // intents have no component and count as outside.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
        if (permission.equals(android.Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            // Install permission is also read through canRequestPackageInstalls, so that flag is
            // set alongside the grant.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
    }

    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Iterates over a copy so that alarms set or removed while firing do not disturb the loop.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            System.out.println("[script] firing alarm at " + alarm.getTriggerAtMs());
            alarms.fireAlarm(alarm);
        }
        // Delivers the broadcasts the alarms sent before listing notifications; every notification
        // posted so far is printed, not only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("[script] notification: " + shown.extras.get(Notification.EXTRA_TITLE) + " / " + shown.extras.get(Notification.EXTRA_TEXT));
        }
    }

    // Does the download manager's part: copies each pending request's URI to its destination and marks it done.
    private void completeDownloads() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Walks ids 0 to getRequestCount()-1 and skips requests already successful or failed, so a
        // repeated @downloads fetches only pending ones.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED) continue;
            // The URI is fetched with java.net.URL, so URLs on the script's file server are read
            // from the script's folder. Any failure marks the request failed instead of stopping
            // the script.
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                File destination = new File(shadow.getDestination().getPath());
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadow.setTotalSize(destination.length());
                shadow.setBytesSoFar(destination.length());
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("[script] download " + id + " done: " + destination);
            } catch (Exception e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
                System.out.println("[script] download " + id + " failed: " + e);
            }
        }
    }

    private void startServices() throws Exception {
        // Each started service is built, created and given one start command with flags 0 and
        // start id 1. An implicit intent is resolved through the package manager to find its
        // class.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.serviceInfo.name;
            System.out.println("[script] starting service " + name);
            Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    // Lets the main looper and the timers run for the given milliseconds.
    private void idle(long millis) throws Exception {
        // Sleeps in real 50 ms steps as well as advancing the looper clock, so background threads
        // get wall time too. For example, idle 120 loops three times and waits 150 ms.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    // @page <method> [arguments as a JSON array]: the web purchase page calls its "hippo" interface.
    private void pageCalls(String rest) throws Exception {
        // Acts on the newest open page.
        ActivityController<?> page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        if (page == null) throw new IllegalStateException("no web page is open");
        // Takes the WebView as the first child of the content frame, which is where
        // PurchaseActivity's setContentView puts it.
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        Object hippo = shadowOf(webView).getJavascriptInterface("hippo");
        String[] parts = rest.trim().split("\\s+", 2);
        invoke(hippo, hippo.getClass(), parts[0], new JSONArray(parts.length > 1 ? parts[1] : "[]"));
    }

    private void clickDialog(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog is showing");
        // Any word other than positive clicks the negative button.
        dialog.getButton(button.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    // Runs what is posted to the main looper, opens the app's own activities that were started, closes finished ones.
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Activities outside the app are only printed; the app's own are built with their intent,
        // set up and added to pages.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!isOwn(started)) {
                System.out.println("[script] started " + started + " " + started.getExtras());
                continue;
            }
            System.out.println("[script] opening " + started.getComponent().getShortClassName());
            pages.add(Robolectric.buildActivity(classOf(started), started).setup());
        }
        // Iterates over a copy so finishing pages can be removed inside the loop; each is paused,
        // stopped and destroyed first.
        for (ActivityController<?> page : new ArrayList<>(pages)) {
            if (page.get().isFinishing()) {
                page.pause().stop().destroy();
                pages.remove(page);
                System.out.println("[script] closed " + page.get().getLocalClassName());
            }
        }
        // A second idle runs work posted by the activities just opened or closed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<? extends android.app.Activity> classOf(Intent intent) {
        try {
            // Loads the class named by the intent's component; a class that cannot be found
            // becomes an IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Starts the app fresh for each test in the classes that extend this one, and gives those tests
 * helpers to read what the app did. startApp resets the billing helper and the asset-delivery
 * singleton and sets ANDROID_ID, and only then builds the activity, so the activity starts with a
 * known device id. The helpers read results from Robolectric's captured log: told() returns the
 * bridge's lines, logs(tag) returns any tag's lines, and awaitEventLog polls the event-log server.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.BillingClientHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.igs.slots.casino.games.free.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import server.EventLogServer;

/** Starts the app as Android does, with the event-log server stand-in running and a device ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String ANDROID_ID = "9774d56d682e549c";
    /**
     * DEVICE_UUID is ANDROID_ID's 16 hex digits written twice and grouped 8-4-4-4-12, the value
     * the tests expect every device id to take.
     */
    static final String DEVICE_UUID = "9774d56d-682e-549c-9774-d56d682e549c";

    protected Application app;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EventLogServer.start(app.getString(R.string.eventLogUrl));
        // Every test starts with a 200 answer, and a test that wants an error sets a different
        // answer afterwards.
        EventLogServer.answerWith(200);
        BillingClientHelper.reset();
        PlayAssetDeliveryMgr.DestoryInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // Takes the activity through pause, stop and destroy, so its teardown code runs after each
        // test.
        controller.pause().stop().destroy();
    }

    /** Runs what is waiting on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every script line that the game was told, oldest first. */
    protected static List<String> told() {
        // Script lines are seen only because the bridge logs them under
        // CocosJavascriptJavaBridge.TAG.
        return ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Waits up to five seconds for the event-log server to receive a query that matches. */
    protected static String awaitEventLog(Predicate<String> matches) throws InterruptedException {
        // The whole list of received queries is scanned on each pass and the first match is
        // returned; null means nothing matched after all 100 passes.
        for (int n = 0; n < 100; n++) {
            for (String query : EventLogServer.received()) {
                if (matches.test(query)) return query;
            }
            Thread.sleep(50);
        }
        return null;
    }
}

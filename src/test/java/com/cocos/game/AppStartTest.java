/*
 * Checks what launching AppActivity through GameTestBase leaves behind: the static instance, the
 * device id from Java, the log lines of the analytics and SDK wrappers, and a request carrying
 * EventID=10000 and the device id that reaches the event-log server.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest extends GameTestBase {
    @Test
    public void startSetsUpAndSendsTheLaunchEvent() throws Exception {
        assertSame(activity, AppActivity.s_instanceApp);
        assertEquals(DEVICE_UUID, AppActivity.getDeviceIdFromJava());
        assertTrue(logs("FirebaseAnalytics").contains("logEvent app_open {}"));
        assertTrue(logs("AppsFlyer").contains("logEvent af_login {}"));
        assertTrue(logs("SDKWrapper").contains("onResume"));
        String launch = awaitEventLog(q -> q.startsWith("EventID=10000&") && q.contains("DeviceID=" + DEVICE_UUID));
        assertNotNull("the launch event reaches the event-log server", launch);
    }
}

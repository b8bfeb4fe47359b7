/*
 * Checks AppActivity's play-asset-delivery path by running it on the main looper and reading what
 * it reports to the game from the bridge log. packSource points the system property
 * play.assetpacks.source at a temporary folder. Each test then asks for a pack by name and moves
 * the looper on with step() or idle(). Answers arrive as ODRMgr.onODRAck lines, which lastTold
 * picks up, while progress and byte counts come from AppActivity's static getters. Both properties
 * are cleared after each test, so a source or wifi setting does not carry into the next test.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class AssetDeliveryTest extends GameTestBase {
    private static final String SUCCESS = "ODRMgr.onODRAck(`success`)";

    // The store's source of packs: "level1" holds one file of the size that PADList.json gives.
    private void packSource() throws Exception {
        File source = Files.createTempDirectory("packs").toFile();
        File level1 = new File(source, "level1");
        level1.mkdirs();
        // The progress checks below are fractions of these 1024 bytes, so 512 completed bytes
        // means 0.5.
        Files.write(new File(level1, "level1.bin").toPath(), new byte[1024]);
        System.setProperty("play.assetpacks.source", source.getAbsolutePath());
    }

    @After
    public void clearSettings() {
        System.clearProperty("play.assetpacks.source");
        System.clearProperty("play.assetpacks.waitForWifi");
    }

    /**
     * Moves the main looper's clock on by 100 ms and runs whatever falls due in that time. The
     * first test needs four of these to finish, reading 0.25 and 0.5 after the first two.
     */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String lastTold() {
        List<String> told = told();
        // Gives an empty string rather than throwing when nothing has been told yet, so
        // assertEquals still reports the line it expected.
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    @Test
    public void packIsFetchedWithProgressAndSizes() throws Exception {
        packSource();
        AppActivity.getAssetsFromPAD("level1");
        // The total is known as soon as the request is made, before the looper has run anything.
        assertEquals(1024, AppActivity.getODRTotalSize());
        idle();
        // idle runs only what is due now, so no looper time has passed and progress is still zero.
        assertEquals(0f, AppActivity.getPADProgress(), 0f);
        step();
        assertEquals(0.25f, AppActivity.getPADProgress(), 0.001f);
        step();
        assertEquals(0.5f, AppActivity.getPADProgress(), 0.001f);
        assertEquals(512, AppActivity.getODRCompleteSize());
        step();
        float transferring = AppActivity.getPADProgress();
        // Nothing runs on the looper between these two reads, so during transfer the progress must
        // grow from one call to the next and not only on looper steps.
        assertTrue("rises while transferring", transferring > 0.5f && AppActivity.getPADProgress() > transferring);
        assertTrue(AppActivity.getODRCompleteSize() > 512);
        step();
        assertEquals(SUCCESS, lastTold());
        assertEquals(1.0f, AppActivity.getPADProgress(), 0f);
        File delivered = new File(AppActivity.getPADAssetPath("level1"));
        assertTrue(new File(delivered, "level1.bin").isFile());
    }

    @Test
    public void deliveredPackAnswersAtOnceAndAMissingOneFails() throws Exception {
        packSource();
        AppActivity.getAssetsFromPAD("level1");
        // One second is ten 100 ms steps, well past the four the first test needs, so level1 is
        // delivered by this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int told = told().size();
        AppActivity.getAssetsFromPAD("level1");
        // For a pack that is already delivered, the answer is told during the call itself, before
        // any idle, and as exactly one line.
        assertEquals(told + 1, told().size());
        assertEquals(SUCCESS, lastTold());
        idle();
        assertEquals("no new fetch", told + 1, told().size());

        AppActivity.getAssetsFromPAD("nosuchpack");
        idle();
        assertEquals("ODRMgr.onODRAck(`-2`)", lastTold());

        // With the source property cleared, even the level1 pack delivered above fails: the state
        // request throws, and the exception's text is what the game is told.
        System.clearProperty("play.assetpacks.source");
        AppActivity.getAssetsFromPAD("level1");
        idle();
        assertTrue("a failed state request is told", lastTold().startsWith("ODRMgr.onODRAck(`java.lang.IllegalStateException"));
    }

    @Test
    public void waitingForWifiAsksOnceAndRefusalCancels() throws Exception {
        packSource();
        System.setProperty("play.assetpacks.waitForWifi", "true");
        AppActivity.getAssetsFromPAD("level1");
        step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling and asking again must not add a second prompt; the count of shown dialogs
        // stays at one.
        PlayAssetDeliveryMgr.GetInstance().Cancel("level1");
        AppActivity.getAssetsFromPAD("level1");
        step();
        assertEquals("asked once", 1, ShadowDialog.getShownDialogs().size());
        // Refusing the wifi prompt ends the request with a Cancel ack, and no success line is told
        // at any point.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("ODRMgr.onODRAck(`Cancel`)", lastTold());
        assertFalse(told().contains(SUCCESS));
    }
}

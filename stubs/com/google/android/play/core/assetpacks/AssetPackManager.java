// Stand-in for Play Asset Delivery's asset pack manager: the store's delivery is not here, so this working
// replacement delivers a pack from a local folder into the app's storage (files/assetpacks/<pack>), reporting
// its states to the listeners in the store's order, a step each 100 ms of the main looper's clock:
// pending 1, downloading 2 (half, then all bytes), transferring 3, completed 4; failed 5 with error -2 when the
// source lacks the pack; canceled 6; waiting for Wi-Fi 7, until the cellular-data dialog is accepted.
// Settings (system properties): play.assetpacks.source, the folder holding one folder per pack (unset, the store
// is not on the device and state requests fail);
// play.assetpacks.waitForWifi=true, the device is on mobile data and the store waits for Wi-Fi.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Copies packs from a local folder on a main-looper schedule instead of downloading them, and
 * cancel and removePack return nothing, where Play returns the new pack states and a Task.
 */
public class AssetPackManager {
    private static final String TAG = "AssetPackManager";
    static final int PACK_UNAVAILABLE = -2;
    static final int NETWORK_ERROR = -6;
    private static final long STEP_MS = 100;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AssetPackState> inProgress = new HashMap<>();
    private final Set<String> waitingForWifi = new HashSet<>();
    private boolean cellularAccepted;

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    private File source(String name) {
        String folder = System.getProperty("play.assetpacks.source");
        return folder == null ? null : new File(folder, name);
    }

    private File delivered(String name) {
        return new File(new File(context.getFilesDir(), "assetpacks"), name);
    }

    private static long sizeOf(File folder) {
        if (folder == null || !folder.isDirectory()) return 0;
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    private AssetPackState stateOf(String name) {
        AssetPackState state = inProgress.get(name);
        if (state != null) return state;
        long size = sizeOf(source(name));
        return delivered(name).isDirectory()
                ? new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size)
                : new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, size, 0);
    }

    public Task<AssetPackStates> getPackStates(List<String> names) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : names) states.put(name, stateOf(name));
        Task<AssetPackStates> task = new Task<>();
        if (System.getProperty("play.assetpacks.source") == null) {
            task.fail(new IllegalStateException("the store is not on this device"));
            return task;
        }
        task.complete(new AssetPackStates(states));
        return task;
    }

    public Task<AssetPackStates> fetch(List<String> names) {
        for (String name : names) fetch(name);
        return getPackStates(names);
    }

    private void fetch(String name) {
        File source = source(name);
        // A second fetch of a pack already under way does nothing, so its queued steps stay as
        // they were.
        if (inProgress.containsKey(name)) return;
        if (source == null || !source.isDirectory()) {
            report(new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0), 0);
            return;
        }
        long total = sizeOf(source);
        report(new AssetPackState(name, AssetPackStatus.PENDING, 0, total, 0), 0);
        // Only this manager keeps the acceptance of the dialog, so its later fetches start at
        // once, while a fresh manager waits again.
        if (Boolean.getBoolean("play.assetpacks.waitForWifi") && !cellularAccepted) {
            waitingForWifi.add(name);
            report(new AssetPackState(name, AssetPackStatus.WAITING_FOR_WIFI, 0, total, 0), STEP_MS);
            return;
        }
        download(name, source, total, STEP_MS);
    }

    private void download(String name, File source, long total, long at) {
        report(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, total, total / 2), at);
        report(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, total, total), at + STEP_MS);
        report(new AssetPackState(name, AssetPackStatus.TRANSFERRING, 0, total, total), at + 2 * STEP_MS);
        handler.postDelayed(() -> {
            // A pack canceled during the three queued steps is not copied at all.
            if (!inProgress.containsKey(name)) return;
            try {
                copy(source.toPath(), delivered(name).toPath());
                finish(new AssetPackState(name, AssetPackStatus.COMPLETED, 0, total, total));
            } catch (IOException e) {
                Log.e(TAG, "transfer of " + name + " failed", e);
                finish(new AssetPackState(name, AssetPackStatus.FAILED, NETWORK_ERROR, total, total));
            }
        }, at + 3 * STEP_MS);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Queues one state update; a pack canceled in the meantime reports nothing more.
    private void report(AssetPackState state, long delayMs) {
        int status = state.status();
        if (status != AssetPackStatus.FAILED) inProgress.put(state.name(), state);
        handler.postDelayed(() -> {
            // A failed state is never stored, so it is reported even with no entry, while any
            // other state is dropped once its pack has been canceled.
            if (inProgress.get(state.name()) == null && status != AssetPackStatus.FAILED) return;
            notifyListeners(state);
        }, delayMs);
    }

    private void finish(AssetPackState state) {
        inProgress.remove(state.name());
        notifyListeners(state);
    }

    private void notifyListeners(AssetPackState state) {
        Log.d(TAG, "state " + state);
        for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
    }

    public void cancel(List<String> names) {
        for (String name : names) {
            AssetPackState state = inProgress.get(name);
            if (state == null) continue;
            waitingForWifi.remove(name);
            finish(new AssetPackState(name, AssetPackStatus.CANCELED, 0, state.totalBytesToDownload(),
                    state.bytesDownloaded()));
        }
    }

    public void removePack(String name) {
        File folder = delivered(name);
        if (!folder.isDirectory()) return;
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            List<Path> all = new ArrayList<>();
            files.forEach(all::add);
            for (int n = all.size() - 1; n >= 0; n--) Files.delete(all.get(n));
        } catch (IOException e) {
            Log.e(TAG, "remove of " + name + " failed", e);
        }
    }

    public AssetPackLocation getPackLocation(String name) {
        File folder = delivered(name);
        return folder.isDirectory() ? new AssetPackLocation(folder.getAbsolutePath()) : null;
    }

    // The store's cellular-data dialog: accepted (-1), the packs waiting for Wi-Fi go on; refused, 0.
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setTitle("Download over mobile data?")
                .setPositiveButton("Use mobile data", (dialog, which) -> {
                    cellularAccepted = true;
                    task.complete(Activity.RESULT_OK);
                    for (String name : new ArrayList<>(waitingForWifi)) {
                        waitingForWifi.remove(name);
                        AssetPackState state = inProgress.get(name);
                        // The download starts with no delay, so the first DOWNLOADING state
                        // follows the dialog at once and the copy comes three steps later.
                        download(name, source(name), state.totalBytesToDownload(), 0);
                    }
                })
                .setNegativeButton("Wait for Wi-Fi", (dialog, which) -> task.complete(Activity.RESULT_CANCELED))
                .show();
        return task;
    }
}

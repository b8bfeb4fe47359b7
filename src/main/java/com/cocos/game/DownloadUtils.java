/*
 * Downloads a file with the Android DownloadManager and reports its progress to a callback.
 * startDownload enqueues the url plus the name into the app's external Downloads directory, then
 * starts a Timer that calls checkStatus at once and every 500 ms after. Each poll queries the row
 * for the stored download id and passes status, bytes so far and total size to the callback on the
 * timer's thread. Polling ends after the download succeeds or fails, or the row cannot be read,
 * and each of these cases still gets one last callback.
 */
package com.cocos.game;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadUtils {

    public interface DownloadStatusCallback {
        /**
         * status is a DownloadManager STATUS_* constant; cur and total are -1 when no row could be
         * read, and total may also be -1 while the server has not sent a size.
         */
        void onUpdate(DownloadUtils downloader,int status, int cur, int total);
    }
    private Context _activity;

    private DownloadManager _downloadManager;

    private String _name;

    private String _url;

    /**
     * Stays -1 if no DownloadManager could be obtained; the cursor is then null and the first poll
     * reports STATUS_FAILED.
     */
    private long _downloadId = -1;

    private DownloadStatusCallback _callback;

    private Timer _timer = null;

    private final String tag = "DownloadUtils";

    public DownloadUtils (Context context,String url,String name, DownloadStatusCallback callback) {
        _activity = context;
        _name = name;
        _url = url;
        _callback = callback;
    }

    // Polled by the timer; stops polling once the download has succeeded or failed, or is not there.
    private void checkStatus(Timer timer) {
        Log.i(tag,"checkStatus");
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(getDownloadId());
        Cursor cursor = _downloadManager != null ? _downloadManager.query(query) : null;
        int [] bytesAndStatus = new int[]{-1, -1};
        if (cursor != null && cursor.moveToFirst()) {
            bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            Log.d("checkStatus->", String.format("%d:%d", bytesAndStatus[0], bytesAndStatus[1]));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            Log.d("status->", String.valueOf(status));
            // Pending, running and paused downloads keep the timer going, and the callback still
            // fires on every tick with that status.
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                case DownloadManager.STATUS_FAILED:
                    if(timer != null) {
                        timer.cancel();
                    }
                    break;
            }
            Log.d("status->", "executive ->Update callback");
            // Cancelling the timer from its own task lets this run finish, so the final status
            // reaches the callback once.
            _callback.onUpdate(this, status, bytesAndStatus[0],bytesAndStatus[1]);
        } else {
            if(timer != null) {
                timer.cancel();
            }
            _callback.onUpdate(this, DownloadManager.STATUS_FAILED, bytesAndStatus[0],bytesAndStatus[1]);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void downloadAPK(String url, String appName) {
        Log.i(tag,"downloadAPK:" + url + appName);
        // The request URL is the plain concatenation of url and appName, so url must end with the
        // path separator; appName is also the saved file name.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url + appName));
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        int networkAll = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        request.setAllowedNetworkTypes(networkAll);
        request.setDestinationUri(Uri.fromFile(new File(_activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), appName)));
        if (_downloadManager == null) {
            _downloadManager = (DownloadManager)_activity.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (_downloadManager != null) {
            _downloadId = _downloadManager.enqueue(request);
        }
        // Each call creates its own Timer, and the first poll runs with no delay.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkStatus(timer);
            }
        }, 0, 500);
    }

    public long getDownloadId() {
        return _downloadId;
    }

    public void startDownload() {
        downloadAPK(_url, _name);
    }
}

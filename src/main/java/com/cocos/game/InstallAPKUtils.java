/*
 * Starts the system package installer for an APK path. It uses a FileProvider content URI with a
 * read grant on Android 7 and later, and a file URI before that. On Android 8 and later, if the
 * app may not install unknown apps, it opens that settings screen under the permission request
 * code instead, and nothing is installed; installAPK has to be called again once permission is
 * granted. The two request codes let the activity tell the two results apart.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class InstallAPKUtils {

    private final Activity _activity;
    private int _requestInstallCode;
    private int _requestInstallPermissionCode;

    public InstallAPKUtils(Activity activity,int installCode, int installPermissionCode) {
        _activity = activity;
        _requestInstallCode = installCode;
        _requestInstallPermissionCode = installPermissionCode;
    }

    private void startInstallPermissionSettingActivity(String apkPath) {
        // The "package:" URI opens the unknown-sources setting for this app only.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+ _activity.getPackageName()));
        _activity.startActivityForResult(intent, _requestInstallPermissionCode);
    }

    public void installAPK(String apkPath) {
        File apkFile = null;
        if (!TextUtils.isEmpty(apkPath)) {
            apkFile = new File(Uri.parse(apkPath).getPath());
        }
        if (apkFile == null) {
            return;
        }

        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NOTE 注意修改 authority必须跟manifest注册的一致
                String authority = _activity.getPackageName() + ".fileprovider";
                // getUriForFile throws if the file lies outside the provider's configured paths;
                // the catch below only prints it.
                Uri contentUri = FileProvider.getUriForFile(_activity, authority, apkFile);
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!_activity.getPackageManager().canRequestPackageInstalls()) {
                        startInstallPermissionSettingActivity(apkPath);
                        return;
                    }
                }
            } else {
                install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }

            // Launching only when some activity resolves the intent avoids an
            // ActivityNotFoundException; with no match the call does nothing.
            List resInfoList = _activity.getPackageManager().queryIntentActivities(install, 0);
            if(resInfoList.size() > 0)
            {
                _activity.startActivityForResult(install, _requestInstallCode);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}

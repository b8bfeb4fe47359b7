// Stand-in for the Facebook SDK's share dialog (sharing is the Facebook app's, not rebuilt here): hands the link or
// the photo to the Facebook app's share screen.
package com.facebook.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void shareLink(Uri link) {
        activity.startActivity(new Intent(ACTION_SHARE).putExtra("link", link));
    }

    public void sharePhoto(Bitmap photo) {
        activity.startActivity(new Intent(ACTION_SHARE).putExtra("photo", photo));
    }
}

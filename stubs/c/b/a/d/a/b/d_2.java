// Stand-in for Play's in-app review manager (the store's review service is not rebuilt here): hands out a review
// info and logs the review flow that is launched with it.
package c.b.a.d.a.b;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import c.b.a.c.h.i;

public class d_2 {
    public static final String TAG = "ReviewManager";

    public static d_2 a(Context context) {
        return new d_2();
    }

    public i<b_2> b() {
        b_2 info = new b_2();
        Log.i(TAG, "requestReviewFlow " + info);
        i<b_2> task = new i<>();
        task.complete(info);
        return task;
    }

    public i<Void> a(Activity activity, b_2 info) {
        Log.i(TAG, "launchReviewFlow " + info + " on " + activity.getClass().getSimpleName());
        i<Void> task = new i<>();
        task.complete(null);
        return task;
    }
}

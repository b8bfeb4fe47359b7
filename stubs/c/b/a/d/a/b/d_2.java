// Stand-in for Play's in-app review manager (the store's review service is not rebuilt here): hands out a review
// info and logs the review flow that is launched with it.
package c.b.a.d.a.b;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class d_2 {
    public static final String TAG = "ReviewManager";

    public static d_2 a(Context context) {
        return new d_2();
    }

    public Task<b_2> b() {
        b_2 info = new b_2();
        Log.i(TAG, "requestReviewFlow " + info);
        Task<b_2> task = new Task<>();
        task.complete(info);
        return task;
    }

    public Task<Void> a(Activity activity, b_2 info) {
        Log.i(TAG, "launchReviewFlow " + info + " on " + activity.getClass().getSimpleName());
        Task<Void> task = new Task<>();
        task.complete(null);
        return task;
    }
}

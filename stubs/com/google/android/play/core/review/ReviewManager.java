// Stand-in for Play's in-app review manager (the store's review service is not rebuilt here): hands out a review
// info and logs the review flow that is launched with it.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public static final String TAG = "ReviewManager";

    public Task<ReviewInfo> requestReviewFlow() {
        ReviewInfo info = new ReviewInfo();
        Log.i(TAG, "requestReviewFlow " + info);
        Task<ReviewInfo> task = new Task<>();
        task.complete(info);
        return task;
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.i(TAG, "launchReviewFlow " + info + " on " + activity.getClass().getSimpleName());
        Task<Void> task = new Task<>();
        task.complete(null);
        return task;
    }
}

// Stand-in for Firebase Cloud Messaging (Google's service is not reached from here): makes the app's registration
// token once and keeps it; as Firebase does, it hands a newly made token to the app's messaging service.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        boolean made;
        synchronized (this) {
            made = token == null;
            if (made) token = UUID.randomUUID().toString().replace("-", "");
        }
        if (made) {
            Application app = ActivityThread.currentApplication();
            app.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                    .setPackage(app.getPackageName())
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
        Task<String> task = new Task<>();
        task.complete(token);
        return task;
    }
}

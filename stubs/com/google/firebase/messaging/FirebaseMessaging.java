// Stand-in for Firebase Cloud Messaging (Google's service is not reached from here): makes the app's registration
// token once and keeps it; as Firebase does, it hands a newly made token to the app's messaging service.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;

import c.b.a.c.h.i;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging f() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public i<String> i() {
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
        i<String> task = new i<>();
        task.complete(token);
        return task;
    }
}

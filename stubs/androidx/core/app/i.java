// Stand-in for AndroidX NotificationCompat under the shortened names that the app's code calls: the builder
// hands on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class i {
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 m(int priority) { builder.setPriority(priority); return this; }
        public e_2 l(CharSequence title) { builder.setContentTitle(title); return this; }
        public e_2 k(CharSequence text) { builder.setContentText(text); return this; }
        public e_2 i(CharSequence info) { builder.setContentInfo(info); return this; }
        public e_2 j(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public e_2 f(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public e_2 v(int icon) { builder.setSmallIcon(icon); return this; }
        public e_2 p(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public Notification b() {
            return builder.build();
        }
    }
}

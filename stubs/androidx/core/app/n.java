// Stand-in for AndroidX TaskStackBuilder under the shortened names that the app's code calls: hands on to the
// framework's TaskStackBuilder.
package androidx.core.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class n {
    private final TaskStackBuilder stack;

    private n(TaskStackBuilder stack) {
        this.stack = stack;
    }

    public static n k(Context context) {
        return new n(TaskStackBuilder.create(context));
    }

    public n j(Class<?> activity) {
        stack.addParentStack(activity);
        return this;
    }

    public n d(Intent intent) {
        stack.addNextIntent(intent);
        return this;
    }

    public PendingIntent n(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}

// Stand-in for AndroidX ContextCompat under the shortened names that the app's code calls: the permission check
// hands on to the framework.
package b.f.e;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

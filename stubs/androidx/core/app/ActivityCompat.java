// Stand-in for androidx.core.app.ActivityCompat (an AAR no reachable registry serves as a jar):
// only the member the SDK calls, done with the platform API it wraps.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}

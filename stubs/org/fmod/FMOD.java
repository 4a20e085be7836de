// Stand-in for FMOD's Java class (no registry serves it): init and close, as
// MainActivity calls them, each logged.
package org.fmod;

import android.app.Activity;
import android.util.Log;

public class FMOD {
    private static final String TAG = "FMOD";

    public static void init(Activity activity) {
        Log.i(TAG, "init");
    }

    public static void close() {
        Log.i(TAG, "close");
    }
}

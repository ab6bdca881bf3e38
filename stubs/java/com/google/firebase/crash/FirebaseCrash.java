// Stand-in for Firebase Crash Reporting (a crash-report service, not rebuilt here): report(Throwable)
// writes the error to the log instead of sending it anywhere.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}

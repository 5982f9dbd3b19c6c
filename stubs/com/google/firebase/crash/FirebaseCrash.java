/*
 * Stand-in for Firebase Crash Reporting, a Google service not served on Maven Central:
 * reports are written to the Android log and go nowhere else.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}

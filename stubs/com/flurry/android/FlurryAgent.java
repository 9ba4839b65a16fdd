// Stand-in for Flurry analytics: logs what it is given and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void onStartSession(Context context) {
        Log.i("FlurryAgent", "onStartSession " + context.getPackageName());
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "onEndSession " + context.getPackageName());
    }

    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", "logEvent " + eventId);
    }
}

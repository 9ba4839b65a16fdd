// Stand-in for Adjust attribution: logs what it is given and sends nothing.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void onResume() {
        Log.i("Adjust", "onResume");
    }

    public static void onPause() {
        Log.i("Adjust", "onPause");
    }
}

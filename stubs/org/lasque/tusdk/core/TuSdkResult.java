// Stand-in for the TuSdk photo editor's TuSdkResult: what an editing component hands back.
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

public class TuSdkResult {
    public Bitmap image;
}

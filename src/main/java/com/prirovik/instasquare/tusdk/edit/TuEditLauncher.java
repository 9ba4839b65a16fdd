/*
 * Builds, fills and shows the editing component in one call. Nothing is kept, so each launch
 * stands alone.
 */
package com.prirovik.instasquare.tusdk.edit;

import android.app.Activity;
import android.graphics.Bitmap;

import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * Opens TuSdk's photo editor on a bitmap; the delegate gets the edited result.
 */
public class TuEditLauncher {
    public void launch(Activity activity, Bitmap image, TuSdkComponent.TuSdkComponentDelegate delegate) {
        new TuSdkComponent(activity, delegate).setImage(image).showComponent();
    }
}

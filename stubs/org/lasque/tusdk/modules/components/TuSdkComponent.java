// Stand-in for the TuSdk photo editor's editing component. The whole editing SDK with its own
// renderer is not rebuilt here: the component finishes at once, as if the person tapped Done
// without changes, handing back a copy of the given image, or a result without one.
package org.lasque.tusdk.modules.components;

import android.app.Activity;
import android.graphics.Bitmap;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public class TuSdkComponent {
    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }

    private final Activity activity;
    private final TuSdkComponentDelegate delegate;
    private Bitmap image;

    public TuSdkComponent(Activity activity, TuSdkComponentDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    public TuSdkComponent setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public void showComponent() {
        TuSdkResult result = new TuSdkResult();
        if (image != null) {
            result.image = image.copy(image.getConfig(), true);
        }
        delegate.onComponentFinished(result, null, new TuFragment(activity));
    }
}

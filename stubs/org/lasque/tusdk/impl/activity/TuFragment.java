// Stand-in for the TuSdk photo editor's TuFragment: the editor screen that a component last showed.
package org.lasque.tusdk.impl.activity;

import android.app.Activity;

public class TuFragment {
    private final Activity activity;

    public TuFragment(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}

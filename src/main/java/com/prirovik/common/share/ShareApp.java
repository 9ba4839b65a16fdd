/*
 * Immutable record of one share target found by the package manager. It holds what the grid shows
 * and the package and activity names that an explicit intent needs.
 */
package com.prirovik.common.share;

import android.graphics.drawable.Drawable;

/**
 * An app that can receive an image, and the activity of it to send to.
 */
public class ShareApp {
    public final CharSequence label;
    public final Drawable icon;
    public final String packageName;
    public final String activityName;

    public ShareApp(CharSequence label, Drawable icon, String packageName, String activityName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.activityName = activityName;
    }
}

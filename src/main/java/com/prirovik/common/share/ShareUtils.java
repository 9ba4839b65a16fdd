/*
 * Lists the installed activities that accept an image through ACTION_SEND and sends a photo file
 * to one of them. The package matched by FACEBOOK_PACKAGE goes through FacebookShareHelper instead
 * of an intent.
 */
package com.prirovik.common.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * The apps that take an image sent with ACTION_SEND.
     */
    public List<ShareApp> getShareApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ShareApp> apps = new ArrayList<>();
        // Flags 0 asks for every match, in the package manager's order; each ResolveInfo becomes
        // one ShareApp.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            apps.add(new ShareApp(info.loadLabel(pm), info.loadIcon(pm),
                    info.activityInfo.packageName, info.activityInfo.name));
        }
        return apps;
    }

    /**
     * Sends the photo at path to the app; Facebook's goes through its SDK.
     */
    public void share(Activity activity, String path, FacebookShareHelper facebookShare, ShareApp app) {
        // Only the package name is compared, so every activity of that package takes the SDK path
        // and its activityName is not used.
        if (FACEBOOK_PACKAGE.equals(app.packageName)) {
            facebookShare.share(path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // Naming the class makes the intent explicit, so it goes straight to the chosen activity
        // with no system chooser.
        intent.setClassName(app.packageName, app.activityName);
        activity.startActivity(intent);
    }
}

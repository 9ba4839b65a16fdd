/*
 * Wraps the Facebook SDK share dialog for one activity. The constructor builds the dialog and ties
 * the caller's callback to it. share turns a local file path into a photo post and opens the
 * dialog with it.
 */
package com.prirovik.common.share;

import android.app.Activity;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

/**
 * Shares a photo through the Facebook SDK's share dialog, which answers the given callback.
 */
public class FacebookShareHelper {
    private final ShareDialog shareDialog;

    public FacebookShareHelper(Activity activity, FacebookCallback<Sharer.Result> callback) {
        shareDialog = new ShareDialog(activity);
        // A fresh callback manager is created for this registration and is not kept anywhere else
        // in this class.
        shareDialog.registerCallback(CallbackManager.Factory.create(), callback);
    }

    public void share(String path) {
        // The path becomes a file Uri; whether the file exists is not checked here.
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(path))).build();
        shareDialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());
    }
}

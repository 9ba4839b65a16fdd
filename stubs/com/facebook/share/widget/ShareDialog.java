// Stand-in for the Facebook SDK's ShareDialog: there is no Facebook app here, so a share answers
// at once through the registered callback, a success when the content holds a photo.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * callbackManager is ignored here, whereas in the Facebook SDK answers reach the callback
     * through its onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(SharePhotoContent content) {
        if (content.holdsPhoto()) {
            callback.onSuccess(new Sharer.Result());
        } else {
            callback.onError(new FacebookException("The content holds no photo"));
        }
    }
}

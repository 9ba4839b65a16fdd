// Stand-in for the Facebook SDK's SharePhoto: one photo of a share, named by its Uri.
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto {
    final Uri imageUrl;

    SharePhoto(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public static class Builder {
        private Uri imageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(imageUrl);
        }
    }
}

// Stand-in for the Facebook SDK's SharePhotoContent: the photos that a share dialog posts.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent {
    private final List<SharePhoto> photos;

    SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    /**
     * Not in the Facebook SDK: true if any photo has a non-null Uri.
     */
    public boolean holdsPhoto() {
        for (SharePhoto photo : photos) {
            if (photo.imageUrl != null) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}

// Stand-in for Facebook's photo share content (sharing can't be reached here).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no getPhotos, unlike the library.
 */
public class SharePhotoContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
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

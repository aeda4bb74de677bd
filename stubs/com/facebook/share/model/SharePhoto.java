// Stand-in for Facebook's shared photo (sharing can't be reached here).
package com.facebook.share.model;

import android.net.Uri;

/**
 * This stub stores the values but has no getters, unlike the library's getImageUrl, getCaption and
 * getUserGenerated.
 */
public class SharePhoto {
    private final Uri imageUrl;
    private final String caption;
    private final boolean userGenerated;

    private SharePhoto(Builder builder) {
        imageUrl = builder.imageUrl;
        caption = builder.caption;
        userGenerated = builder.userGenerated;
    }

    public static class Builder {
        private Uri imageUrl;
        private String caption;
        private boolean userGenerated;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}

// Stand-in for Facebook's share API (sharing can't be reached here): every share reports an error to its callback.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareApi {
    public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
        fail(callback);
    }

    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        fail(callback);
    }

    private static void fail(FacebookCallback<Sharer.Result> callback) {
        if (callback != null) callback.onError(new FacebookException("Facebook sharing can't be reached"));
    }
}

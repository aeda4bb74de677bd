// Stand-in for Facebook's Graph request (Graph API can't be reached here): completes with an error on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(new FacebookException("Facebook can't be reached: " + graphPath));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}

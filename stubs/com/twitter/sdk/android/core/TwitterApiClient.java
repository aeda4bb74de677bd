// Stand-in for Twitter's API client (Twitter can't be reached here): every call fails with an IOException.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.MediaService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Ignores the session, which the real client signs its requests with.
 */
public class TwitterApiClient {
    public TwitterApiClient(TwitterSession session) {
    }

    public StatusesService getStatusesService() {
        return (status, inReplyTo, sensitive, lat, lon, place, coordinates, trimUser, mediaIds) -> new UnreachableCall<>();
    }

    public MediaService getMediaService() {
        return (media, mediaData, owners) -> new UnreachableCall<>();
    }

    private static class UnreachableCall<T> implements Call<T> {
        private boolean executed, canceled;

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            throw new IOException("Twitter can't be reached");
        }

        @Override
        public void enqueue(retrofit2.Callback<T> callback) {
            // Fails at once on the calling thread, where Retrofit on Android posts callbacks to
            // the main thread.
            executed = true;
            callback.onFailure(this, new IOException("Twitter can't be reached"));
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new UnreachableCall<>();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.twitter.com/").build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}

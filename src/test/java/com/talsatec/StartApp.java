/*
 * Starts the stub servers, launches the app's first activity, and prints which screen appears and
 * whether a chat connection is reached.
 */
package com.talsatec;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talsatec.app.activity.MainActivity;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the stubs/ chat and S3 servers on 127.0.0.1, then the app from its
 * manifest (MainApplication, MainActivity) under Robolectric; prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestServer.start();
        // The chat server address is read from the system property wafer.ws.url.
        System.out.println("Chat server: " + System.getProperty("wafer.ws.url"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment shown = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // If MainActivity is finishing, it has handed off to another activity, so that activity's
        // short class name is printed; otherwise the fragment in the container is printed.
        System.out.println("Screen: " + (activity.isFinishing() ? next.getComponent().getShortClassName()
                : activity.getClass().getSimpleName() + " showing " + shown.getClass().getSimpleName()));
        // Blocks until the connection reports a valid socket before printing the result.
        TestServer.await(() -> MainApplication.getConnection().isSocketValid());
        System.out.println("Connected to the chat server: " + MainApplication.getConnection().isSocketValid());
    }
}

/*
 * Drives SampleApp and SampleActivity through create, resume, pause and destroy under Robolectric
 * while a local LogServer counts posts, then prints each received event's action, type and
 * parameters. Each awaitPosts waits up to 10 s for the running total of posts to reach its number.
 */
package com.alrato.sample;

import static org.junit.Assert.assertTrue;

import logserver.LogServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the sample app on Robolectric against the log server stand-in, then prints what the
 * stand-in received: mvn -B test -Dtest=SampleAppRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class SampleAppRun {
    private static LogServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Before the app starts, so that its start-up event reaches the server.
        server = new LogServer(System.getProperty("logserver.keystore"), SampleApp.APP_KEY, SampleApp.APP_SECRET);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // Post 1 is the startup event that BBGameAgent.init sends.
        assertTrue(server.awaitPosts(1, 10000));
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).create().start().resume();
        // Post 2 is the onResume event from the resume step.
        assertTrue(server.awaitPosts(2, 10000));
        controller.pause();
        // onPause and the uploaded batch.
        assertTrue(server.awaitPosts(4, 10000));
        controller.get().finish();
        controller.stop().destroy();

        System.out.println("The log server stand-in received:");
        for (JSONObject event : server.events()) {
            // optString prints an empty string for an event without ac_type instead of throwing.
            System.out.println("  " + event.getString("ac_action") + " " + event.optString("ac_type") + " " + event.getJSONObject("ac_param"));
        }
    }
}

package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Debug detection: a debuggable app sends the version check in place of each of its requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class DebugDetectionTest {

    @Test
    public void aDebuggableAppSendsTheVersionCheckInPlaceOfItsRequestsAndRegistersNoUser() throws Exception {
        // The app must be debuggable before the SDK is set up in the ExampleApp constructor.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The static flag is on only while the client is created; the finally block turns it off
        // so later tests are unaffected.
        SecurityController.debugDetection = true;
        final ExampleApp app;
        try {
            app = new ExampleApp();
        } finally {
            SecurityController.debugDetection = false;
        }
        try {
            // result holds the name of the handler method that ended the job.
            assertEquals("authenticationErrorInvalidApplication", app.register("profile").result);
            assertTrue(app.client.getUserProfiles().isEmpty());
            assertTrue(app.server.registeredProfiles().isEmpty());
        } finally {
            app.stop();
        }
    }
}

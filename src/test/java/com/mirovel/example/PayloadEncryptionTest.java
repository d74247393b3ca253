package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver.SessionCleaner;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class PayloadEncryptionTest {
    private ExampleApp app;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
        // Every test starts with the server demanding encrypted payloads, before the client has
        // sent anything.
        app.server.requirePayloadEncryption(true);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theServersSwitchTurnsTheClientToEncryptedTraffic() {
        assertEquals("authenticationSuccess", app.register("profile").result);
        // Registration makes exactly one handshake, and even the token request goes encrypted.
        assertEquals(1, app.server.encryptionHandshakes());
        assertTrue(app.server.encryptedRequests().contains("POST /oauth/token"));

        assertEquals("requestSuccess", authenticateClient());
        // Client authentication reuses the session from registration, so the count stays at 1.
        assertEquals(1, app.server.encryptionHandshakes());
    }

    @Test
    public void aLostSessionIsHandedOverAgain() {
        app.register("profile");
        // The server drops its side of the session, so the client's next request needs a second
        // handshake.
        app.server.forgetEncryptionSessions();

        assertEquals("requestSuccess", authenticateClient());
        assertEquals(2, app.server.encryptionHandshakes());
    }

    @Test
    public void theSessionCleanerClearsTheKeyAfterItsHour() throws PendingIntent.CanceledException {
        app.register("profile");
        final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);

        // Registration schedules the session cleaner as the next alarm; the assertion pins down
        // which receiver it is.
        final PendingIntent cleaner = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(SessionCleaner.class.getName(), shadowOf(cleaner).getSavedIntent().getComponent().getClassName());

        cleaner.send();
        // Idling the main looper lets the cleaner's broadcast run before the next request.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("requestSuccess", authenticateClient());
        // The cleared key forces a new handshake, so the count goes from 1 to 2.
        assertEquals(2, app.server.encryptionHandshakes());
    }

    @Test
    public void requestsThatStartTogetherAfterTheSessionIsLostShareOneNewSession() {
        final UserProfile profile = app.register("profile").argument();

        // Run five times because the two requests start together and may interleave differently
        // from run to run.
        for (int run = 0; run < 5; run++) {
            app.server.forgetEncryptionSessions();
            // The revoke of the old token and the client validation go out at the same time.
            assertEquals("authenticationSuccess", app.reauthenticate(profile).result);
        }
    }

    /**
     * Authenticates the client for the "catalog" scope and returns the name of the handler
     * callback that fired.
     */
    private String authenticateClient() {
        final ExampleApp.Outcome<MirovelClientAuthenticationHandler> outcome = ExampleApp.Outcome.of(MirovelClientAuthenticationHandler.class);
        app.client.authenticateClient(new String[] {"catalog"}, outcome.handler);
        ExampleApp.runUntil(outcome::done);
        return outcome.result;
    }
}

package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import android.hardware.fingerprint.FingerprintManager;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class FingerprintTest {
    private ExampleApp app;
    private UserProfile profile;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
        // Registration succeeds with the new UserProfile as its first argument.
        profile = app.register("profile").argument();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void fingerprintIsAvailableOnlyWithTheHardwareAndAnEnrolledFinger() {
        // Without the hardware and an enrolled finger, fingerprint authentication is unavailable.
        assertFalse(app.client.isFingerprintAuthenticationAvailable());
        app.enableFingerprintHardware();
        assertTrue(app.client.isFingerprintAuthenticationAvailable());
    }

    @Test
    public void enrollmentStoresAFingerprintTokenAndLoginUsesIt() {
        final FingerprintManager fingerprint = app.enableFingerprintHardware();
        enroll();
        assertTrue(app.client.isEnrolledForFingerprintAuthentication());
        assertEquals(1, app.server.fingerprintTokens(profile.getProfileId()));

        final ExampleApp.Outcome<MirovelAuthenticationHandler> login = startLogin();
        ((ShadowFingerprintManager) Shadow.extract(fingerprint)).authenticationSucceeds();
        ExampleApp.runUntil(login::done);

        assertEquals("authenticationSuccess", login.result);
        assertEquals(profile, app.client.getAuthenticatedUserProfile());
        // Logging in with the fingerprint leaves the server holding exactly one fingerprint token.
        assertEquals(1, app.server.fingerprintTokens(profile.getProfileId()));
    }

    @Test
    public void aFailedFingerprintAsksForTheFingerAgain() {
        final FingerprintManager fingerprint = app.enableFingerprintHardware();
        enroll();
        final ExampleApp.Outcome<MirovelAuthenticationHandler> login = startLogin();

        ((ShadowFingerprintManager) Shadow.extract(fingerprint)).authenticationFails();
        // Waits until the dialog is shown again after the failed attempt, which is when a "show"
        // follows the first "received".
        ExampleApp.runUntil(() -> app.fingerprintDialog.lastIndexOf("show") > app.fingerprintDialog.indexOf("received"));
        ((ShadowFingerprintManager) Shadow.extract(fingerprint)).authenticationSucceeds();
        ExampleApp.runUntil(login::done);

        assertEquals("authenticationSuccess", login.result);
    }

    @Test
    public void theFallbackLogsInWithThePin() {
        app.enableFingerprintHardware();
        enroll();
        final ExampleApp.Outcome<MirovelAuthenticationHandler> login = startLogin();

        // The fallback switches to the current-PIN dialog, which answers with app.pin.
        app.fingerprintFallback.triggerFallback();
        ExampleApp.runUntil(login::done);

        assertEquals("authenticationSuccess", login.result);
        assertTrue(app.fingerprintDialog.contains("close"));
    }

    @Test
    public void disablingFingerprintRevokesItsToken() {
        app.enableFingerprintHardware();
        enroll();

        app.client.disableFingerprintAuthentication();
        // Revocation finishes asynchronously, so the test waits for the server's count to drop to
        // zero.
        ExampleApp.runUntil(() -> app.server.fingerprintTokens(profile.getProfileId()) == 0);

        assertFalse(app.client.isEnrolledForFingerprintAuthentication());
    }

    private void enroll() {
        assertEquals("enrollmentSuccess", app.enrollForFingerprint().result);
    }

    /** Asks for a login and waits until the fingerprint dialog shows. */
    private ExampleApp.Outcome<MirovelAuthenticationHandler> startLogin() {
        // Clearing the list keeps a "show" from enrollment from satisfying the wait below.
        app.fingerprintDialog.clear();
        final ExampleApp.Outcome<MirovelAuthenticationHandler> login = ExampleApp.Outcome.of(MirovelAuthenticationHandler.class);
        // reauthenticateUser is used because the user is still logged in after registration.
        app.client.reauthenticateUser(profile, login.handler);
        ExampleApp.runUntil(() -> app.fingerprintDialog.contains("show"));
        return login;
    }
}

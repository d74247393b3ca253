package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelDeregisterUserProfileHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Two profiles with different PINs are registered, so each test can show that acting on one leaves
 * the other untouched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class LoginTest {
    private ExampleApp app;
    private UserProfile first;
    private UserProfile second;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
        app.pin = "24681";
        // app.pin must be set before every call that asks for a PIN; register and login answer
        // with whatever it holds at that moment.
        first = app.register("profile").argument();
        app.pin = "58203";
        second = app.register("profile").argument();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void eachUserLogsInWithItsOwnPin() {
        app.pin = "24681";
        assertEquals("authenticationSuccess", app.login(first).result);
        assertEquals(first, app.client.getAuthenticatedUserProfile());

        app.pin = "58203";
        assertEquals("authenticationSuccess", app.login(second).result);
        assertEquals(second, app.client.getAuthenticatedUserProfile());

        app.pin = "24681";
        // After the second profile has logged in, the first still unlocks with its own PIN.
        assertEquals("authenticationSuccess", app.reauthenticate(first).result);
    }

    @Test
    public void aWrongPinCountsAnAttemptAndTheLastOneRemovesTheProfile() {
        app.pin = "11223";
        final ExampleApp.Outcome<?> wrong = app.login(first);
        assertEquals("authenticationErrorInvalidGrant", wrong.result);
        // The first wrong PIN leaves 2 attempts. The second wrong one leaves 1, and the third
        // removes the profile.
        assertEquals(2, wrong.arguments[0]);

        assertEquals("authenticationErrorInvalidGrant", app.login(first).result);
        assertEquals("authenticationErrorTooManyPinFailures", app.login(first).result);
        // Only the profile that ran out of attempts is removed; the second stays registered.
        assertEquals(Collections.singleton(second), app.client.getUserProfiles());
    }

    @Test
    public void aProfileThatIsNotRegisteredGetsItsError() {
        assertEquals("authenticationErrorInvalidProfile", app.login(new UserProfile("abc123")).result);
    }

    @Test
    public void logoutClearsTheTokensAndRevokesThem() {
        final ExampleApp.Outcome<MirovelLogoutHandler> outcome = ExampleApp.Outcome.of(MirovelLogoutHandler.class);
        // The registrations in setUp leave an access token, so logout has one to clear.
        assertNotNull(app.client.getAccessToken());

        app.client.logout(outcome.handler);
        ExampleApp.runUntil(outcome::done);

        assertEquals("logoutSuccess", outcome.result);
        assertNull(app.client.getAuthenticatedUserProfile());
        assertNull(app.client.getAccessToken());
        // Zero on the server means the token was revoked there, not only dropped on the device.
        assertEquals(0, app.server.activeAccessTokens());
    }

    @Test
    public void deregisterUserRemovesOnlyThatProfile() {
        final ExampleApp.Outcome<MirovelDeregisterUserProfileHandler> outcome = ExampleApp.Outcome.of(MirovelDeregisterUserProfileHandler.class);

        app.client.deregisterUser(first, outcome.handler);
        ExampleApp.runUntil(outcome::done);

        assertEquals("onSuccess", outcome.result);
        assertEquals(Collections.singleton(second), app.client.getUserProfiles());
        // The server drops the profile as well, not just the device.
        assertEquals(Collections.singleton(second.getProfileId()), app.server.registeredProfiles());
        app.pin = "58203";
        // Removing the first profile does not affect the second's PIN or token.
        assertEquals("authenticationSuccess", app.login(second).result);
    }

    @Test
    public void disconnectDeregistersTheOnlyProfile() {
        // Deregistering the first profile first leaves the second as the only one, which
        // disconnect then has to remove.
        final ExampleApp.Outcome<MirovelDeregisterUserProfileHandler> deregister = ExampleApp.Outcome.of(MirovelDeregisterUserProfileHandler.class);
        app.client.deregisterUser(first, deregister.handler);
        ExampleApp.runUntil(deregister::done);
        final ExampleApp.Outcome<MirovelDisconnectHandler> outcome = ExampleApp.Outcome.of(MirovelDisconnectHandler.class);

        app.client.disconnect(outcome.handler);
        ExampleApp.runUntil(outcome::done);

        assertEquals("disconnectSuccess", outcome.result);
        assertTrue(app.client.getUserProfiles().isEmpty());
        assertTrue(app.server.registeredProfiles().isEmpty());
        // After disconnect the client itself is no longer registered, not only its profiles.
        assertFalse(app.client.isRegistered());
    }
}

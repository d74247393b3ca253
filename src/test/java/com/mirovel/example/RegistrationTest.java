package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class RegistrationTest {
    /**
     * Each test gets a new ExampleApp in setUp and stops it in tearDown, so no client or server
     * state is shared between tests.
     */
    private ExampleApp app;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void registerUserRegistersAProfileWithItsPin() {
        // register runs the whole sign-in and waits for it; result holds the name of the handler
        // method that answered.
        final ExampleApp.Outcome<MirovelAuthenticationHandler> outcome = app.register("profile");

        assertEquals("authenticationSuccess", outcome.result);
        final UserProfile profile = outcome.argument();
        assertEquals(Collections.singleton(profile), app.client.getUserProfiles());
        assertTrue(app.client.isUserRegistered(profile));
        assertTrue(app.client.isRegistered());
        assertEquals(profile, app.client.getAuthenticatedUserProfile());
        assertNotNull(app.client.getAccessToken());
        assertEquals(profile.getProfileId(), app.client.getUser().getSubject());
        assertTrue(app.server.registeredProfiles().contains(profile.getProfileId()));
    }

    @Test
    public void eachRegistrationAddsAProfile() {
        final UserProfile first = app.register("profile").argument();
        final UserProfile second = app.register("profile").argument();

        // A second registration adds a profile rather than replacing the first one.
        assertFalse(first.equals(second));
        assertEquals(2, app.client.getUserProfiles().size());
        assertEquals(second, app.client.getAuthenticatedUserProfile());
        // With two profiles isRegistered reports false, even though the second profile is the
        // authenticated one.
        assertFalse(app.client.isRegistered());
    }

    @Test
    public void anAppWhoseBinaryTheServerDoesNotExpectRegistersNoUser() throws Exception {
        // The app from setUp is stopped here, since tearDown stops only the one left in the field.
        app.stop();
        app = new ExampleApp("server.p12", "0000000000000000000000000000000000000000000000000000000000000000");

        assertEquals("authenticationErrorInvalidApplication", app.register("profile").result);
        // The server refuses this app, so the client keeps no profile.
        assertTrue(app.client.getUserProfiles().isEmpty());
    }

    @Test
    public void aClientThatTheServerDroppedIsRegisteredAgain() {
        app.register("profile");
        // Once the server has forgotten the client, registering again must register the client
        // anew; only the new profile then exists on either side.
        app.server.forgetClients();

        final ExampleApp.Outcome<MirovelAuthenticationHandler> outcome = app.register("profile");

        assertEquals("authenticationSuccess", outcome.result);
        final UserProfile profile = outcome.argument();
        assertEquals(Collections.singleton(profile), app.client.getUserProfiles());
        assertEquals(Collections.singleton(profile.getProfileId()), app.server.registeredProfiles());
    }

    @Test
    public void anIdTokenSignedWithTheSecondKeyOfTheKeySetIsAccepted() throws Exception {
        // The ID token is then signed with the second key of the published set, so verification
        // must look past the first key.
        app.server.rotateSigningKey();

        final ExampleApp.Outcome<MirovelAuthenticationHandler> outcome = app.register("profile");

        assertEquals("authenticationSuccess", outcome.result);
        final UserProfile profile = outcome.argument();
        assertEquals(profile.getProfileId(), app.client.getUser().getSubject());
    }

    @Test
    public void aCallbackWithAnotherStateIsRefused() {
        // Only the state parameter of the redirect is rewritten, so everything else about the
        // callback stays valid.
        app.redirect = location -> location.replaceAll("state=[^&]*", "state=forged");

        assertEquals("authenticationErrorInvalidState", app.register("profile").result);
        assertNull(app.client.getAuthenticatedUserProfile());
    }

    @Test
    public void anIdTokenThatFailsVerificationLeavesNoTokenInTheSession() {
        // With the signing key withdrawn the ID token cannot be verified, and no access token may
        // remain afterwards.
        app.server.unpublishSigningKey();

        assertEquals("authenticationError", app.register("profile").result);
        assertNull(app.client.getAccessToken());
    }

    @Test
    public void aCodeThatTheServerRefusesRestartsTheSignInWithANewProfile() {
        final AtomicBoolean first = new AtomicBoolean(true);
        // Only the first redirect carries a code that the server refuses; the restarted sign-in
        // gets the real code and ends with a single profile.
        app.redirect = location -> first.getAndSet(false) ? location.replaceAll("code=[^&]*", "code=spent") : location;

        final ExampleApp.Outcome<MirovelAuthenticationHandler> outcome = app.register("profile");

        assertEquals("authenticationSuccess", outcome.result);
        assertEquals(Collections.singleton(outcome.argument()), app.client.getUserProfiles());
    }

    @Test
    public void aRedirectWithTheAppsSchemeAndNoHostIsIgnored() {
        // The single slash leaves the URI with no host, so this is not the app's callback even
        // though the scheme matches.
        app.client.handleAuthorizationCallback(Uri.parse("mirovelexample:/loginsuccess?code=any"));

        assertNull(app.client.getAuthenticatedUserProfile());
    }

    @Test
    public void aCallbackWithAnErrorIsReported() {
        app.server.failAuthorizationWith("invalid_scope");

        assertEquals("authenticationErrorInvalidScope", app.register("profile").result);
        assertTrue(app.server.registeredProfiles().isEmpty());
    }

    @Test
    public void aPinThatBreaksThePolicyIsReportedAndRegistrationStops() {
        app.pin = "13579";
        final ExampleApp.Outcome<MirovelAuthenticationHandler> outcome = ExampleApp.Outcome.of(MirovelAuthenticationHandler.class);

        app.client.registerUser(new String[] {"profile"}, outcome.handler);
        // Waits on the policy report rather than the handler: a refused PIN stops registration
        // without calling the handler, so result stays null.
        ExampleApp.runUntil(() -> !app.pinPolicyReports.isEmpty());

        assertEquals(Arrays.asList("sequence"), app.pinPolicyReports);
        assertNull(outcome.result);
    }

    @Test
    public void authorizeRegistersThroughTheDeprecatedHandler() {
        final ExampleApp.Outcome<MirovelAuthorizationHandler> outcome = ExampleApp.Outcome.of(MirovelAuthorizationHandler.class);

        app.client.authorize(new String[] {"profile"}, outcome.handler);
        ExampleApp.runUntil(outcome::done);

        assertEquals("authorizationSuccess", outcome.result);
        assertTrue(app.client.isRegistered());
    }
}

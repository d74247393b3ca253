package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.mirovel.mobile.sdk.android.library.exception.MirovelClientNotValidatedException;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class PinTest {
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
    public void changePinStoresTheTokenUnderTheNewPin() {
        app.pin = "24681";
        final UserProfile profile = app.register("profile").argument();
        // newPin answers the prompt for the new PIN, while pin still answers the prompt for the
        // current one.
        app.newPin = "58203";
        final ExampleApp.Outcome<MirovelChangePinHandler> outcome = ExampleApp.Outcome.of(MirovelChangePinHandler.class);

        app.client.changePin(outcome.handler);
        ExampleApp.runUntil(outcome::done);

        assertEquals("pinChanged", outcome.result);
        app.pin = "24681";
        // The token is now stored under the new PIN only, so the old PIN gets an invalid grant.
        assertEquals("authenticationErrorInvalidGrant", app.reauthenticate(profile).result);
        app.pin = "58203";
        assertEquals("authenticationSuccess", app.reauthenticate(profile).result);
    }

    @Test
    public void isPinValidNeedsAValidatedClient() throws Exception {
        try {
            // Nothing has been registered yet, so the client has never been validated and has no
            // PIN policy to check against.
            app.client.isPinValid("58203".toCharArray(), record(new ArrayList<String>()));
            fail();
        } catch (MirovelClientNotValidatedException expected) {
            // the PIN policy comes with client validation
        }
    }

    @Test
    public void isPinValidReportsEachRuleOfThePolicy() throws Exception {
        // Registering validates the client, which brings the PIN policy.
        app.register("profile");

        assertEquals(Collections.emptyList(), check("58203", true));
        // Each rejected PIN breaks exactly one rule, so each dialog call can be checked on its
        // own.
        assertEquals(Arrays.asList("pinShouldNotBeASequence"), check("13579", false));
        assertEquals(Arrays.asList("pinShouldNotUseSimilarDigits"), check("11125", false));
        assertEquals(Arrays.asList("pinBlackListed"), check("91827", false));
        // Four digits is too short, while the five-digit PINs above pass this rule.
        assertEquals(Arrays.asList("pinTooShort"), check("9182", false));
    }

    /**
     * Returns the dialog methods the SDK called, in call order. An empty list goes with a valid
     * PIN.
     */
    private List<String> check(final String pin, final boolean valid) throws Exception {
        final List<String> reports = new ArrayList<>();
        assertEquals(valid, app.client.isPinValid(pin.toCharArray(), record(reports)));
        return reports;
    }

    /**
     * A dynamic proxy over the dialog interface records every method the SDK calls on it, so one
     * list shows which rules failed.
     */
    private static MirovelPinValidationDialog record(final List<String> reports) {
        return (MirovelPinValidationDialog) java.lang.reflect.Proxy.newProxyInstance(PinTest.class.getClassLoader(),
                new Class<?>[] {MirovelPinValidationDialog.class}, (proxy, method, args) -> {
                    reports.add(method.getName());
                    // Returning null suits void and object results; a method with a primitive
                    // result would make the proxy throw.
                    return null;
                });
    }
}

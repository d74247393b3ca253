package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDeregisterUserProfileHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.util.HashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The README example: the example app sets the SDK up against the stand-in sign-in server,
 * registers two users, lists their profiles, logs each in with its own PIN, logs out, deregisters
 * one of them, changes the other's PIN, enrolls it for fingerprint and logs in with the finger,
 * reads the resource server as the user and anonymously, enrolls the user for push messages and
 * confirms a push transaction with the PIN; then, with the stand-in's payload-encryption switch
 * on, registers a user and logs it in over encrypted traffic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadmeExample {

    /**
     * Methods run in name order, so run prints before runOverEncryptedTraffic.
     */
    @Test
    public void run() throws Throwable {
        final ExampleApp app = new ExampleApp();
        try {
            System.out.println("setupInstance: " + app.client.getConfigModel().getBaseUrl()
                    + ", retrofit client " + (app.client.getRetrofitClient() != null));
            // User 1 gets newPins[0] and user 2 gets newPins[1].
            final String[] newPins = {"24681", "58203"};
            final Map<UserProfile, String> pins = new HashMap<>();
            for (int user = 1; user <= 2; user++) {
                app.pin = newPins[user - 1];
                final ExampleApp.Outcome<?> outcome = app.register("profile");
                final UserProfile profile = outcome.argument();
                // PINs are keyed by profile because the later loops follow getUserProfiles' order,
                // which need not be the registration order.
                pins.put(profile, app.pin);
                System.out.println("registerUser " + user + ": " + outcome.result + " " + profile.getProfileId()
                        + ", id_token subject " + app.client.getUser().getSubject());
            }
            for (final UserProfile profile : app.client.getUserProfiles()) {
                System.out.println("profile " + profile.getProfileId() + " registered " + app.client.isUserRegistered(profile));
            }
            for (final UserProfile profile : app.client.getUserProfiles()) {
                app.pin = pins.get(profile);
                System.out.println("authenticateUser " + profile.getProfileId() + " with PIN " + app.pin + ": "
                        + app.login(profile).result);
            }
            final ExampleApp.Outcome<MirovelLogoutHandler> logout = ExampleApp.Outcome.of(MirovelLogoutHandler.class);
            app.client.logout(logout.handler);
            ExampleApp.runUntil(logout::done);
            System.out.println("logout: " + logout.result + ", authenticated " + app.client.getAuthenticatedUserProfile());
            // Whichever profile the set yields first is deregistered, not necessarily user 1.
            final UserProfile gone = app.client.getUserProfiles().iterator().next();
            final ExampleApp.Outcome<MirovelDeregisterUserProfileHandler> deregister =
                    ExampleApp.Outcome.of(MirovelDeregisterUserProfileHandler.class);
            app.client.deregisterUser(gone, deregister.handler);
            ExampleApp.runUntil(deregister::done);
            System.out.println("deregisterUser " + gone.getProfileId() + ": " + deregister.result + ", profiles left "
                    + app.client.getUserProfiles().size() + ", on the server " + app.server.registeredProfiles());
            final UserProfile kept = app.client.getUserProfiles().iterator().next();
            app.pin = pins.get(kept);
            // Logout left no one authenticated, so the kept profile logs in again before its PIN
            // is changed.
            app.login(kept);
            app.newPin = "70461";
            final ExampleApp.Outcome<MirovelChangePinHandler> changePin = ExampleApp.Outcome.of(MirovelChangePinHandler.class);
            app.client.changePin(changePin.handler);
            ExampleApp.runUntil(changePin::done);
            // Every later PIN prompt, including the PIN-confirmed push below, must now answer with
            // the new PIN.
            app.pin = app.newPin;
            System.out.println("changePin " + kept.getProfileId() + ": " + changePin.result + ", reauthenticateUser with PIN "
                    + app.pin + ": " + app.reauthenticate(kept).result);
            final ExampleApp.Outcome<?> asUser = ResourceTest.read(new ExampleResources.UserResource(app.client), "profile");
            final ExampleApp.Outcome<?> asClient = ResourceTest.readAsClient(new ExampleResources.ClientResource(app.client), "catalog");
            final android.hardware.fingerprint.FingerprintManager fingerprint = app.enableFingerprintHardware();
            final ExampleApp.Outcome<MirovelFingerprintEnrollmentHandler> enrollment = app.enrollForFingerprint();
            final ExampleApp.Outcome<MirovelAuthenticationHandler> login = ExampleApp.Outcome.of(MirovelAuthenticationHandler.class);
            // The fingerprint success is sent only once the dialog shows, after the fingerprint
            // enrollment above.
            app.client.reauthenticateUser(kept, login.handler);
            ExampleApp.runUntil(() -> app.fingerprintDialog.contains("show"));
            ((ShadowFingerprintManager) Shadow.extract(fingerprint)).authenticationSucceeds();
            ExampleApp.runUntil(login::done);
            System.out.println("enrollForFingerprintAuthentication: " + enrollment.result + ", login with the finger: " + login.result);
            System.out.println("resource as the user: " + asUser.result + " " + asUser.argument()
                    + "; anonymously: " + asClient.result + " " + asClient.argument());
            System.out.println("enrollUserForMobileAuthentication " + kept.getProfileId() + ": " + app.enrollForPush().result);
            // This push is confirmed with app.pin, which now holds the changed PIN.
            final Map<String, String> push = app.server.pushTransaction(kept.getProfileId(), "Pay 10 EUR?", "PUSH_WITH_PIN");
            app.deliverPush(push);
            ExampleApp.runUntil(() -> app.server.transactionAnswer(push.get("og_transaction_id")) != null);
            final Map<String, Object> answer = app.server.transactionAnswer(push.get("og_transaction_id"));
            System.out.println("handlePushNotification: confirmed " + app.confirmations + " with PIN " + app.pin
                    + ", the server got authenticated=" + answer.get("authenticated")
                    + " and the profile's refresh token " + (answer.get("refresh_token") != null));
            final Map<String, String> fingerPush = app.server.pushTransaction(kept.getProfileId(), "Approve with finger?", "PUSH_WITH_FINGERPRINT");
            app.deliverPush(fingerPush);
            ExampleApp.runUntil(() -> app.fingerprintDialog.contains("ask"));
            ((ShadowFingerprintManager) Shadow.extract(fingerprint)).authenticationSucceeds();
            ExampleApp.runUntil(() -> app.server.transactionAnswer(fingerPush.get("og_transaction_id")) != null);
            // The finger-confirmed transaction is the last entry in confirmations.
            System.out.println("handlePushNotification: confirmed [" + app.confirmations.get(app.confirmations.size() - 1)
                    + "] with the finger, the server got authenticated="
                    + app.server.transactionAnswer(fingerPush.get("og_transaction_id")).get("authenticated"));
        } finally {
            app.stop();
        }
    }

    /** The same app against the stand-in with its payload-encryption switch on. */
    @Test
    public void runOverEncryptedTraffic() throws Throwable {
        final ExampleApp app = new ExampleApp();
        try {
            // The switch goes on before registration, so even the first handshake and token
            // request go encrypted.
            app.server.requirePayloadEncryption(true);
            final ExampleApp.Outcome<?> registration = app.register("profile");
            final UserProfile profile = registration.argument();
            final ExampleApp.Outcome<MirovelLogoutHandler> logout = ExampleApp.Outcome.of(MirovelLogoutHandler.class);
            // Logging out and then back in shows a PIN login over the encrypted channel.
            app.client.logout(logout.handler);
            ExampleApp.runUntil(logout::done);
            System.out.println("payload encryption on: registerUser " + registration.result + ", logout " + logout.result
                    + ", authenticateUser with PIN " + app.pin + ": " + app.login(profile).result);
            // The word segment after /jwk/ is masked in the output, so "/jwk/abc" prints as
            // "/jwk/...".
            System.out.println("J-PAKE handshakes " + app.server.encryptionHandshakes() + ", encrypted requests "
                    + app.server.encryptedRequests().size() + ": " + String.join(", ", app.server.encryptedRequests()).replaceAll("/jwk/\\w+", "/jwk/..."));
        } finally {
            app.stop();
        }
    }
}

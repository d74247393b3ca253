/*
 * Robolectric tests of the SDK's push authentication, run against the app's local server: each
 * test starts with a fresh app and one registered profile, and the push tests enroll it, have the
 * server open a transaction, deliver the push and read back the answer the app posted. Other tests
 * cover the Play Services check, the deprecated enrollment handler and how the heartbeat receiver
 * and its alarm follow connectivity.
 */
package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver.GCMHeartbeatFixer;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class PushTest {
    private ExampleApp app;
    private UserProfile profile;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
        profile = app.register("profile").argument();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pushNeedsPlayServices() {
        // Play Services is not installed in the shadow package manager yet, so the SDK reports
        // push as unavailable and the test expects a dialog to have been shown.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(MirovelClient.getInstance().isPushNotificationEnabled(activity));
        assertNotNull(ShadowDialog.getLatestDialog());

        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under the Play Services name is enough for the same call to turn
        // true.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(MirovelClient.getInstance().isPushNotificationEnabled(activity));
    }

    @Test
    public void aConfirmedTransactionIsAnsweredAsAuthenticated() {
        // The server's pushTransaction throws IllegalStateException unless the profile has an
        // acknowledged enrollment, so every push test enrolls first.
        assertEquals("enrollmentSuccess", app.enrollForPush().result);

        assertEquals(Boolean.TRUE, answer(app.server.pushTransaction(profile.getProfileId(), "Log in to the example?", "PUSH")).get("authenticated"));
        // Exactly one confirmation reaches the app for one delivered push.
        assertEquals(1, app.confirmations.size());
    }

    @Test
    public void aDeclinedTransactionIsAnsweredAsNotAuthenticated() {
        app.enrollForPush();
        // Set after enrolling, so only the transaction's prompt is declined.
        app.confirm = false;

        assertEquals(Boolean.FALSE, answer(app.server.pushTransaction(profile.getProfileId(), "Pay 10 EUR?", "PUSH")).get("authenticated"));
    }

    @Test
    public void aTransactionWithPinIsConfirmedWithTheProfilesPin() {
        app.enrollForPush();

        final Map<String, Object> answer = answer(app.server.pushTransaction(profile.getProfileId(), "Pay 10 EUR?", "PUSH_WITH_PIN"));

        // The server takes an answer carrying a refresh token only when that token is one of this
        // profile's PIN refresh tokens, so its presence shows the PIN-backed confirmation got
        // through.
        assertNotNull(answer.get("refresh_token"));
    }

    @Test
    public void aTransactionWithFingerprintIsConfirmedWithTheFinger() {
        // Fingerprint hardware and fingerprint enrollment come before push enrollment.
        final FingerprintManager fingerprint = app.enableFingerprintHardware();
        app.enrollForFingerprint();
        app.enrollForPush();
        final Map<String, String> push = app.server.pushTransaction(profile.getProfileId(), "Approve with finger?", "PUSH_WITH_FINGERPRINT");

        app.deliverPush(push);
        // The shadow's success is reported only after the app's fingerprint dialog has recorded an
        // ask.
        ExampleApp.runUntil(() -> app.fingerprintDialog.contains("ask"));
        ((ShadowFingerprintManager) Shadow.extract(fingerprint)).authenticationSucceeds();
        // The answer is posted asynchronously, so the test waits until the server holds one.
        ExampleApp.runUntil(() -> app.server.transactionAnswer(push.get("og_transaction_id")) != null);

        assertEquals(Boolean.TRUE, app.server.transactionAnswer(push.get("og_transaction_id")).get("authenticated"));
    }

    @Test
    public void aPushForAnotherProfileIsIgnored() {
        app.enrollForPush();
        final Map<String, String> push = app.server.pushTransaction(profile.getProfileId(), "Log in?", "PUSH");
        // Renames the push's profile, so it no longer matches the profile the transaction was
        // opened for.
        push.put("og_profile_id", "abc123");

        app.deliverPush(push);
        // A second, valid transaction acts as a marker: waiting for its answer gives the first
        // push time to be handled, since the first is never answered.
        answer(app.server.pushTransaction(profile.getProfileId(), "Log in now?", "PUSH"));

        assertEquals(1, app.confirmations.size());
        // The server never received an answer for the renamed push.
        assertNull(app.server.transactionAnswer(push.get("og_transaction_id")));
    }

    @Test
    public void theDeprecatedEnrollmentReportsThroughItsOwnHandler() {
        // Outcome records the deprecated handler's callback, so its result can be read once done()
        // is true.
        final ExampleApp.Outcome<MirovelMobileAuthEnrollmentHandler> outcome = ExampleApp.Outcome.of(MirovelMobileAuthEnrollmentHandler.class);

        app.client.enrollForMobileAuthentication("push-registration-id", new String[] {"profile"}, outcome.handler);
        ExampleApp.runUntil(outcome::done);

        assertEquals("enrollmentSuccess", outcome.result);
    }

    @Test
    public void theHeartbeatFollowsTheNetwork() {
        final Application context = RuntimeEnvironment.getApplication();
        final ComponentName heartbeat = new ComponentName(context, GCMHeartbeatFixer.class);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        app.enrollForPush();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(heartbeat));
        // After enrollment the heartbeat component is enabled and one alarm is scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());

        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for the broadcast that follows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to its receivers before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(heartbeat));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRefusedAcknowledgementLeavesTheHeartbeatOff() {
        final Application context = RuntimeEnvironment.getApplication();
        app.server.refuseAcknowledgements();
        // The server refuses the acknowledgement with error 2001, which the SDK reports as an
        // invalid request.
        assertEquals("enrollmentInvalidRequest", app.enrollForPush().result);

        // The connectivity broadcast arrives with the network still up, yet no heartbeat alarm is
        // scheduled for the refused enrollment.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    /**
     * Delivers the push and blocks until the server holds the app's decrypted answer for its
     * transaction id, then returns that answer.
     */
    private Map<String, Object> answer(final Map<String, String> push) {
        app.deliverPush(push);
        ExampleApp.runUntil(() -> app.server.transactionAnswer(push.get("og_transaction_id")) != null);
        return app.server.transactionAnswer(push.get("og_transaction_id"));
    }
}

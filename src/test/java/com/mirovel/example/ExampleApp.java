package com.mirovel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticatorFallbackHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthenticationEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.signin.SignInServer;

/**
 * The example app: its config model, its PIN dialogs and a URL handler that opens the sign-in page
 * and follows its redirect back into the SDK, against the stand-in sign-in server.
 */
public final class ExampleApp {
    public final Context context = RuntimeEnvironment.getApplication();
    public final SignInServer server;
    public final MirovelClient client;
    /** The PIN the user types into the current-PIN dialog, and into the create-PIN one while newPin is null. */
    public String pin = "24681";
    /** The PIN the user types into the create-PIN dialog. */
    public String newPin;
    /** The PIN policy rules that the create-PIN dialog was told of. */
    public final List<String> pinPolicyReports = new ArrayList<>();
    /** What the fingerprint dialog was asked to do. */
    public final List<String> fingerprintDialog = new ArrayList<>();
    /** Given back by setFingerprintDialog: the dialog's way to give up the fingerprint for the PIN. */
    public final MirovelAuthenticatorFallbackHandler fingerprintFallback;
    /** What the confirmation dialogs showed; how the user answers them. */
    public final List<String> confirmations = new ArrayList<>();
    public boolean confirm = true;
    /** Lets a test change the redirect that the sign-in page sends back. */
    public UnaryOperator<String> redirect = UnaryOperator.identity();

    /** The password of the stand-in's key stores in src/test/resources/certificates. */
    private static final char[] SERVER_KEY_STORE_PASSWORD = "stand-in".toCharArray();
    /** The sign-in page's connections, which trust the CA in the app's pinning key store. */
    private final SSLSocketFactory browserTls;

    public ExampleApp() throws Exception {
        // The default uses server.p12 and the real SHA-256 of this app's package file.
        this("server.p12", null);
    }

    /**
     * The app against a stand-in server that serves the certificate in the named key store of
     * certificates/ and expects the app's binary hash, or the given one when not null.
     */
    public ExampleApp(final String serverKeyStore, final String expectedAppHash) throws Exception {
        // Runs on every construction because Robolectric reorders the providers before each test.
        ExampleHost.installProviders();
        // The default expected hash is in upper-case hex, the format sha256Hex returns.
        server = SignInServer.start(expectedAppHash != null ? expectedAppHash : sha256Hex(context.getPackageCodePath()),
                serverKeys(serverKeyStore), SERVER_KEY_STORE_PASSWORD);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // These connections trust only the certificates in the pinning key store, so a server
        // certificate from any other CA fails the sign-in page fetch.
        trust.init(pinningKeyStore(context));
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        browserTls = tls.getSocketFactory();
        // The client is set up after the server starts, because the config takes the server's
        // URLs.
        client = MirovelClient.setupInstance(context, new ExampleConfig(server.baseUrl(), server.resourceBaseUrl()));
        client.setCreatePinDialog(new MirovelCreatePinDialog() {
            @Override
            public void createPin(final UserProfile profile, final MirovelPinProvidedHandler handler) {
                // While newPin is null, the new PIN equals pin, so later logins with the
                // current-PIN dialog match it.
                handler.onPinProvided((newPin == null ? pin : newPin).toCharArray());
            }

            @Override
            public void pinTooShort() {
                // Each rule the policy reports is recorded in the order it is reported; the limit
                // on similar digits is not kept.
                pinPolicyReports.add("tooShort");
            }

            @Override
            public void pinShouldNotBeASequence() {
                pinPolicyReports.add("sequence");
            }

            @Override
            public void pinShouldNotUseSimilarDigits(final Integer maxSimilarDigits) {
                pinPolicyReports.add("similarDigits");
            }

            @Override
            public void pinBlackListed() {
                pinPolicyReports.add("blackListed");
            }
        });
        client.setCurrentPinDialog(new MirovelCurrentPinDialog() {
            @Override
            public void getCurrentPin(final UserProfile profile, final MirovelPinProvidedHandler handler) {
                handler.onPinProvided(pin.toCharArray());
            }
        });
        // The returned fallback handler is kept so tests can switch from the fingerprint to the
        // PIN.
        fingerprintFallback = client.setFingerprintDialog(new MirovelFingerprintDialog() {
            @Override
            public void showFingerprintPopup(final UserProfile userProfile) {
                fingerprintDialog.add("show");
            }

            @Override
            public void onFingerprintReceived() {
                fingerprintDialog.add("received");
            }

            @Override
            public void closeFingerprintPopup() {
                fingerprintDialog.add("close");
            }
        });
        client.setConfirmationDialogSelector(new ConfirmationDialogSelector() {
            @Override
            public AlertInterface selectConfirmationDialog(final String notificationType) {
                // The alert answers at once, inside the show call.
                return (title, message, profile, positiveButton, negativeButton, handler) -> {
                    confirmations.add(message);
                    if (confirm) {
                        handler.alertPositiveClick();
                    } else {
                        handler.alertNegativeClick();
                    }
                };
            }

            @Override
            public void setContext(final Context context) {
            }
        });
        client.setConfirmationWithPinDialog(new ConfirmationWithPin() {
            @Override
            public void showConfirmation(final String message, final String title, final UserProfile userProfile,
                                         final int attempts, final int maxAttempts, final ConfirmationWithPinHandler handler) {
                // This dialog records the title, not the message.
                confirmations.add(title);
                if (confirm) {
                    handler.confirmationPositiveClick(pin.toCharArray());
                } else {
                    handler.confirmationNegativeClick();
                }
            }

            @Override
            public void setContext(final Context context) {
            }
        });
        client.setConfirmationWithFingerprintDialog(new ConfirmationWithFingerprint() {
            @Override
            public void showConfirmation(final String message, final UserProfile userProfile, final ConfirmationWithFingerprintHandler handler) {
                confirmations.add(message);
                if (confirm) {
                    handler.confirmationPositiveClick();
                } else {
                    handler.confirmationNegativeClick();
                }
            }

            @Override
            public void askForFingerprint() {
                fingerprintDialog.add("ask");
            }

            @Override
            public void onFingerprintReceived() {
                fingerprintDialog.add("received");
            }

            @Override
            public void hideConfirmation() {
                fingerprintDialog.add("hide");
            }

            @Override
            public void setContext(final Context context) {
            }
        });
        // This stands in for the browser: it fetches the sign-in page, takes its redirect, lets
        // redirect rewrite it, and passes the result to the SDK.
        client.setMirovelURLHandler(uri -> client.handleAuthorizationCallback(Uri.parse(redirect.apply(followSignInPage(uri)))));
    }

    public void stop() {
        server.stop();
    }

    /** Registers a user and waits for the outcome. */
    public Outcome<MirovelAuthenticationHandler> register(final String... scopes) {
        final Outcome<MirovelAuthenticationHandler> outcome = Outcome.of(MirovelAuthenticationHandler.class);
        client.registerUser(scopes, outcome.handler);
        // Each helper blocks, pumping the main looper, until a handler method ends the job.
        runUntil(outcome::done);
        return outcome;
    }

    /** Logs a registered user in with the PIN and waits for the outcome. */
    public Outcome<MirovelAuthenticationHandler> login(final UserProfile profile) {
        final Outcome<MirovelAuthenticationHandler> outcome = Outcome.of(MirovelAuthenticationHandler.class);
        client.authenticateUser(profile, outcome.handler);
        runUntil(outcome::done);
        return outcome;
    }

    /** Logs the user in again with the PIN, even while the user's session holds a token. */
    public Outcome<MirovelAuthenticationHandler> reauthenticate(final UserProfile profile) {
        final Outcome<MirovelAuthenticationHandler> outcome = Outcome.of(MirovelAuthenticationHandler.class);
        client.reauthenticateUser(profile, outcome.handler);
        runUntil(outcome::done);
        return outcome;
    }

    /** Enrolls the authenticated user for push authentication with a push registration id. */
    public Outcome<MirovelMobileAuthenticationEnrollmentHandler> enrollForPush() {
        final Outcome<MirovelMobileAuthenticationEnrollmentHandler> outcome = Outcome.of(MirovelMobileAuthenticationEnrollmentHandler.class);
        client.enrollUserForMobileAuthentication("push-registration-id", outcome.handler);
        runUntil(outcome::done);
        return outcome;
    }

    /** Enrolls the authenticated user for fingerprint authentication. */
    public Outcome<MirovelFingerprintEnrollmentHandler> enrollForFingerprint() {
        final Outcome<MirovelFingerprintEnrollmentHandler> outcome = Outcome.of(MirovelFingerprintEnrollmentHandler.class);
        client.enrollForFingerprintAuthentication(outcome.handler);
        runUntil(outcome::done);
        return outcome;
    }

    /** Delivers a push message that the stand-in server sent for a transaction, as the push service does. */
    public void deliverPush(final Map<String, String> content) {
        final Bundle bundle = new Bundle();
        // The whole map goes into the bundle as one JSON string under "content", not as separate
        // bundle entries.
        bundle.putString("content", new Gson().toJson(content));
        client.handlePushNotification(bundle);
    }

    /** The device gets fingerprint hardware with an enrolled finger and a secure lock screen. */
    public FingerprintManager enableFingerprintHardware() {
        // Fingerprint authentication is available only once the hardware, an enrolled finger and a
        // secure lock screen are all present.
        final FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(fingerprintManager)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fingerprintManager)).setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return fingerprintManager;
    }

    /** Runs the main looper, where the SDK's callbacks arrive, until the condition holds. */
    public static void runUntil(final BooleanSupplier condition) {
        // After 30 seconds the test fails instead of hanging.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs the tasks queued so far, and the sleep gives other threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The stand-in server's private key and certificate chain, from certificates/. */
    public static KeyStore serverKeys(final String name) throws Exception {
        // Naming SUN keeps "SC", which installProviders puts ahead of it, from loading the PKCS12
        // store.
        final KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = ExampleApp.class.getResourceAsStream("/certificates/" + name)) {
            keys.load(in, SERVER_KEY_STORE_PASSWORD);
        }
        return keys;
    }

    /** The app's certificate pinning key store (res/raw/pinning.bks): the test CA's certificate. */
    public static KeyStore pinningKeyStore(final Context context) throws Exception {
        // No JDK provider supplies BKS, so this works only after installProviders has registered
        // "SC".
        final KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = context.getResources().openRawResource(R.raw.pinning)) {
            keyStore.load(in, new char[0]);
        }
        return keyStore;
    }

    private String followSignInPage(final Uri uri) {
        try {
            // URL does not encode spaces, so each space is replaced with %20; other characters
            // pass through unchanged.
            final HttpsURLConnection connection = (HttpsURLConnection) new URL(uri.toString().replace(" ", "%20")).openConnection();
            connection.setSSLSocketFactory(browserTls);
            // Redirects are not followed, so the Location header of the sign-in page's own
            // response is read; getHeaderField sends the request.
            connection.setInstanceFollowRedirects(false);
            final String location = connection.getHeaderField("Location");
            connection.disconnect();
            return location;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(final String path) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(path)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        }
        final StringBuilder hex = new StringBuilder();
        for (final byte b : digest.digest()) {
            // Gives 64 upper-case hex digits.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /** The callback that a job ended with: the handler method's name and its arguments. */
    public static final class Outcome<T> {
        public final T handler;
        /**
         * These fields are volatile because a handler call can set them on a thread other than the
         * one polling done().
         */
        public volatile String result;
        public volatile Object[] arguments;

        private Outcome(final Class<T> type, final BiFunction<String, Object[], Object> answers) {
            handler = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                // Object methods such as equals, hashCode and toString run on the Outcome itself.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // A method that answers gives a value for returns that value and leaves the job
                // open.
                final Object answer = answers.apply(method.getName(), args);
                if (answer != null) {
                    return answer;
                }
                // arguments is set before result, so once done() is true the arguments are
                // visible. A later call overwrites both.
                arguments = args;
                result = method.getName();
                return null;
            }));
        }

        public static <T> Outcome<T> of(final Class<T> type) {
            return new Outcome<>(type, (method, args) -> null);
        }

        /** Methods that answers gives a value for answer with it and do not end the job. */
        public static <T> Outcome<T> of(final Class<T> type, final BiFunction<String, Object[], Object> answers) {
            return new Outcome<>(type, answers);
        }

        public boolean done() {
            return result != null;
        }

        @SuppressWarnings("unchecked")
        public <A> A argument() {
            // Use this only when the ending method takes parameters; a method with none leaves
            // arguments null.
            return (A) arguments[0];
        }
    }
}

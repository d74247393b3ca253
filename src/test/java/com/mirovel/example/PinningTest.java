package com.mirovel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.internal.KeyStoreTrustManager;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Certificate pinning: the SDK talks only to a server whose certificate chains up to the app's pinned CA. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConscryptPlatform.class)
public class PinningTest {

    @Test
    public void aServerWhoseCertificateTheKeyStoreDoesNotVouchForIsRefused() throws Exception {
        // The server presents the identity from impostor-server.p12, which the pinned key store
        // does not vouch for.
        final ExampleApp app = new ExampleApp("impostor-server.p12", null);
        try {
            final ExampleApp.Outcome<MirovelAuthenticationHandler> outcome = app.register("profile");

            assertEquals("authenticationError", outcome.result);
            // Registration fails and the server ends with no profile and no token.
            assertEquals(Collections.emptySet(), app.server.registeredProfiles());
            assertEquals(0, app.server.activeAccessTokens());
        } finally {
            app.stop();
        }
    }

    @Test
    public void anAppWhoseKeyStoreHashDoesNotMatchGetsNoClient() {
        ExampleHost.installProviders();
        final ExampleConfig config = new ExampleConfig("https://localhost:1", "https://localhost:2") {
            @Override
            public String getKeyStoreHash() {
                // Swapping 'a' for 'b' changes the hash only if KEY_STORE_HASH contains an 'a';
                // otherwise the config would still match.
                return ExampleConfig.KEY_STORE_HASH.replace('a', 'b');
            }
        };
        try {
            MirovelClient.setupInstance(RuntimeEnvironment.getApplication(), config);
            fail();
        } catch (SecurityException expected) {
            // pinCertificate refuses the key store, and no client is built over it.
            assertTrue(expected.getCause() instanceof SecurityException);
        }
    }

    @Test
    public void aChainWithAForgedLinkToThePinnedCaIsRefused() throws Exception {
        ExampleHost.installProviders();
        final KeyStore pinned = ExampleApp.pinningKeyStore(RuntimeEnvironment.getApplication());
        // Takes the pinned store's first alias as the genuine CA.
        final X509Certificate genuineCa = (X509Certificate) pinned.getCertificate(pinned.aliases().nextElement());
        // Names the pinned CA as its issuer, but the impostor CA's key signed it.
        final X509Certificate forged = (X509Certificate) ExampleApp.serverKeys("impostor-server.p12").getCertificate("server");
        // The issuer name matches the pinned CA, so only the signature check can refuse this
        // chain.
        assertEquals(genuineCa.getSubjectX500Principal(), forged.getIssuerX500Principal());

        try {
            // The chain includes the genuine CA itself, so a check that compared names alone would
            // accept it.
            new KeyStoreTrustManager(pinned).checkServerTrusted(new X509Certificate[] {forged, genuineCa}, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException expected) {
            // refused
        }
    }
}

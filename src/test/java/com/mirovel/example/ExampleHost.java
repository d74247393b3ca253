package com.mirovel.example;

import java.security.Provider;
import java.security.Security;

/**
 * The security providers the SDK expects: the app's Spongy Castle provider ("SC"), which an app
 * using the SDK registers at start, and what the device gives under Robolectric: Android's
 * platform trust manager (com.android.org.conscrypt, from Robolectric's android-all) as the
 * "AndroidOpenSSL" provider that a device registers, and the "AndroidKeyStore" stand-in.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void installProviders() {
        // Robolectric puts its own provider first again before each test.
        Security.removeProvider("SC");
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new standin.keystore.AndroidKeyStoreProvider());
        Security.removeProvider("AndroidOpenSSL");
        Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);
        // Provider's constructor is protected, hence the anonymous subclass.
        final Provider provider = new Provider("AndroidOpenSSL", "1.0", "Android's platform trust managers") {
        };
        provider.put("TrustManagerFactory.PKIX", "com.android.org.conscrypt.TrustManagerFactoryImpl");
        // Lets getInstance("X509") find the PKIX factory.
        provider.put("Alg.Alias.TrustManagerFactory.X509", "PKIX");
        // Inserted after SC at position 1, so AndroidOpenSSL ends up first and SC second.
        Security.insertProviderAt(provider, 1);
    }
}

package com.mirovel.example;

import java.security.Provider;
import java.security.Security;

/**
 * What the example app's device gives the SDK under Robolectric: Android's platform trust
 * manager (com.android.org.conscrypt, from Robolectric's android-all) as the "AndroidOpenSSL"
 * provider that a device registers.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void installPlatformTrustManager() {
        if (Security.getProvider("AndroidOpenSSL") != null) {
            return;
        }
        final Provider provider = new Provider("AndroidOpenSSL", "1.0", "Android's platform trust managers") {
        };
        provider.put("TrustManagerFactory.PKIX", "com.android.org.conscrypt.TrustManagerFactoryImpl");
        provider.put("Alg.Alias.TrustManagerFactory.X509", "PKIX");
        Security.insertProviderAt(provider, 1);
    }
}

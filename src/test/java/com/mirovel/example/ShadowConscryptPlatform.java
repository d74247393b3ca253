package com.mirovel.example;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets Android's platform trust manager (com.android.org.conscrypt) run on the JVM: its
 * certificate-transparency log store needs Android's native crypto, which Robolectric does not
 * have, so the host runs without one.
 */
@Implements(className = "com.android.org.conscrypt.Platform", isInAndroidSdk = false)
public class ShadowConscryptPlatform {

    /**
     * Robolectric runs this in place of the platform method for every caller in the test JVM.
     */
    @Implementation
    protected static com.android.org.conscrypt.ct.CTLogStore newDefaultLogStore() {
        return null;
    }
}

package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

/**
 * A profile's mobile-authentication enrollment: its PGP key pair and the server's answer with
 * the server's public key, kept in the profile's own preferences.
 */
public final class MobileAuthenticationEnrollment {
    private final SharedPreferencesStorage storage;

    public MobileAuthenticationEnrollment(final SharedPreferencesStorage storage) {
        this.storage = storage;
    }

    public void setKeyPair(final ByteArrayPair keyPair) {
        // The keys "keyPair" and "enrollmentResponse" must match between setter and getter.
        // Renaming one strands data already stored under the old key.
        storage.addToStorage("keyPair", keyPair);
    }

    public void setEnrollmentResponse(final EnrollmentResponse enrollmentResponse) {
        storage.addToStorage("enrollmentResponse", enrollmentResponse);
    }

    public ByteArrayPair getKeyPair() {
        return storage.loadFromStorage("keyPair", ByteArrayPair.class);
    }

    public EnrollmentResponse getEnrollmentResponse() {
        return storage.loadFromStorage("enrollmentResponse", EnrollmentResponse.class);
    }
}

package com.mirovel.mobile.sdk.android.library.internal;

/**
 * A profile's secret as ClientRepository keeps it: Base64 text (URL-safe, no wrap).
 */
public final class ProfileSecret {
    /**
     * Kept exactly as given; nothing here decodes or checks the Base64.
     */
    private final String value;

    public ProfileSecret(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an enrollment step: the enrollment's identifier and, after the app's key
 * was sent, the server's public key ring (Base64, URL-safe).
 */
public final class EnrollmentResponse {
    @SerializedName("identifier")
    private String identifier;

    /**
     * Gson leaves this null when the response has no public_key field, as in the step before the
     * app's key is sent.
     */
    @SerializedName("public_key")
    private String publicKey;

    public String getIdentifier() {
        return identifier;
    }

    public String getPublicKey() {
        return publicKey;
    }
}

/*
 * Holds a client's configuration as parsed by Gson, which fills each field from the JSON key named
 * in its SerializedName annotation; keys absent from the JSON leave fields null, or zero for the
 * int. ClientPinValidator reads the PIN policy and the allowed function names from it.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ClientConfig {
    @SerializedName("public_key")
    private String publicKey;

    @SerializedName("pin_policy")
    private PinPolicy pinPolicy;

    @SerializedName("allowed_functions")
    private List<String> allowedFunctions;

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("random")
    private String random;

    @SerializedName("max_allowed_pin_attempts")
    private int maxAllowedPinAttempts;


    public final PinPolicy getPinPolicy() {
        return pinPolicy;
    }

    public final List<String> getAllowedFunctions() {
        return allowedFunctions;
    }

    public final String getPublicKey() {
        return publicKey;
    }

    public final String getIdentifier() {
        return identifier;
    }
}

/*
 * Carries an encrypted value with its IV, salt and iteration count in a Gson-serializable form,
 * keeping each byte array as unwrapped Base64 text. The constructor encodes once, and each getter
 * decodes afresh, so callers get a new array on every call.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public final class EncryptedPayload
{
    @SerializedName("value")
    private final String value;

    @SerializedName("iv")
    private final String iv;

    @SerializedName("salt")
    private final String salt;

    /**
     * Stored as given, with no Base64 step.
     */
    @SerializedName("iterations")
    private final int iterations;

    public EncryptedPayload(byte[] valueBytes, byte[] ivBytes, byte[] saltBytes, int iterationCount) {
        value = Base64.encodeToString(valueBytes, Base64.NO_WRAP);
        iv = Base64.encodeToString(ivBytes, Base64.NO_WRAP);
        salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        iterations = iterationCount;
    }

    public final byte[] getValue() {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public final byte[] getIv() {
        return Base64.decode(iv, Base64.NO_WRAP);
    }

    public final byte[] getSalt() {
        return Base64.decode(salt, Base64.NO_WRAP);
    }

    public final int getIterations() {
        return iterations;
    }
}

/*
 * Holds a byte secret together with a nonce, which is the hash of 32 random bytes fixed when the
 * object is built, and an optional random UUID that is set on demand. wipe passes the bytes to
 * CryptoUtils.wipeBytes and then drops the reference.
 */
package com.mirovel.mobile.sdk.android.library.model;

import java.util.UUID;

import unnamed.CryptoUtils;

public final class SecretData {

    private byte[] data;
    private final String nonce = CryptoUtils.hash(CryptoUtils.randomBytes(32));

    private String uuid;

    public void setData(final byte[] data) {
        // Keeps the caller's array itself, so wipe also affects the caller's copy.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.length == 0;
    }

    public void wipe() {
        // Null or zero-length data is left untouched.
        if (!isEmpty()) {
            CryptoUtils.wipeBytes(data);
            data = null;
        }
    }

    public String generateUuid() {
        uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNonce() {
        return nonce;
    }
}

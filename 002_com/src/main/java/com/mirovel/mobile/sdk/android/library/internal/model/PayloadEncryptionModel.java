/*
 * Holds one party's encryption session state: a session key kept as a wipeable char array, a
 * random session id and a participant id fixed per instance.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import java.math.BigInteger;
import java.util.UUID;

public class PayloadEncryptionModel {

    private char[] sessionKey;
    private String sessionId;
    private final String participantId;

    public PayloadEncryptionModel() {
        // Hash of 32 random bytes, set once and unchanged for the object's lifetime.
        participantId = CipherUtils.hash(CipherUtils.randomBytes(32));
    }

    public void setSessionKey(final byte[] sessionKey) {
        // The bytes are read as a signed big-endian number and stored as decimal digits. Example:
        // {0x01, 0x00} becomes "256", while a first byte of 0x80 or more gives a leading minus
        // sign.
        this.sessionKey = new BigInteger(sessionKey).toString().toCharArray();
    }

    public char[] getSessionKeyChars() {
        // Returns the live array, so clearSessionKey also wipes any copy the caller holds.
        return sessionKey;
    }

    public boolean isSessionKeyNotSet() {
        return sessionKey == null || sessionKey.length == 0;
    }

    public boolean isSessionKeySet() {
        return !isSessionKeyNotSet();
    }

    public void clearSessionKey() {
        if (isSessionKeySet()) {
            // Overwrites the contents before dropping the reference, so the digits do not stay in
            // memory.
            CipherUtils.wipe(sessionKey);
            sessionKey = null;
        }
    }

    public String createSessionId() {
        // Each call replaces the previous id with a new random UUID.
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getParticipantId() {
        return participantId;
    }
}

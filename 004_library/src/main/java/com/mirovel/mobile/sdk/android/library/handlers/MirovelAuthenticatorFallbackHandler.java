package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Returned by MirovelClient.setFingerprintDialog: the app's fingerprint dialog calls it to give up
 * the fingerprint and log in with the PIN instead.
 */
public interface MirovelAuthenticatorFallbackHandler {

    void triggerFallback();
}

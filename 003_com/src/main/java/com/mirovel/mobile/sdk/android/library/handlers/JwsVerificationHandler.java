/*
 * Success and failure callbacks for a JWS verification.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface JwsVerificationHandler {

    void onSuccess();

    void onFailure();
}

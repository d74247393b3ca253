/*
 * Delivers a read refresh token as a String, or the exception that stopped the read.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface RefreshTokenReadHandler {
    void readSuccess(String refreshToken);
    void readException(Exception exception);
}

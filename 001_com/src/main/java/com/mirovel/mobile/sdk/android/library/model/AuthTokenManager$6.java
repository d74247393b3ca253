/*
 * Turns a PIN read result into token state on an AuthTokenManager. On success the refresh token it
 * receives goes into the manager's tokenEntity, and any other fields already held are kept. The
 * wrapped TokenReadCallback is then told of the success. A read exception is passed straight
 * through to it.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.PinReadCallback;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadCallback;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenEntity;

final class AuthTokenManager$6 implements PinReadCallback {
    final TokenReadCallback mirovelReadTokenHandler;
    final AuthTokenManager authTokenManager;

    AuthTokenManager$6(final AuthTokenManager authTokenManager, final TokenReadCallback mirovelReadTokenHandler) {
        this.authTokenManager = authTokenManager;
        this.mirovelReadTokenHandler = mirovelReadTokenHandler;
    }

    @Override
    public void readSuccess(final String refreshToken) {
        // With no entity yet, only the refresh token is set, expiresIn becomes 0 and the other
        // fields stay null.
        if (authTokenManager.tokenEntity == null) {
            authTokenManager.tokenEntity = new TokenEntity(null, null, refreshToken, 0, null);
        } else {
            authTokenManager.tokenEntity = new TokenEntity(authTokenManager.tokenEntity.getTokenType(), authTokenManager.tokenEntity.getAccessToken(), refreshToken, authTokenManager.tokenEntity.getExpiresIn(), authTokenManager.tokenEntity.getIdToken());
        }
        // The wrapped callback runs only after tokenEntity has been replaced, so it already sees
        // the new refresh token.
        mirovelReadTokenHandler.readSuccess();
    }

    @Override
    public void readException(final Exception e) {
        mirovelReadTokenHandler.readException(e);
    }
}

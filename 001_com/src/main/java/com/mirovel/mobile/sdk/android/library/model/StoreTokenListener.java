/*
 * Last step of both sign-in and PIN change: after the refresh token is stored under a PIN, success
 * reports authorizationSuccess and a storage error reports authorizationError to the handler given
 * here.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;

final class StoreTokenListener implements StorageHandler {
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager authorizationManager;

    StoreTokenListener(AuthorizationManager authorizationManager, MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationManager = authorizationManager;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void storageSuccess() {
        this.authorizationHandler.authorizationSuccess();
    }

    @Override
    public void storageError() {
        this.authorizationHandler.authorizationError();
    }
}

/*
 * Storage callback whose success and error are both ignored; AuthorizationRequestListener uses it
 * when storing the token under the current PIN during a PIN change, before the new PIN is asked
 * for.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;

final class NoOpStorageListener implements StorageHandler {
    final AuthorizationManager authorizationManager;

    NoOpStorageListener(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    @Override
    public void storageSuccess() {
    }

    @Override
    public void storageError() {
    }
}

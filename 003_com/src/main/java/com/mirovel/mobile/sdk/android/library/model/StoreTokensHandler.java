package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageCallback;

/*package*/ final class StoreTokensHandler implements StorageCallback
{
    private final AuthorizationController controller;
    private final MirovelAuthorizationHandler authorizationHandler;

    /*package*/ StoreTokensHandler(final AuthorizationController controller, final MirovelAuthorizationHandler authorizationHandler) {
        this.controller = controller;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void storageSuccess() {
        // PIN has been updated in case of a change pin flow or PIN has been correctly set in case of the refresh token fetching workflow
        authorizationHandler.authorizationSuccess();
    }

    @Override
    public void storageError() {
        authorizationHandler.authorizationError();
    }
}

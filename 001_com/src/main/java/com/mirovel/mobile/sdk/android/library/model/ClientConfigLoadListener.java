/*
 * Continues a sign-in for a user who is not yet authenticated, once the client configuration fetch
 * ends. Success calls startAuthorization with the init handler and scopes captured when
 * ValidationLoopListener created this listener, which builds the authorization URL and stores a
 * new state. Failure reports authorizationClientConfigFailed, and no URL is built.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigCallback;

final class ClientConfigLoadListener implements ClientConfigCallback {
    final AuthorizationInitHandler initAuthorizationHandler;
    final AuthorizationManager authorizationManager;
    final MirovelAuthorizationHandler authorizationHandler;
    final String[] scopes;

    ClientConfigLoadListener(AuthorizationManager authorizationManager, AuthorizationInitHandler initAuthorizationHandler, String[] scopes, MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationManager = authorizationManager;
        this.initAuthorizationHandler = initAuthorizationHandler;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void clientConfigSuccess() {
        this.authorizationManager.startAuthorization(this.initAuthorizationHandler, this.scopes);
    }

    @Override
    public void clientConfigError() {
        this.authorizationHandler.authorizationClientConfigFailed();
    }
}

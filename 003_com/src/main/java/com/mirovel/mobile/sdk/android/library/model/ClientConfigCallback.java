/*
 * Continues the registration path once client config has been fetched. On success it calls
 * startAuthorization again with the same scopes and handlers, so the controller re-checks
 * registration and token state from the top. On failure it reports a config error.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/*package*/ final class ClientConfigCallback implements ClientConfigHandler
{
    private final AuthorizationController controller;
    private final String[] scopes;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final AuthorizationHandler initAuthorizationHandler;

    /*package*/ ClientConfigCallback(final AuthorizationController controller, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                                     final AuthorizationHandler initAuthorizationHandler) {
        this.controller = controller;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public void clientConfigSuccess() {
        controller.startAuthorization(scopes, authorizationHandler, initAuthorizationHandler);
    }

    @Override
    public void clientConfigError() {
        // Reports through the handler captured at construction, not through the controller's
        // field.
        authorizationHandler.authorizationClientConfigFailed();
    }
}

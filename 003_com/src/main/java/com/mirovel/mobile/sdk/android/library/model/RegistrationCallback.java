/*
 * Continues after client registration. On success it fetches client config and hands the result to
 * ClientConfigCallback, which restarts startAuthorization with the same scopes and handlers,
 * giving the chain register, then fetch config, then restart. On failure it reports a registration
 * error.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/*package*/ final class RegistrationCallback implements ClientRegistrationHandler
{
    private final AuthorizationController controller;
    private final AuthorizationHandler initAuthorizationHandler;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final String[] scopes;

    /*package*/ RegistrationCallback(final AuthorizationController controller, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
                                     final AuthorizationHandler initAuthorizationHandler) {
        this.controller = controller;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public void registrationSuccess() {
        // Config is fetched before restarting; ClientConfigCallback reports a fetch failure
        // separately.
        controller.clientRegistrationHelper.fetchClientConfig(new ClientConfigCallback(controller, scopes, authorizationHandler, initAuthorizationHandler));
    }

    @Override
    public void registrationError() {
        authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
}

/*
 * Runs after client validation and builds the URL the app must open to authorize. It sets a fresh
 * state on the controller, builds the scope string, adds the client id and redirect URI, and hands
 * the URL to initAuthorizationHandler. A validation error re-registers the client, while a
 * detected loop is reported as a registration failure.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

import java.util.Arrays;

import unnamed.EndpointUrlBuilder;
import unnamed.StateGenerator;

/*package*/ final class ValidationCallback implements ClientValidationHandler
{
    private final String[] scopes;
    private final AuthorizationHandler initAuthorizationHandler;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final AuthorizationController controller;

    /*package*/ ValidationCallback(final AuthorizationController controller, final AuthorizationHandler initAuthorizationHandler, final String[] scopes,
                                   final MirovelAuthorizationHandler authorizationHandler) {
        this.controller = controller;
        this.initAuthorizationHandler = initAuthorizationHandler;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void validationSuccess() {
        // Each success replaces any earlier state, and handleRedirect accepts only a redirect
        // carrying this latest value.
        controller.state = new StateGenerator().generate();
        final String extra;
        if (controller.clientConfigModel.shouldGetIdToken()) {
            // the copy keeps the caller's array; its last slot is overwritten
            final String[] fullScopes = Arrays.copyOf(scopes, scopes.length);
            // An empty scopes array makes this index -1 and throws.
            fullScopes[scopes.length - 1] = AuthorizationController.decodeString(AuthorizationController.encodedStrings[20], AuthorizationController.decodeOffset - 4, AuthorizationController.encodedStrings[24]);
            // Scopes are joined with spaces into one parameter value.
            extra = ClientConfigFetcher.joinWithSpaces(fullScopes);
        }
        else {
            extra = ClientConfigFetcher.joinWithSpaces(scopes);
        }
        // The client id comes from the credentials the registration manager holds.
        final String targetId = controller.clientConfigLoader.getClientCredentials().getClientId();
        final String redirect = controller.buildRedirectUri();

        // Base URL from config; session id is the client id, signature the redirect URI, extra the
        // scope string, and hash the state.
        final String redirectUrl = new EndpointUrlBuilder().setBaseUrl(controller.clientConfigModel.getBaseUrl()).withDefaultApiKey().setSessionId(targetId)
                .setSignature(redirect).setExtraParam(extra).setHash(controller.state).build();
        initAuthorizationHandler.initAuthorization(redirectUrl);
    }

    @Override
    public void validationError() {
        // Restarts through RegistrationCallback, which ends by calling startAuthorization again.
        controller.clientConfigLoader.registerClient2(new RegistrationCallback(controller, scopes, authorizationHandler, initAuthorizationHandler));
    }

    @Override
    public void validationLoopDetected() {
        // A detected loop ends the flow with the registration-failed error instead of registering
        // again.
        authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
}

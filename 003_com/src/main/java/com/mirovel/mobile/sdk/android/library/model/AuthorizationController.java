/*
 * Drives the client's authorization flow. startAuthorization picks one of three paths: it
 * registers an unregistered client, asks for the PIN when a refresh token is stored, or otherwise
 * validates the client so an authorization URL can be built. Each asynchronous step goes to a
 * small callback object that holds this controller and reads its package fields (authenticator,
 * clientConfigLoader, scopes and the two handlers) to continue the chain. startAuthorization must
 * run before handleRedirect, because it stores the handlers that handleRedirect and the callbacks
 * report to. The state that handleRedirect checks is set by ValidationCallback. Literal text is
 * rebuilt at run time by decodeString from a shared byte table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.model.entity.GrantRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ContextAwareDialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogBase;

public final class AuthorizationController
{
    /**
     * Byte table read by decodeString. Other classes in this package also index into it, both for
     * decoding data and for seed arguments, so changing any entry changes every string built from
     * it.
     */
    static final byte[] encodedStrings = new byte[] { 115, 74, 124, -24, 4, -7, 3, 6, 6, 3, -17, 1, 3,
                                                      15, 1, -10, 1, 6, 9, -20, 12, -2, -4, -4, 20, -12, 13, 5, -15, 15, 2, 6, 9,
                                                      -20, 12, -2, -4, -4, 21, -15, 13, 2, -10, 42, 7, -14, 14, -81, 81, -6, 6, 14,
                                                      1, -2, 4, 2, -18, 20, -14, 38, 8, 1, 5, -13, -68, 81, -6, 6, 2, -10, 10, -4, -4,
                                                      13, -10, 2, -12, 2, 13, -12, 15, -10, -8, 22, -4, -3, -5, 10, 21, 0, -11, 8, 4, -8, 18,
                                                      -24, 20, -10, 7, 0, -14, 5, 13, -10, 2 };
    /**
     * A static, non-final decoding seed used here, in PinReadCallback and in ValidationCallback;
     * assigning it would change every string decoded with it.
     */
    static int decodeOffset = 57;
    final MirovelClientConfigModel clientConfigModel;
    final ClientRegistrationManager clientConfigLoader;
    final ClientConfigFetcher clientRegistrationHelper;
    /**
     * Token store: reports whether access and refresh tokens exist, gates PIN attempts, verifies
     * PINs, stores, refreshes and fetches tokens, and clears stored data.
     */
    final ClientIdentityStore authenticator;
    /*package*/ MirovelAuthorizationHandler authorizationHandler;
    /*package*/ AuthorizationHandler initAuthorizationHandler;
    /*package*/ java.lang.String state;
    /*package*/ java.lang.String[] scopes;

    public AuthorizationController(final ClientIdentityStore persister,
                                   final ClientRegistrationManager clientRegistrationManager,
                                   final MirovelClientConfigModel configModel,
                                   final ClientConfigFetcher clientConfigFetcher) {
        authenticator = persister;
        clientConfigLoader = clientRegistrationManager;
        clientConfigModel = configModel;
        clientRegistrationHelper = clientConfigFetcher;
    }

    /**
     * Registration is judged only by a stored access token, not by the registration manager.
     */
    public boolean isClientRegistered() {
        return authenticator.hasAccessToken();
    }

    public void startAuthorization(final String[] mandatoryScopes,
                                   final MirovelAuthorizationHandler authorizationHandler,
                                   final AuthorizationHandler initAuthorizationHandler
    ) {
        // Handlers and scopes are saved before branching so that later callbacks
        // (CodeTokenHandler, RefreshTokenHandler) can restart registration with the same values
        // read back from these fields.
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
        scopes = mandatoryScopes;
        // The order of checks matters. An unregistered client is registered first even if a
        // refresh token exists, so the PIN path is reached only for a registered client.
        if (clientConfigLoader.isClientUnregistered()) {
            clientConfigLoader.registerClient2(new RegistrationCallback(this, mandatoryScopes, authorizationHandler, initAuthorizationHandler));
        }
        else if (authenticator.hasRefreshToken()) {
            // When allowPinAttempt returns false, stored data is wiped and too many failures are
            // reported, so the next attempt has no refresh token and goes through validation.
            if (authenticator.allowPinAttempt()) {
                final String message = AuthorizationController.decodeString(AuthorizationController.encodedStrings[18], - AuthorizationController.encodedStrings[90], 45);
                // The callback is built with isChangePinRequest false, so a verified PIN leads to
                // refreshing and re-storing tokens rather than to a new-PIN prompt.
                ContextAwareDialogProvider.getInstance().getPinDialog().showDialog(new PinProvidedCallback(this, authorizationHandler, false), message);
            }
            else {
                authenticator.clearStoredData();
                authorizationHandler.authorizationErrorTooManyPinFailures();
            }
        }
        else {
            // With no refresh token, validation follows; on success ValidationCallback sets state
            // and passes the built URL to initAuthorizationHandler.
            clientConfigLoader.validateClient(new ValidationCallback(this, initAuthorizationHandler, mandatoryScopes, authorizationHandler));
        }
    }

    /**
     * Change-PIN entry point. It does nothing when no refresh token is stored; otherwise it
     * fetches client config and then, on success or failure alike, PinPromptCallback shows the PIN
     * dialog in change mode.
     */
    public void checkPinAndContinue(final ChangePinHandler authorizationHandler) {
        if (authenticator.hasRefreshToken()) {
            if (authenticator.allowPinAttempt()) {
                clientRegistrationHelper.fetchClientConfig(new PinPromptCallback(this, authorizationHandler));
            }
            else {
                authenticator.clearStoredData();
                authorizationHandler.authorizationErrorTooManyPinFailures();
            }
        }
    }

    public void handleRedirect(final Uri callbackUri
    ) {
        String grantToken = null;
        // The returned state must equal the value stored by ValidationCallback. A null stored
        // state, meaning no validation has run, always fails this check.
        final String returnedState = callbackUri.getQueryParameter(AuthorizationController.decodeString(AuthorizationController.encodedStrings[26], decodeOffset, decodeOffset & 231));
        if (state == null || !state.equals(returnedState)) {
            authorizationHandler.authorizationErrorInvalidState();
        }
        else {
            // The grant parameter is read only when no error parameter is present. Two known error
            // codes map to specific handler calls and any other code maps to the generic error.
            final String errorCode = callbackUri.getQueryParameter(AuthorizationController.decodeString(AuthorizationController.encodedStrings[26], AuthorizationController.encodedStrings[43] + 1, AuthorizationController.encodedStrings[59] - 1));
            if (errorCode != null) {
                if (errorCode.equals(AuthorizationController.decodeString(AuthorizationController.encodedStrings[27], AuthorizationController.encodedStrings[27] | 42, decodeOffset))) {
                    authorizationHandler.authorizationErrorInvalidScope();
                }
                else if (errorCode.equals(AuthorizationController.decodeString(AuthorizationController.encodedStrings[6], AuthorizationController.encodedStrings[6] | 44, 71))) {
                    authorizationHandler.authorizationErrorInvalidRequest();
                }
                else {
                    authorizationHandler.authorizationError();
                }
            }
            else {
                grantToken = callbackUri.getQueryParameter(AuthorizationController.decodeString(AuthorizationController.encodedStrings[46], decodeOffset & 239, AuthorizationController.encodedStrings[13]));
                // An empty grant counts as missing; resetting grantToken to null makes the
                // exchange below skip.
                if (grantToken == null || grantToken.equals("")) {
                    authorizationHandler.authorizationError();
                    grantToken = null;
                }
            }
        }
        // Reached only with valid state, no error parameter and a non-empty grant. The grant is
        // sent with the same redirect URI used to build the authorization URL, and
        // CodeTokenHandler handles the outcome.
        if (grantToken != null && !grantToken.equals("")) {
            final GrantRequest grantRequest = new GrantRequest(AuthorizationController.decodeString(AuthorizationController.encodedStrings[89], AuthorizationController.encodedStrings[89] | 39, AuthorizationController.encodedStrings[89]), this.buildRedirectUri(), grantToken);
            authenticator.fetchTokenWithGrant(grantRequest, clientConfigLoader.getClientCredentials(), new CodeTokenHandler(this, authorizationHandler));
        }
    }

    /*package*/ void promptNewPin() {
        // Sets up new-PIN entry. The validator checks input against client config and the
        // confirm-PIN setting, PinForwardHandler passes dialog input to the validator, and
        // PinValidationCallback either stores tokens or reopens the dialog.
        final PinDialogBase dialog = ContextAwareDialogProvider.getInstance().getPinDialog();
        final PinValidator validator = new PinValidator(clientRegistrationHelper.getClientConfig2(), clientConfigModel.shouldConfirmNewPin());
        final PinForwardHandler forwardHandler = new PinForwardHandler(this, validator);
        // The callback is attached after forwardHandler exists because PinValidationCallback
        // reopens the dialog with that same handler.
        validator.setValidationCallback(new PinValidationCallback(this, forwardHandler));
        dialog.showDialog(forwardHandler, AuthorizationController.decodeString(AuthorizationController.encodedStrings[60], AuthorizationController.encodedStrings[18], AuthorizationController.encodedStrings[18] | 20));
    }

    /**
     * True when the URI is null, its scheme or host does not match this app's redirect, or no flow
     * has been started. A URI with a null scheme throws here.
     */
    public boolean shouldIgnoreRedirect(final Uri callbackUri) {
        // The host is compared with the same decoded text that buildRedirectUri appends, so the
        // two must stay in step.
        return (callbackUri == null ||
                (!callbackUri.getScheme().equals(clientConfigModel.getAppScheme()) ||
                        !AuthorizationController.decodeString(AuthorizationController.encodedStrings[7], 50, 84).equals(callbackUri.getHost()))) ||
               authorizationHandler == null;
    }

    /*package*/ String buildRedirectUri() {
        // App scheme, then a decoded separator, then the decoded host that shouldIgnoreRedirect
        // checks. Both the authorization URL and the token grant use this value, so they match.
        return clientConfigModel.getAppScheme() + AuthorizationController.decodeString(AuthorizationController.encodedStrings[13], AuthorizationController.encodedStrings[89], AuthorizationController.encodedStrings[89] | 73) + AuthorizationController.decodeString(AuthorizationController.encodedStrings[7], 50, 84);
    }

    // Rebuilds an obfuscated string from the encoded table
    static String decodeString(final int encodedInts, final int firstIndex, final int substringIndex) {
        // Output length is 18 minus the first argument, so 18 or more gives an empty or negative
        // array and throws. The first char is firstIndex + 58, and each later char adds the next
        // table byte, starting at index 88 minus the third argument, then subtracts 1.
        int excess = 87 - substringIndex;
        final byte[] sourceBytes = encodedStrings;
        final int stopIndex = 18 - encodedInts;
        int sourceIndex = firstIndex + 58;
        final byte[] destinationBytes = new byte[stopIndex];
        int destinationIndex = 0;
        while (true) {
            // The cast keeps the low eight bits, and the hibyte String constructor with 0 turns
            // each byte into one char in the range 0 to 255.
            destinationBytes[destinationIndex] = (byte)sourceIndex;
            excess++;
            if (destinationIndex == stopIndex - 1) {
                // Interning lets equal results share one instance; callers still compare with
                // equals.
                return new String(destinationBytes, 0).intern();
            }
            destinationIndex++;
            sourceIndex = sourceIndex + sourceBytes[excess] - 1;
        }
    }
}

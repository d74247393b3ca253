package com.mirovel.mobile.sdk.android.library.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.exception.MirovelClientNotValidatedException;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticatorFallbackHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDeregisterUserProfileHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelInitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthenticationEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;
import com.nimbusds.jose.JOSEObject;

import java.util.Set;

import retrofit.client.OkClient;

/**
 * What MirovelClient runs its jobs through: the three controllers, the HTTP clients, the PIN
 * validator and the id_token store, wired by MirovelClientComponentImpl.
 */
public final class MirovelClientFacade {
    private static final String TAG = MirovelClientFacade.class.getSimpleName();
    /**
     * Grant type passed to authenticateClient for a client-level token, which is requested without
     * any user profile.
     */
    private static final String CLIENT_CREDENTIALS = "client_credentials";

    private final Context context;
    private final MirovelClientConfigModel configModel;
    private final AuthenticationManager authenticationManager;
    private final AuthenticationRequestHandler authenticationRequestHandler;
    private final EnrollmentManager enrollmentManager;
    private final RetrofitClientProvider clientProvider;
    private final ClientPinValidator pinValidator;
    private final JwksVerifier idTokenStore;
    /**
     * Not final: set after construction by ˊ(MirovelURLHandler) and read each time an
     * authorization page opens, so a handler set later still applies. Null means the browser is
     * used.
     */
    private MirovelURLHandler urlHandler;

    public MirovelClientFacade(final Context context, final MirovelClientConfigModel configModel,
                 final AuthenticationManager authenticationManager,
                 final AuthenticationRequestHandler authenticationRequestHandler,
                 final EnrollmentManager enrollmentManager, final RetrofitClientProvider clientProvider,
                 final ClientPinValidator pinValidator, final JwksVerifier idTokenStore) {
        this.context = context;
        this.configModel = configModel;
        this.authenticationManager = authenticationManager;
        this.authenticationRequestHandler = authenticationRequestHandler;
        this.enrollmentManager = enrollmentManager;
        this.clientProvider = clientProvider;
        this.pinValidator = pinValidator;
        this.idTokenStore = idTokenStore;
    }

    /**
     * These static setters store dialogs in the process-wide DialogRegistry. They affect every
     * facade instance and replace any earlier dialog of the same kind.
     */
    public static void ˊ(final MirovelCreatePinDialog dialog) {
        DialogRegistry.getInstance().setCreatePinDialog(dialog);
    }

    public static void ˊ(final MirovelCurrentPinDialog dialog) {
        DialogRegistry.getInstance().setCurrentPinDialog(dialog);
    }

    public static void ˊ(final ConfirmationDialogSelector selector) {
        DialogRegistry.getInstance().setConfirmationDialogSelector(selector);
    }

    public static void ˊ(final ConfirmationWithPin dialog) {
        DialogRegistry.getInstance().setPinConfirmation(dialog);
    }

    public static void ˊ(final ConfirmationWithFingerprint dialog) {
        DialogRegistry.getInstance().setFingerprintConfirmation(dialog);
    }

    /**
     * Whether Google Play services is there to deliver push messages; a user-recoverable problem
     * shows the Play services dialog.
     */
    public static boolean ˊ(final Context context) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            // The cast needs context to be an Activity whenever the error is user-recoverable.
            // 9000 is the request code the dialog's result comes back with.
            GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 9000).show();
        } else {
            Log.i(TAG, "This device is not supported.");
        }
        return false;
    }

    public MirovelAuthenticatorFallbackHandler ˊ(final MirovelFingerprintDialog dialog) {
        // The dialog is registered globally before the handler is returned. The handler is the
        // authentication manager's own, not a new one.
        DialogRegistry.getInstance().setFingerprintDialog(dialog);
        return authenticationManager.getFallbackHandler();
    }

    public void ˊ(final MirovelURLHandler handler) {
        urlHandler = handler;
    }

    public MirovelClientConfigModel ˊ() {
        return configModel;
    }

    public Context ˋ() {
        return context;
    }

    public OkClient ˎ() {
        return clientProvider.getClient();
    }

    public OkClient ᐝ() {
        return clientProvider.getResourceClient();
    }

    public OkClient ˏ() {
        return clientProvider.getAnonymousResourceClient();
    }

    public boolean ʻ() {
        final UserProfile profile = authenticationManager.getOnlyRegisteredProfile();
        // A null profile counts as not authorized, and isAuthorized is not called for it.
        return profile != null && authenticationManager.isAuthorized(profile);
    }

    public boolean ˊ(final UserProfile userProfile) {
        return authenticationManager.isAuthorized(userProfile);
    }

    /**
     * The single-profile login: nothing to do while the profile's access token is held.
     */
    public void ˊ(final String[] scopes, final MirovelAuthorizationHandler handler) {
        final UserProfile profile = authenticationManager.getOnlyRegisteredProfile();
        // The shortcut needs a registered profile and any authorized profile; otherwise ˋ starts a
        // full login.
        if (profile != null && authenticationManager.getAuthorizedProfile() != null) {
            handler.authorizationSuccess();
            return;
        }
        ˋ(scopes, handler);
    }

    public void ˋ(final String[] scopes, final MirovelAuthorizationHandler handler) {
        // Unlike ˊ, this always calls authenticate, passing initAuthorizationHandler() so any
        // authorization page opens through the URL handler or the browser.
        authenticationManager.authenticate(authenticationManager.getOnlyRegisteredProfile(), scopes,
                new AuthorizationHandlerAdapter(handler), initAuthorizationHandler());
    }

    public void ˊ(final UserProfile userProfile, final MirovelAuthenticationHandler handler) {
        // userProfile must be non-null because equals is called on it. This order also makes a
        // null authorized profile simply unequal.
        if (userProfile.equals(authenticationManager.getAuthorizedProfile())) {
            handler.authenticationSuccess(userProfile);
            return;
        }
        ˋ(userProfile, handler);
    }

    public void ˋ(final UserProfile userProfile, final MirovelAuthenticationHandler handler) {
        authenticationManager.authenticate(userProfile, handler);
    }

    public void ˊ(final String[] scopes, final MirovelAuthenticationHandler handler) {
        authenticationManager.authenticate(scopes, handler, initAuthorizationHandler());
    }

    public Set<UserProfile> ʼ() {
        return authenticationManager.getRegisteredProfiles();
    }

    public UserProfile ʽ() {
        return authenticationManager.getAuthorizedProfile();
    }

    public void ˊ(final UserProfile userProfile, final MirovelDeregisterUserProfileHandler handler) {
        authenticationManager.deregisterUserProfile(userProfile, handler);
    }

    public void ˊ(final MirovelDisconnectHandler handler) {
        // Disconnect deregisters the only registered profile. The adapter routes the
        // deregistration callbacks to the disconnect handler.
        authenticationManager.deregisterUserProfile(authenticationManager.getOnlyRegisteredProfile(),
                new DisconnectHandlerAdapter(handler));
    }

    public void ˊ(final String[] scopes, final MirovelClientAuthenticationHandler handler) {
        authenticationManager.authenticateClient(CLIENT_CREDENTIALS, scopes, handler);
    }

    public void ˊ(final Uri callbackUri) {
        // A URI the manager reports as unhandled is dropped without any callback.
        if (!authenticationManager.isUnhandledUri(callbackUri)) {
            authenticationManager.handleRedirectUri(callbackUri);
        }
    }

    public void ˊ(final MirovelLogoutHandler handler) {
        authenticationManager.logout(handler);
    }

    public void ˊ(final MirovelChangePinHandler handler) {
        authenticationManager.changePin(new PinChangeAuthenticationHandler(handler));
    }

    public boolean ˊ(final char[] pin, final MirovelPinValidationDialog dialog) throws MirovelClientNotValidatedException {
        // The pin array is passed through unchanged; the declared exception comes from the
        // validator.
        return pinValidator.validatePin(pin, dialog);
    }

    public void ˊ(final String registrationId, final MirovelMobileAuthEnrollmentHandler handler) {
        // This overload wraps the MirovelMobileAuthEnrollmentHandler in an adapter; the next
        // passes its handler straight through.
        enrollmentManager.enroll(registrationId, new EnrollmentHandlerAdapter(handler));
    }

    public void ˊ(final String registrationId, final MirovelMobileAuthenticationEnrollmentHandler handler) {
        enrollmentManager.enroll(registrationId, handler);
    }

    public void ˊ(final Bundle message) {
        authenticationRequestHandler.handleBundle(message);
    }

    /**
     * The claims of the id_token kept at the last login, or null without one.
     */
    public OpenIdUser ι() {
        final JOSEObject idToken = idTokenStore.loadJoseObject();
        if (idToken == null) {
            return null;
        }
        // Gson parses the payload JSON. OpenIdUser fields absent from the token keep their
        // defaults.
        return new Gson().fromJson(idToken.getPayload().toString(), OpenIdUser.class);
    }

    public boolean ʾ() {
        return authenticationManager.isFingerprintAvailable(context);
    }

    public boolean ʿ() {
        return authenticationManager.isFingerprintEnabled();
    }

    public void ˊ(final MirovelFingerprintEnrollmentHandler handler) {
        // Availability is checked first, so an unsupported device gets enrollmentFailure and no
        // enrollment attempt.
        if (authenticationManager.isFingerprintAvailable(context)) {
            authenticationManager.enrollFingerprint(handler);
        } else {
            handler.enrollmentFailure();
        }
    }

    public void ˈ() {
        authenticationManager.disableFingerprint();
    }

    public String ͺ() {
        return authenticationManager.getRefreshToken();
    }

    /**
     * Opens the authorization page: through the app's URL handler, or in the browser without one.
     */
    private MirovelInitAuthorizationHandler initAuthorizationHandler() {
        return new MirovelInitAuthorizationHandler() {
            @Override
            public void initAuthorization(final Uri uri) {
                if (urlHandler != null) {
                    urlHandler.onOpenURL(uri);
                    return;
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // context may not be an Activity. Starting an activity from a non-Activity context
                // without FLAG_ACTIVITY_NEW_TASK throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
    }
}

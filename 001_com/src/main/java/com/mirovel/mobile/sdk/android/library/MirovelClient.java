package com.mirovel.mobile.sdk.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthTokenManager;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.SdkComponents;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import retrofit.client.OkClient;

import unnamed.HttpClientProvider;
import unnamed.ReflectiveBootstrap;
import unnamed.ReflectiveLoader;
import unnamed.SecureStorage;

/**
 * The MirovelClient class exposes the basic SDK calls
 * needed for the authentication process.
 */
public class MirovelClient {
    /**
     * Single shared instance. Each call to setupInstance replaces it, and it stays null until a
     * construction succeeds.
     */
    private static MirovelClient instance;
    private final MirovelClientConfigModel configModel;
    final Context context;
    MirovelURLHandler urlHandler;

    private static final String className;

    /**
     * Request code passed to the Play services error dialog. It is handed back to the activity's
     * onActivityResult when the user's fix finishes.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Encoded string data read by {@link #decode(byte, int, short)}.
     */
    static final byte[] ENCODED_STRINGS = {69, -120, 18, -59, 4, 2, 4, 16, 2, -18, 23, -3, -2, -4, 11, 22, 3, 12, -81, 70, 3, 19,
            -11, -4, 4, -67, 75, 12, -81, 80, 3, 7, -82, 85, 4, -3, 2, 1, 5, 4, -13, 1, -52, 15, -8, 16, -1, -4, -3,
            -52, 61, 7, 8, -13, 11, 8, -68, 53, 4, 19, -9, 8, 1, -62, 42, -11, -2, 20, 32, 15, -76, 80, 3, 7, -82, 69,
            17, -11, -2, 21, -13, -67, 85, -12, 0, 20, -1, -11, -67, 85, 3, -17, 21, -13, -67, 85, 3, 0, -7, 7, -5, -68,
            29, 10, 5, -5, 1, -66, 86, -3, -77, 67, 17, 2, -2, 15, -87, 85, -12, 0, 20, -1, -7, 13, 7, -87, 72, 5, 17,
            30, 53, -19, 4, 13, 6, -9, 8, 1};
    /**
     * Mixed into the arguments of several decode calls, so changing it changes which bytes those
     * calls read and what they return.
     */
    static int stringSeed = 59;

    static {
        className = MirovelClient.class.getName();
    }

    /**
     * Setups the instance of MirovelClient
     * <p/>
     * Only the MirovelClient getInstance() method can be used to return the instance.
     *
     * @return MirovelClient object
     */
    public static MirovelClient setupInstance(final Context context, final MirovelClientConfigModel configModel) throws SecurityException {
        // The field is assigned only after the constructor returns, so a failed setup leaves any
        // earlier instance in place.
        instance = new MirovelClient(context, configModel);
        return instance;
    }

    /**
     * Obtain the instance of MirovelClient
     * Make sure to set up the instance first by calling setupInstance.
     *
     * @return MirovelClient object
     */
    public static MirovelClient getInstance() {
        return instance;
    }

    /**
     * Runs the setup steps in order, and if one throws, the later ones are skipped. Any throwable,
     * checked ones included, leaves unwrapped through rethrow. The exception is a
     * SecurityException from the final check, which is wrapped.
     */
    private MirovelClient(final Context context, final MirovelClientConfigModel configModel) throws SecurityException {
        this.context = context;
        this.configModel = configModel;
        try {
            SecureStorage.init(configModel, context);
            DialogProvider.setInstance();
            // Components loaded by name at runtime; errors thrown by the invoked methods are unwrapped
            try {
                ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca", Context.class).invoke(null, context);
            } catch (final Throwable invocationError) {
                throw invocationError.getCause();
            }
            HttpClientProvider.init(context, configModel);
            SdkComponents.initialize(configModel, context);

            try {
                try {
                    ReflectiveLoader.loadClass("\u02be").getMethod("\u02ca").invoke(null);
                    // Only the success path gets here. Everything below handles a
                    // SecurityException from the check.
                    return;
                } catch (final Throwable invocationError) {
                    throw invocationError.getCause();
                }
            } catch (final SecurityException securityException) {
                // The dialog is shown from the given context and stays up while the exception
                // below propagates to the caller.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(decode(ENCODED_STRINGS[31], 126, (short) 28));
                builder.setMessage(decode((byte) (stringSeed & 0xe5), (byte) (stringSeed + 5), ENCODED_STRINGS[129]));
                final byte buttonLength = ENCODED_STRINGS[84];
                builder.setPositiveButton(decode(buttonLength, (byte) (buttonLength | 0x7d), ENCODED_STRINGS[2]),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Wraps the original exception so the caller still has it as the cause.
                throw new SecurityException(decode((byte) (stringSeed & 0x5e), 98, (byte) (stringSeed & 0x5f)), securityException);
            }
        } catch (final Throwable thrown) {
            // Passes every throwable on unchanged, including checked ones the constructor does not
            // declare.
            throw rethrow(thrown);
        }
    }

    /**
     * Sets the Create PIN dialog which you need to provide.
     *
     * @param mirovelCreatePinDialog
     */
    public void setCreatePinDialog(final MirovelCreatePinDialog mirovelCreatePinDialog) {
        DialogProvider.getInstance().setMirovelCreatePinDialog(mirovelCreatePinDialog);
    }

    /**
     * Sets the Enter Current PIN dialog which you need to provide.
     *
     * @param mirovelCurrentPinDialog
     */
    public void setCurrentPinDialog(final MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        DialogProvider.getInstance().setMirovelCurrentPinDialog(mirovelCurrentPinDialog);
    }

    /**
     * Sets the Confirmation dialog selector which you need to provide.
     *
     * @param confirmationDialogSelector
     */
    public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
        DialogProvider.getInstance().setConfirmationDialogSelector(confirmationDialogSelector);
    }

    /**
     * Sets the Confirmation dialog with PIN which you need to provide.
     *
     * @param confirmationWithPinDialog
     */
    public void setConfirmationWithPinDialog(final ConfirmationWithPin confirmationWithPinDialog) {
        DialogProvider.getInstance().setConfirmationWithPinDialog(confirmationWithPinDialog);
    }

    /**
     * Overrides the default way of opening URLs
     * during web authorization.
     * <p/>
     * When no handler is set, URLs are opened through an Intent.
     *
     * @param mirovelURLHandler
     */
    public void setMirovelURLHandler(final MirovelURLHandler mirovelURLHandler) {
        // Null restores opening by Intent. The field is read each time a URL is opened, so a
        // change also affects flows already started.
        this.urlHandler = mirovelURLHandler;
    }

    public MirovelClientConfigModel getConfigModel() {
        return configModel;
    }

    public Context getContext() {
        return context;
    }

    public OkClient getRetrofitClient() {
        return HttpClientProvider.getClient();
    }

    //Flow entry point method
    public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
        // When already authenticated, success is reported at once on the calling thread and the
        // scopes are not used.
        if (SdkComponents.getAuthRequestManager().isAuthenticated()) {
            authorizationHandler.authorizationSuccess();
        } else {
            SdkComponents.getAuthRequestManager().authorize(scopes, authorizationHandler, createUrlHandler());
        }
    }

    /**
     * checks if a refresh token is stored i.e. user is currently registered
     *
     * @return true if token stored
     */
    public boolean isRegistered() {
        return SdkComponents.getTokenManager().hasStoredRefreshToken();
    }

    /**
     * Starts the authorization flow for the given scopes,
     * also when the client is already authorized.
     *
     * @param scopes               the scopes to define the resource
     *                             server permissions to access
     *                             (array used for multi scope requests)
     * @param authorizationHandler handler for the response of the SDK
     */
    public void reauthorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
        // Unlike authorize, there is no isAuthenticated shortcut, so a flow always starts.
        SdkComponents.getAuthRequestManager().authorize(scopes, authorizationHandler, createUrlHandler());
    }

    /**
     * Handle the redirect URL callback
     * <p/>
     * The callback is provided by the authorisation process
     *
     * @param uri
     */
    public void handleAuthorizationCallback(final Uri uri) {
        // A callback that was already handled is ignored, so a repeated redirect does not run the
        // flow twice.
        if (SdkComponents.getAuthRequestManager().isCallbackHandled(uri)) {
            return;
        }
        SdkComponents.getAuthRequestManager().handleCallback(uri);
    }

    /**
     * Logout the user by revoking the access token
     *
     * @param mirovelLogoutHandler
     */
    public void logout(final MirovelLogoutHandler mirovelLogoutHandler) {
        final AuthTokenManager tokenManager = SdkComponents.getTokenManager();
        final ClientCredentials clientCredentials = SdkComponents.getRegistrationManager().getClientCredentials();
        // Only the access token is revoked here, while disconnect calls revokeClientTokens
        // instead. The second argument is read from the string table.
        tokenManager.revokeAccessToken(clientCredentials,
                decode(ENCODED_STRINGS[103], ENCODED_STRINGS[84], ENCODED_STRINGS[84]), new RevokeHandler() {

                    @Override
                    public void requestSuccess() {
                        mirovelLogoutHandler.logoutSuccess();
                    }

                    @Override
                    public void requestError() {
                        mirovelLogoutHandler.logoutError();
                    }
                });
    }

    /**
     * Disconnects the client from the system.
     *
     * @param mirovelDisconnectHandler
     */
    public void disconnect(final MirovelDisconnectHandler mirovelDisconnectHandler) {
        final ClientCredentials clientCredentials = SdkComponents.getRegistrationManager().getClientCredentials();
        SdkComponents.getTokenManager().revokeClientTokens(clientCredentials, new RevokeHandler() {

            @Override
            public void requestSuccess() {
                mirovelDisconnectHandler.disconnectSuccess();
            }

            @Override
            public void requestError() {
                mirovelDisconnectHandler.disconnectError();
            }
        });
    }

    /**
     * Starts the change PIN flow
     */
    public void changePin(final MirovelChangePinHandler changePinHandler) {
        SdkComponents.getAuthRequestManager().changePin(new ChangePinAuthorizationHandler(changePinHandler));
    }

    /**
     * Validates the given pin code against the pin policy.
     *
     * @param pin
     * @param pinValidationDialog
     * @return true if PIN is valid
     */
    public boolean isPinValid(final char[] pin, final MirovelPinValidationDialog pinValidationDialog) {
        // A new validator is built per call, so the pin policy current at call time is used.
        final PinValidator pinValidator = new PinValidator(SdkComponents.getClientManager().getPinPolicy());
        return pinValidator.validatePin(pin, pinValidationDialog);
    }

    /**
     * Checks whether Google Play services are available for push notifications.
     * Shows the error dialog when the problem can be resolved by the user.
     *
     * @param context
     */
    public boolean isPushNotificationEnabled(final Context context) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The cast requires an Activity context whenever the error is user-recoverable.
                // Any other context throws ClassCastException here.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
                return false;
            } else {
                // For an unrecoverable result there is no dialog; the problem is only logged.
                Log.i(className, decode((byte) (stringSeed & 0x5f), ENCODED_STRINGS[14], ENCODED_STRINGS[123]));
                return false;
            }
        }
        return true;
    }

    /**
     * Enrolls for mobile authentication
     *
     * @param registrationId
     * @param scopes
     * @param enrollmentHandler
     */
    public void enrollForMobileAuthentication(final String registrationId, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        SdkComponents.getUserManager().enrollForMobileAuth(registrationId, scopes, enrollmentHandler, createUrlHandler());
    }

    /**
     * Handles push notification
     *
     * @param pushMessage
     */
    public void handlePushNotification(final Bundle pushMessage) {
        SdkComponents.getOauthService().handlePushMessage(pushMessage);
    }

    /**
     * Return OpenID user data
     *
     * @return OpenIdUser object
     */
    public OpenIdUser getUser() {

        // Returns null when no ID token is held or the token has no payload. Otherwise the payload
        // text is parsed as JSON, and Gson skips fields that have no matching OpenIdUser field.
        final JOSEObject joseObject = SdkComponents.getIdTokenProcessor().getIdToken();
        if (joseObject == null) {
            return null;
        }

        final Payload payload = joseObject.getPayload();
        if (payload == null) {
            return null;
        }
        return new Gson().fromJson(payload.toString(), OpenIdUser.class);
    }

    /**
     * Creates the handler used by the flows to open URLs.
     */
    private MirovelURLHandler createUrlHandler() {
        // Wraps openUrl rather than urlHandler itself, so the handler is looked up when a URL is
        // opened, not when the flow starts.
        return new MirovelURLHandler() {
            @Override
            public void onOpenURL(final Uri uri) {
                openUrl(uri);
            }
        };
    }

    /**
     * Opens the URL with the custom URL handler if set, otherwise through an Intent.
     */
    private void openUrl(final Uri uri) {
        if (urlHandler == null) {
            final Intent intent = new Intent(decode((byte) (stringSeed & 0x5c), 39, ENCODED_STRINGS[84]), uri);
            // Needed because context may be a non-Activity context, and Android refuses to start
            // an activity from one without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        urlHandler.onOpenURL(uri);
    }

    /**
     * Decodes a string from {@link #ENCODED_STRINGS}.
     */
    static String decode(byte length, int offset, short seed) {
        // Builds length + 2 bytes. The first byte is 97 - seed, and each next byte adds
        // data[offset + 4 + i] - 2 to the previous one, with i counting from 0. Example: length 0
        // yields two bytes and reads only the entry at offset + 4. Sums wrap to a byte when
        // stored, and offset + 4 + length must stay inside the table or the read throws
        // ArrayIndexOutOfBoundsException.
        int lastIndex = length;
        int value = 97 - seed;
        lastIndex += 2;
        offset += 4;
        final byte[] data = ENCODED_STRINGS;
        int index = -1;
        final byte[] result = new byte[lastIndex];
        lastIndex--;
        while (true) {
            index++;
            result[index] = (byte) value;
            if (index == lastIndex) {
                // The hibyte constructor maps each byte to the char with the same low 8 bits and a
                // zero high byte, with no charset involved. intern returns one shared instance per
                // distinct value.
                return new String(result, 0).intern();
            }
            final byte delta = data[offset];
            offset++;
            value = value + delta - 2;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

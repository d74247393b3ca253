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
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinHandlerAdapter;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.ClientIdentityStore;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ContextAwareDialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogInterface;

import retrofit.client.OkClient;

import unnamed.IntegrityChecker;
import unnamed.ServiceRegistry;
import unnamed.HttpClientHolder;

/**
 * Single entry point of the SDK; one instance is kept in a static field and replaced on every
 * setupInstance call.
 */
public class MirovelClient {

  /**
   * Shared table that decode() reads from; every string decode() returns depends on its exact
   * contents and order, so changing any byte changes every string read from after it.
   */
  static final byte[] encodedBytes = { 76, -106, 71, -36, -30, -53, 19, -4, -13, -6, 9, -8, -1, -32, -15, 76, -80, -3, -7, 82, -69, -17, 11, 2,
      -21, 13, 67, -85, 12, 0, -20, 1, 11, 67, -85, -3, 17, -21, 13, 67, -85, -3, 0, 7, -7, 5, 68, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13,
      -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -42, 11, 2, -20, -29, -10, -5, 5, -1, 66, -86, 3, 77, -67, -17, -2, 2, -15, 87, -85, 12, 0,
      -20, 1, 7, -13, -7, 87, -72, -5, -17, -11, 1, 2, -11, -8, 19, -6, -17, 11, -1, -3, -11, -8, 9, 6, -13, -9, -22, -3, -12, 81, -70, -3, -19,
      11, 4, -4, 67, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, 52, -4, -2, -4, -16, -2, 18, -23, 3, 2, 4, -11 };
  /**
   * Used only to derive the length argument for the dialog button text; changing it changes which
   * text is read.
   */
  private static int mask = 0x3D;

  private static MirovelClient instance;
  private final MirovelClientConfigModel configModel;
  final Context context;
  MirovelURLHandler urlHandler;
  private static final String logTag = MirovelClient.class.getName();

  /**
   * Replaces any earlier instance without releasing it, so callers holding the old reference keep
   * using the old context and handlers.
   */
  public static MirovelClient setupInstance(final Context context, final MirovelClientConfigModel configModel) throws SecurityException {
    instance = new MirovelClient(context, configModel);
    return instance;
  }

  /**
   * Returns null until setupInstance has run once.
   */
  public static MirovelClient getInstance() {
    return instance;
  }

  /**
   * Order matters: the dialog provider and HTTP client must exist before ServiceRegistry.init, and
   * the integrity check runs last so a failure still leaves a dialog provider in place.
   */
  private MirovelClient(Context context, MirovelClientConfigModel configModel) throws SecurityException {
    this.context = context;
    this.configModel = configModel;
    ContextAwareDialogProvider.setInstance(context);
    // The pinned key store and its hash come from the config model; the shared client returned by
    // getRetrofitClient is built here.
    HttpClientHolder.init(context.getResources(), configModel.getCertificatePinningKeyStore(), configModel.getKeyStoreHash());
    ServiceRegistry.init(configModel, context);

    try {
      // On failure the user sees a dialog and the exception is rethrown with the cause, so
      // setupInstance never returns and the static instance is not assigned.
      IntegrityChecker.verify();
    }
    catch (SecurityException e) {
      // Needs a context that can show windows; the dialog is built from the context given to
      // setupInstance.
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
      // set title
      alertDialogBuilder.setTitle(decode(0x1A, -encodedBytes[4], encodedBytes[29]));
      // set dialog message
      alertDialogBuilder.setMessage(decode(encodedBytes[29], -encodedBytes[13], encodedBytes[48]));
      // Bitwise AND keeps only the bits set in both values; the result selects the length of the
      // button text.
      int lengthOffset = 0xE3 & mask;
      alertDialogBuilder.setPositiveButton(decode(lengthOffset, -encodedBytes[30], encodedBytes[12]), new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int which) {
          dialogInterface.dismiss();
        }
      });
      AlertDialog alertDialog = alertDialogBuilder.create();
      // show the dialog
      alertDialog.show();
      // Rethrowing keeps the original exception as the cause while the caller gets a new message.
      throw new SecurityException(decode(encodedBytes[43], -encodedBytes[72], encodedBytes[26]), e);
    }
  }

  public void setCustomPinDialog(final PinDialogInterface dialog) {
    // Takes effect for all later PIN prompts, since the provider is process-wide.
    ContextAwareDialogProvider.getInstance().getPinDialog().setPinDialog(dialog);
  }

  public void setCustomConfirmationDialogSelector(ConfirmationDialogSelector dialogSelector) {
    // The selector is set on both the provider and its confirmation dialog so both paths use the
    // same selector.
    ContextAwareDialogProvider.getInstance().setConfirmationDialogSelector(dialogSelector);
    ContextAwareDialogProvider.getInstance().getConfirmationDialog().setConfirmationDialogSelector(dialogSelector);
  }

  public void setCustomConfirmationWithPinDialog(ConfirmationWithPin dialogSelector) {
    ContextAwareDialogProvider.getInstance().getConfirmationWithPinDialog().setConfirmationWithPinDialog(dialogSelector);
  }

  public void setMirovelURLHandler(final MirovelURLHandler handler) {
    urlHandler = handler;
  }

  public MirovelClientConfigModel getConfigModel() {
    return configModel;
  }

  public Context getContext() {
    return context;
  }

  public OkClient getRetrofitClient() {
    return HttpClientHolder.getClient();
  }

  /**
  * Authorize the user with given scopes.
  */
  public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
    // An existing authorization short-circuits with success and no network call; use reauthorize
    // to force a new flow.
    if (ServiceRegistry.getRequestFactory().isAuthorized()) {
      authorizationHandler.authorizationSuccess();
    }
    else {
      ServiceRegistry.getRequestFactory().authorize(scopes, authorizationHandler, new AuthorizationHandler() {
        @Override
        public final void initAuthorization(final Uri uri) {
          // Without a custom handler the URI is opened by an external activity;
          // FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an Activity.
          if (urlHandler == null) {
            final Intent intent = new Intent(decode(encodedBytes[10], encodedBytes[23], -encodedBytes[68]), uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          }
          else {
            urlHandler.onOpenURL(uri);
          }
        }
      });
    }
  }

  /**
  * Returns whether or not the client is already registered at the backend.
  *
  * @return whether the client is registered or not
  */
  public boolean isRegistered() {
    return ServiceRegistry.getClientIdentityStore().hasRefreshToken();
  }

  /**
  * Force a re-authorization, without checking for an existing authorization first.
  *
  * @param scopes
  *        , the scopes to use for the reauthorization
  * @param authorizationHandler
  *        , a {@link MirovelAuthorizationHandler} used to handle the authorization responses from the backend
  */
  public void reauthorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
    // Always starts a new authorization flow, even when one is already valid.
    ServiceRegistry.getRequestFactory().authorize(scopes, authorizationHandler, new AuthorizationHandler() {
      @Override
      public final void initAuthorization(final Uri uri) {
        if (urlHandler == null) {
          final Intent intent = new Intent(decode(encodedBytes[10], encodedBytes[23], -encodedBytes[68]), uri);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
        else {
          urlHandler.onOpenURL(uri);
        }
      }
    });
  }

  /**
  * Method to handle a authorization callback from the OAuth flow.
  */
  public void handleAuthorizationCallback(final Uri uri) {
    // The result of isAuthorizationCallback decides whether handleCallback runs.
    if (!ServiceRegistry.getRequestFactory().isAuthorizationCallback(uri)) {
      return;
    }

    ServiceRegistry.getRequestFactory().handleCallback(uri);
  }

  /**
  * Logs the user out by revoking the user's tokens.
  *
  * @param mirovelRevokeHandler
  *        , a {@link MirovelRevokeHandler} to handle the success and error actions after logout.
  */
  @Deprecated
  public void logout(final MirovelRevokeHandler mirovelRevokeHandler) {
    ClientIdentityStore clientIdentityStore = ServiceRegistry.getClientIdentityStore();
    ClientCredentials clientCredentials = ServiceRegistry.getRepository().getClientCredentials();
    // The arguments select the token type string passed to revokeTokens; both logout overloads
    // must use identical values.
    int lengthOffset = -encodedBytes[150];
    byte seed = encodedBytes[23];
    clientIdentityStore.revokeTokens(clientCredentials, decode(lengthOffset, seed, seed | 0x89), new RevokeHandler() {
      @Override
      public final void requestSuccess() {
        mirovelRevokeHandler.revokeSuccess();
      }

      @Override
      public final void requestError() {
        mirovelRevokeHandler.revokeError();
      }
    });
  }

  /**
  * Logs the user out by revoking the user's tokens.
  *
  * @param mirovelRevokeHandler
  *        , a {@link MirovelLogoutHandler} to handle the success and error actions after logout.
  */
  public void logout(final MirovelLogoutHandler mirovelRevokeHandler) {
    // Same revocation as the deprecated overload; only the handler type differs.
    ClientIdentityStore clientIdentityStore = ServiceRegistry.getClientIdentityStore();
    ClientCredentials clientCredentials = ServiceRegistry.getRepository().getClientCredentials();
    int lengthOffset = -encodedBytes[150];
    byte seed = encodedBytes[23];
    clientIdentityStore.revokeTokens(clientCredentials, decode(lengthOffset, seed, seed | 0x89), new RevokeHandler() {
      @Override
      public final void requestSuccess() {
        mirovelRevokeHandler.revokeSuccess();
      }

      @Override
      public final void requestError() {
        mirovelRevokeHandler.revokeError();
      }
    });
  }

  /**
  * Disconnects the client from the backend by revoking the client's tokens.
  *
  * @param mirovelRevokeHandler
  *        , a {@link MirovelRevokeHandler} to handle the success and error actions after disconnect.
  */
  @Deprecated
  public void disconnect(final MirovelRevokeHandler mirovelRevokeHandler) {
    // Revokes the client tokens rather than the user tokens; success and error are forwarded
    // unchanged.
    ServiceRegistry.getClientIdentityStore().revokeClientTokens(ServiceRegistry.getRepository().getClientCredentials(), new RevokeHandler() {
      @Override
      public final void requestSuccess() {
        mirovelRevokeHandler.revokeSuccess();
      }

      @Override
      public final void requestError() {
        mirovelRevokeHandler.revokeError();
      }
    });
  }

  /**
  * Disconnects the client from the backend by revoking the client's tokens.
  *
  * @param mirovelRevokeHandler
  *        , a {@link MirovelDisconnectHandler} to handle the success and error actions after disconnect.
  */
  public void disconnect(final MirovelDisconnectHandler mirovelRevokeHandler) {
    ServiceRegistry.getClientIdentityStore().revokeClientTokens(ServiceRegistry.getRepository().getClientCredentials(), new RevokeHandler() {
      @Override
      public final void requestSuccess() {
        mirovelRevokeHandler.revokeSuccess();
      }

      @Override
      public final void requestError() {
        mirovelRevokeHandler.revokeError();
      }
    });
  }

  /**
  * Will change user's current pin.
  *
  * @param changePinHandler
  *        - a {@link MirovelChangePinHandler} to handle the user credentials operation result.
  */
  public void changePin(final MirovelChangePinHandler changePinHandler) {
    ServiceRegistry.getRequestFactory().changePin(new ChangePinHandlerAdapter(changePinHandler));
  }

  /**
  * Checks if the Google Play services are available. If not and the error is
  * user-recoverable, an error dialog is displayed.
  */
  public boolean isPushNotificationEnabled(final Context context) {
    // The context is cast to Activity when a recoverable error dialog is shown, so passing a
    // non-Activity context then throws ClassCastException.
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (result != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
        // 9000 is the request code the dialog reports back to the Activity.
        GooglePlayServicesUtil.getErrorDialog(result, (Activity) context, 9000).show();
      }
      else {
        byte lengthOffset = encodedBytes[113];
        int seed = -encodedBytes[14];
        Log.i(logTag, decode(lengthOffset, seed, seed | 0x60));
      }
      // Returns false for every non-success result, whether or not a dialog was shown.
      return false;
    }
    return true;
  }

  /**
  * Let the user enroll for mobile authentication.
  *
  * @param registrationId,  the registration id of the device
  * @param scopes,         the scopes to use for resource retrievement
  * @param enrollmentHandler,         a {@link MirovelMobileAuthEnrollmentHandler} that is used to retrieve success or failure for the enrollment
  */
  public void enrollForMobileAuthentication(final String registrationId, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    // Enrollment may need user authorization first, which opens the URI the same way as authorize.
    ServiceRegistry.getResourceHandler().enroll(registrationId, scopes, enrollmentHandler, new AuthorizationHandler() {
      @Override
      public final void initAuthorization(final Uri uri) {
        if (urlHandler == null) {
          final Intent intent = new Intent(decode(encodedBytes[10], encodedBytes[23], -encodedBytes[68]), uri);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
        else {
          urlHandler.onOpenURL(uri);
        }
      }
    });
  }

  /**
  * Handles incomming pushnotifications
  *
  * @param message
  *        a {@link android.os.Bundle} with the push message
  */
  public void handlePushNotification(final Bundle message) {
    ServiceRegistry.getServiceHub().handlePush(message);
  }

  /**
  * Retrieve the stored bearer token.
  *
  * @return Bearer Token of the user. Null if non stored.
  */
  public String getAccessToken() {
    // Checking first makes the method return null instead of whatever the store gives when no
    // token is held.
    if (ServiceRegistry.getClientIdentityStore().hasAccessToken()) {
      return ServiceRegistry.getClientIdentityStore().getAccessToken();
    }
    return null;
  }

  /**
  * Retrieve the stored client credentials.
  *
  * @return Client credentials of the user. Null if non stored.
  */
  public String getClientCredentials() {
    if (ServiceRegistry.getClientIdentityStore().hasClientToken()) {
      return ServiceRegistry.getClientIdentityStore().getClientAccessToken();
    }
    return null;
  }

  public OpenIdUser getUser() {
    JOSEObject idToken;
    Payload payload;
    // Null when no ID token is stored or it has no payload; the payload text is parsed as JSON
    // into OpenIdUser.
    if ((idToken = ServiceRegistry.getStorage().getIdToken()) == null || (payload = idToken.getPayload()) == null) {
      return null;
    }
    return new Gson().fromJson(payload.toString(), OpenIdUser.class);
  }

  /**
  * Authorize the application to get an access token to be used for resource retrieval.
  *
  * @param scopes                a {@link String} array of scopes to be used for the tokens
  * @param tokenRequestHandler   a {@link MirovelTokenRequestHandler} to receive result of the token request
  */
  public void authorizeClient(final String[] scopes, final MirovelTokenRequestHandler tokenRequestHandler) {
    ClientIdentityStore clientIdentityStore = ServiceRegistry.getClientIdentityStore();
    // Selects the grant type string passed to authorizeClient.
    byte lengthOffset = encodedBytes[36];
    byte seed = encodedBytes[29];
    clientIdentityStore.authorizeClient(decode(lengthOffset, seed, seed | 0x5E), scopes, tokenRequestHandler);
  }

  // Rebuilds a string from the running differences stored in encodedBytes.
  static String decode(final int lengthOffset, final int seed, final int position) {
    // Produces a string of 35 - lengthOffset bytes; for example lengthOffset 30 gives 5 bytes. A
    // lengthOffset above 34 yields a zero or negative length, so the first write or the allocation
    // fails.
    final int len = 35 - lengthOffset;
    final byte[] source = encodedBytes;
    int index = 0;
    // The first byte is 99 - seed; every later byte is the previous one minus the table entry
    // minus 2.
    int current = 99 - seed;
    // Table reading starts at position + 5, since offset is incremented before the first read; the
    // last byte read is at position + 4 + (len - 1), which must stay inside the table.
    int offset = position + 4;
    final byte[] newArray = new byte[len];
    final int last = len - 1;
    while (true) {
      offset++;
      newArray[index] = (byte) current;
      if (index == last) {
        // Bytes are widened with high byte 0, so each becomes one char from 0 to 255; intern
        // returns a shared instance for equal strings.
        return new String(newArray, 0).intern();
      }
      index++;
      current = current - source[offset] - 2;
    }
  }
}

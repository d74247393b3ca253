/*
 * Routes the SDK's operations to injected collaborators: authorization, logout, disconnect, PIN
 * change and fingerprint calls go to AuthorizationController, push messages to
 * PushAuthorizationController, enrollment to EnrollmentModel and user lookup to
 * OpenIdConnectModel. The dialog setters store UI implementations in the DialogProvider singleton,
 * so they reach every user of that singleton and not only this instance. Authorization and
 * enrollment flows pass the collaborators a callback that opens the authorization URI either
 * through a host-supplied MirovelURLHandler or, when none is set, through an ACTION_VIEW intent.
 * handleAuthorizationCallback takes a returned URI and forwards it to the controller unless the
 * controller says it is not an authorization callback.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticatorFallbackHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.controller.PushAuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ChangePinAuthHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.PinDialogValidator;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelFingerprintDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import javax.inject.Inject;

import retrofit.client.OkClient;

@SuppressWarnings({
    "unused",
    "TryFinallyCanBeTryWithResources"
})
public class SDKClient {

  // The tag uses MirovelClient's name, so log lines from here appear under the public client
  // class.
  private static final String TAG = MirovelClient.class.getSimpleName();
  private final Context context;
  private final MirovelClientConfigModel configModel;
  private final AuthorizationController authorizationController;
  private final PushAuthorizationController pushAuthorizationController;
  private final ClientConfigModel clientConfigModel;
  private final OpenIdConnectModel openIdConnectModel;

  private final RetrofitClientProvider retrofitClientProvider;

  private final EnrollmentModel enrollmentModel;
  // The only mutable field; it is null until setMirovelURLHandler is called, and null selects the
  // browser path in requestAuthorization, so setting it back to null restores that path.
  private MirovelURLHandler mirovelURLHandler;

  // Dagger builds this through SDKClient_Factory; the constructor only stores its arguments and
  // calls nothing.
  @Inject
  public SDKClient(final Context context, final MirovelClientConfigModel configModel, final AuthorizationController authorizationController,
                   final PushAuthorizationController pushAuthorizationController, final EnrollmentModel enrollmentModel,
                   final RetrofitClientProvider retrofitClientProvider, final ClientConfigModel clientConfigModel,
                   final OpenIdConnectModel openIdConnectModel) {
    this.context = context;
    this.configModel = configModel;
    this.authorizationController = authorizationController;
    this.pushAuthorizationController = pushAuthorizationController;
    this.enrollmentModel = enrollmentModel;
    this.retrofitClientProvider = retrofitClientProvider;
    this.clientConfigModel = clientConfigModel;
    this.openIdConnectModel = openIdConnectModel;
  }

  // Like the other dialog setters, this writes into a process-wide singleton, so the most recent
  // call wins for every caller.
  public void setCreatePinDialog(final MirovelCreatePinDialog mirovelCreatePinDialog) {
    DialogProvider.getInstance().setMirovelCreatePinDialog(mirovelCreatePinDialog);
  }

  public void setCurrentPinDialog(final MirovelCurrentPinDialog mirovelCurrentPinDialog) {
    DialogProvider.getInstance().setMirovelCurrentPinDialog(mirovelCurrentPinDialog);
  }

  // The returned handler is whatever the authorization controller holds; it does not depend on the
  // dialog passed in.
  public MirovelAuthenticatorFallbackHandler setFingerprintDialog(final MirovelFingerprintDialog fingerprintDialog) {
    DialogProvider.getInstance().setMirovelFingerprintDialog(fingerprintDialog);
    return authorizationController.getFingerprintFallbackHandler();
  }

  public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
    DialogProvider.getInstance().setConfirmationDialogSelector(confirmationDialogSelector);
  }

  public void setConfirmationWithPinDialog(final ConfirmationWithPin confirmationWithPinDialog) {
    DialogProvider.getInstance().setConfirmationWithPinDialog(confirmationWithPinDialog);
  }

  public void setConfirmationWithFingerprintDialog(final ConfirmationWithFingerprint confirmationWithFingerprint) {
    DialogProvider.getInstance().setConfirmationWithFingerprintDialog(confirmationWithFingerprint);
  }

  public void setMirovelURLHandler(final MirovelURLHandler mirovelURLHandler) {
    this.mirovelURLHandler = mirovelURLHandler;
  }

  public MirovelClientConfigModel getConfigModel() {
    return configModel;
  }

  public Context getContext() {
    return context;
  }

  // Asks the provider on every call, so whether the same OkClient comes back depends on
  // RetrofitClientProvider.
  public OkClient getRetrofitClient() {
    return retrofitClientProvider.getClient();
  }

  public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
    // if already authorized:
    if (authorizationController.isAuthorized()) {
      authorizationHandler.authorizationSuccess();
      return;
    }

    authorizationController.authorize(scopes, authorizationHandler, getInitAuthorizationHandler());
  }

  public boolean isRegistered() {
    return this.authorizationController.isRegistered();
  }

  public void reauthorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
    // Always starts a new flow, even when authorize would have reported success immediately.
    authorizationController.authorize(scopes, authorizationHandler, getInitAuthorizationHandler());
  }

  private InitAuthorizationHandler getInitAuthorizationHandler() {
    // A new anonymous handler is made per flow; because requestAuthorization reads the field when
    // called, the URL handler used is the one set when the controller invokes it, not when the
    // flow began.
    return new InitAuthorizationHandler() {
      @Override
      public void initAuthorization(final Uri uri) {
        requestAuthorization(uri);
      }
    };
  }

  private void requestAuthorization(final Uri uri) {
    // if mirovelURLHandler was not provided then open browser
    if (mirovelURLHandler == null) {
      // FLAG_ACTIVITY_NEW_TASK is required because context may be a non-Activity context, from
      // which startActivity without this flag throws. If no app can handle the URI, startActivity
      // throws ActivityNotFoundException.
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return;
    }

    // use mirovelURLHandler
    mirovelURLHandler.onOpenURL(uri);
  }

  public void handleAuthorizationCallback(final Uri uri) {
    // URIs that are not authorization callbacks return here without effect, so forwarding an
    // unrelated URI does nothing.
    if (authorizationController.isNoAuthorizationCallback(uri)) {
      return;
    }

    authorizationController.handleAuthorizationCallback(uri);
  }

  public void logout(final MirovelLogoutHandler mirovelLogoutHandler) {
    authorizationController.logout(mirovelLogoutHandler);
  }

  public void disconnect(final MirovelDisconnectHandler mirovelDisconnectHandler) {
    authorizationController.disconnect(mirovelDisconnectHandler);
  }

  public void changePin(final MirovelChangePinHandler changePinHandler) {
    // The public handler is wrapped in ChangePinAuthHandler before it reaches the controller.
    authorizationController.changePin(new ChangePinAuthHandler(changePinHandler));
  }

  public boolean isPinValid(final char[] pin, final MirovelPinValidationDialog pinValidationDialog) {
    // A new validator is built on each call from the current PIN policy, so a policy change
    // applies from the next call.
    final PinDialogValidator pinValidator = new PinDialogValidator(clientConfigModel.getPinPolicy());
    //noinspection UnnecessaryLocalVariable
    final boolean valid = pinValidator.isPinValid(pin, pinValidationDialog);
    return valid;
  }

  // Uses the context argument, not the stored field, and it must be an Activity whenever the error
  // is user-recoverable, or the cast throws ClassCastException. Only SUCCESS returns true; a
  // recoverable error shows a dialog and still returns false.
  public boolean isPushNotificationEnabled(final Context context) {
    // Passed to getErrorDialog as the request code for the resolution screen it launches.
    final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
            PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i(TAG, "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  public void enrollForMobileAuthentication(final String registrationId, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    // Receives the same URL-opening callback as authorize, so enrollment makes the same
    // browser-or-handler choice.
    enrollmentModel.initEnrollment(registrationId, scopes, enrollmentHandler, getInitAuthorizationHandler());
  }

  public void handlePushNotification(final Bundle pushMessage) {
    pushAuthorizationController.handleAuthenticationRequest(pushMessage);
  }

  public OpenIdUser getUser() {
    return openIdConnectModel.retrieveUser();
  }

  public boolean isFingerprintAuthenticationAvailable() {
    // Passes the stored context, unlike isPushNotificationEnabled, which takes its own.
    return authorizationController.isFingerprintAuthenticationAvailable(context);
  }

  public boolean isEnrolledForFingerprintAuthentication() {
    return authorizationController.isFingerprintAuthorizationEnabled();
  }

  public void enrollForFingerprintAuthentication(final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    // When fingerprint authentication is unavailable, failure is reported synchronously and the
    // controller is never asked to enroll.
    if (isFingerprintAuthenticationAvailable()) {
      authorizationController.enrollForFingerprintAuthorization(enrollmentHandler);
    } else {
      enrollmentHandler.enrollmentFailure();
    }
  }

  public void disableFingerprintAuthentication() {
    // Takes no handler, so the caller receives no result from the revocation.
    authorizationController.revokeFingerprintAuthorization();
  }


}

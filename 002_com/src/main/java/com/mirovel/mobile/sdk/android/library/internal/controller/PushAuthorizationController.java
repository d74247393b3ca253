/*
 * Handles an incoming mobile-authentication push: it checks the bundle, fetches and decrypts the
 * full request by transaction id, asks the user to approve it with a plain confirmation, a pin or
 * a fingerprint, and sends an encrypted answer back through the push authorization service. Each
 * step after the fetch runs inside an asynchronous callback, so control passes from service
 * handlers to dialog handlers and back into this class. Pin and fingerprint failures are counted
 * in two separate attempt storages; reaching a limit revokes the matching authorization. A failing
 * or revoked fingerprint falls back to the pin flow. Requests that cannot be decrypted, or whose
 * answer cannot be encrypted, are dropped with only a log entry.
 */
package com.mirovel.mobile.sdk.android.library.internal.controller;

import android.os.Bundle;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.internal.handlers.RetrieveTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.MobileAuthenticationPushRequest;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.MobileAuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.NotificationType;
import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.exception.WrongFingerprintException;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.handler.AnswerAuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.handler.FetchAuthenticationMessageRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.internal.utils.dialogs.ConfirmationDialog;
import com.mirovel.mobile.sdk.android.library.internal.utils.dialogs.ConfirmationDialogBase;
import com.mirovel.mobile.sdk.android.library.internal.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;

import javax.inject.Inject;

public class PushAuthorizationController {
  private static final String TAG = PushAuthorizationController.class.getSimpleName();
  private final MirovelClientConfigModel configModel;
  private final PushAuthorizationService pushAuthorizationService;
  private final AuthorizationController authorizationController;
  private final PushMessageCryptor messageCryptor;
  /**
   * Counts failed pin answers; its remaining attempts feed the attempt numbers shown in the pin
   * dialog.
   */
  private final AuthorizationAttemptsStorage pinAttemptsStorage;
  /**
   * Counts failed fingerprint reads and server rejections, kept apart from the pin counter.
   */
  private final AuthorizationAttemptsStorage fingerprintAttemptsStorage;

  /**
   * The pin storage is the fourth argument and the fingerprint storage the fifth; the injection
   * factory passes them by position.
   */
  @Inject
  public PushAuthorizationController(final MirovelClientConfigModel configModel, final PushAuthorizationService pushAuthorizationService,
                                     final AuthorizationController authorizationController, final AuthorizationAttemptsStorage pinAttemptsStorage,
                                     final AuthorizationAttemptsStorage fingerprintAttemptsStorage, final PushMessageCryptor pushMessageCryptor) {
    this.configModel = configModel;
    this.pushAuthorizationService = pushAuthorizationService;
    this.authorizationController = authorizationController;
    this.pinAttemptsStorage = pinAttemptsStorage;
    this.fingerprintAttemptsStorage = fingerprintAttemptsStorage;
    this.messageCryptor = pushMessageCryptor;
  }

  /**
   * Entry point for a raw push bundle. Nothing is answered here: the bundle carries only a
   * transaction id, and the real request is fetched afterwards.
   */
  public void handleAuthenticationRequest(final Bundle pushMessage) {
    // A bundle without a "content" entry is not parsed at all.
    if (!pushMessage.containsKey("content")) {
      Log.d(TAG, "Not a valid mobile authentication request, not handling request.");

      return;
    }

    final MobileAuthenticationPushRequest authenticationPushRequest = new MobileAuthenticationPushRequest(pushMessage);

    // A missing or empty transaction id would make the fetch meaningless, so such pushes are
    // ignored.
    if (isInvalidMobileAuthenticationRequest(authenticationPushRequest)) {
      Log.d(TAG, "Not a valid mobile authentication request, not handling request.");

      return;
    }

    // When the cryptor cannot handle push messages, the push is silently dropped after passing
    // validation.
    if (messageCryptor.canHandlePushMessage()) {
      fetchAuthenticationMessage(authenticationPushRequest.getTransactionId());
    }
  }

  /**
   * Asks the service for the encrypted message of this transaction and continues in its callbacks.
   */
  private void fetchAuthenticationMessage(final String transactionId) {
    pushAuthorizationService.fetchAuthenticationMessage(transactionId, new FetchAuthenticationMessageRequestHandler() {
      // A decrypt result of null means the response was not a usable request; no answer is sent to
      // the server in that case.
      @Override
      public void requestSuccess(String jsonResponse) {
        final MobileAuthenticationRequest mobileAuthenticationRequest = messageCryptor.decryptAuthenticationMessage(jsonResponse);
        if (mobileAuthenticationRequest == null) {
          Log.e(TAG, "Decrypting the json response did not result in a valid mobile authentication request, ignoring the push message");
        }
        else {
          handleAuthenticationMessage(mobileAuthenticationRequest);
        }
      }

      // A failed fetch is only logged; the request is neither confirmed nor rejected.
      @Override
      public void requestError() {
        Log.w(TAG, "Failed to fetch authentication message, " + transactionId);
      }
    });
  }

  /**
   * Pin is checked before fingerprint, so a type that requires both goes through the pin flow; a
   * type that requires neither gets a plain yes/no confirmation.
   */
  private void handleAuthenticationMessage(final MobileAuthenticationRequest authenticationRequest) {
    final NotificationType notificationType = authenticationRequest.getNotificationType();

    if (notificationType.isPinAuthenticationRequired()) {
      handleMobileAuthenticationWithPin(authenticationRequest);
      return;
    }

    if (notificationType.isFingerprintAuthenticationRequired()) {
      handleMobileAuthenticationWithFingerprint(authenticationRequest);
      return;
    }

    handleConfirmation(authenticationRequest);
  }

  /**
   * Also reused as the retry path after a wrong pin and as the fallback after fingerprint
   * problems. The registration check runs again each time, so revoked tokens lead to a rejection
   * instead of a dialog.
   */
  private void handleMobileAuthenticationWithPin(final MobileAuthenticationRequest authenticationRequest) {
    if (authorizationController.isRegistered()) {
      showConfirmationWithPinDialog(authenticationRequest);
    } else {
      Log.d(TAG, "No refresh token available, can not respond pin required authentication request.");

      rejectMobileAuthenticationRequest(authenticationRequest);
    }
  }

  private void handleMobileAuthenticationWithFingerprint(final MobileAuthenticationRequest authenticationRequest) {
    if (authorizationController.isFingerprintAuthorizationEnabled()) {
      showConfirmationWithFingerprintDialog(authenticationRequest);
    } else {
      Log.d(TAG, "No fingerprint refresh token available, can not respond fingerprint required authentication request.");

      rejectMobileAuthenticationRequest(authenticationRequest);
    }
  }

  /**
   * A rejection sends the answer with authenticated set to false and no refresh token.
   */
  private void rejectMobileAuthenticationRequest(MobileAuthenticationRequest authenticationRequest) {
    answerAuthenticationRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
  }

  private void showConfirmationWithPinDialog(final MobileAuthenticationRequest authenticationRequest) {
    final int maxPinAttempts = configModel.getMaxPinFailures();
    // Used attempts are derived from the remaining ones, e.g. a maximum of 3 with 2 remaining
    // gives 1 used, so the dialog shows 1 of 3.
    final int currentAttempts = maxPinAttempts - pinAttemptsStorage.getRemainingAttempts();

    final ConfirmationWithPin dialog = DialogProvider.getInstance().getConfirmationWithPinDialog();
    dialog.showConfirmation(null, authenticationRequest.getMessage(), currentAttempts, maxPinAttempts,
        new ConfirmationWithPin.ConfirmationWithPinHandler() {
          // The typed pin is handed on to unlock the stored refresh token.
          @Override
          public void confirmationPositiveClick(char[] pin) {
            getRefreshTokenByPin(pin, authenticationRequest);
          }

          @Override
          public void confirmationNegativeClick() {
            rejectMobileAuthenticationRequest(authenticationRequest);
          }
        });
  }

  private void showConfirmationWithFingerprintDialog(final MobileAuthenticationRequest authenticationRequest) {
    final ConfirmationWithFingerprint dialog = DialogProvider.getInstance().getConfirmationWithFingerprintDialog();
    dialog.showConfirmation(authenticationRequest.getMessage(), new ConfirmationWithFingerprint.ConfirmationWithFingerprintHandler() {
      // The confirmation dialog stays open here; it is hidden later, on a successful answer or in
      // the abuse path.
      @Override
      public void confirmationPositiveClick() {
        getRefreshTokenByFingerprint(authenticationRequest);
      }

      // The dialog is hidden before the rejection is sent, unlike the pin flow, where the dialog
      // is not touched.
      @Override
      public void confirmationNegativeClick() {
        dialog.hideConfirmation();
        rejectMobileAuthenticationRequest(authenticationRequest);
      }

      // Falling back re-enters the pin flow, which still needs a registered pin token.
      @Override
      public void confirmationFallbackClick() {
        dialog.hideConfirmation();
        handleMobileAuthenticationWithPin(authenticationRequest);
      }
    });
  }

  /**
   * Unlocks the refresh token with the pin; any read failure rejects the request and does not
   * count as a wrong pin.
   */
  private void getRefreshTokenByPin(char[] password, final MobileAuthenticationRequest authenticationRequest) {
    authorizationController.getRefreshToken(password, new RetrieveTokenHandler() {
      @Override
      public void readSuccess(String refreshToken) {
        answerAuthenticationWithPinRequest(authenticationRequest, refreshToken);
      }

      @Override
      public void readException(Exception exception) {
        Log.d(TAG, "Failed to get refresh token.");

        rejectMobileAuthenticationRequest(authenticationRequest);
      }
    });
  }

  /**
   * The dialog is fetched again from the provider rather than passed in, so this method can be
   * re-entered from the retry path.
   */
  private void getRefreshTokenByFingerprint(final MobileAuthenticationRequest authenticationRequest) {
    final ConfirmationWithFingerprint fingerprintDialog = getFingerprintDialog();
    // The fingerprint prompt is raised before the token read starts, and both callbacks end it
    // with onFingerprintReceived.
    fingerprintDialog.askForFingerprint();

    authorizationController.getFingerprintRefreshToken(new RetrieveTokenHandler() {
      @Override
      public void readSuccess(String refreshToken) {
        fingerprintDialog.onFingerprintReceived();

        answerAuthenticationWithFingerprintRequest(authenticationRequest, refreshToken);
      }

      @Override
      public void readException(Exception exception) {
        fingerprintDialog.onFingerprintReceived();

        // Only a wrong fingerprint counts as a retryable failure; any other exception is treated
        // as abuse and revokes fingerprint authorization at once.
        if (exception instanceof WrongFingerprintException) {
          onWrongFingerprint(authenticationRequest);
        } else {
          Log.d(TAG, "Unable to complete authentication with fingerprint, unhandled exception occured.");

          onFingerprintAbuseDetected(authenticationRequest);
        }
      }
    });
  }

  /**
   * The notification type name is passed to the dialog together with the message text.
   */
  private void handleConfirmation(final MobileAuthenticationRequest authenticationRequest) {
    final ConfirmationDialogBase confirmationDialog = DialogProvider.getInstance().getConfirmationDialog();

    confirmationDialog.showDialog(authenticationRequest.getMessage(), authenticationRequest.getNotificationType().getName(),
        new ConfirmationDialog.ConfirmationDialogHandler() {
          @Override
          public void confirmed() {
            answerAuthenticationRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), true);
          }

          @Override
          public void canceled() {
            rejectMobileAuthenticationRequest(authenticationRequest);
          }
        });
  }

  private boolean isInvalidMobileAuthenticationRequest(final MobileAuthenticationPushRequest authenticationRequest) {
    return authenticationRequest == null || authenticationRequest.getTransactionId() == null || authenticationRequest.getTransactionId().isEmpty();
  }

  /**
   * Both the request token and the refresh token are encrypted before sending; if either fails,
   * the method returns without answering, so the server gets no rejection.
   */
  private void answerAuthenticationWithPinRequest(final MobileAuthenticationRequest authenticationRequest, String refreshToken) {
    String token, encryptedRefreshToken;
    try {
      token = messageCryptor.encryptField(authenticationRequest.getToken());
      encryptedRefreshToken = messageCryptor.encryptField(refreshToken);
    } catch (MirovelPgpException pgpException) {
      Log.e(TAG, "Failed to send authentication response due to encryption error" + pgpException.getMessage());
      return;
    }

    pushAuthorizationService.answerAuthenticationRequestWithRefreshToken(authenticationRequest.getTransactionId(), token, encryptedRefreshToken,
        new AnswerAuthenticationRequestHandler() {
          @Override
          public void requestSuccess() {
            pinAttemptsStorage.resetAttempts();
            Log.d(TAG, "Answer send successfully");
          }

          // A server error on the pin answer is treated as a wrong pin, which counts a failure and
          // may revoke pin authorization.
          @Override
          public void requestError() {
            onWrongPin(authenticationRequest);
          }
        });
  }

  /**
   * Same as the pin variant, except that failures go to the fingerprint counter and success also
   * closes the fingerprint dialog.
   */
  private void answerAuthenticationWithFingerprintRequest(final MobileAuthenticationRequest authenticationRequest, String refreshToken) {
    String token, encryptedRefreshToken;
    try {
      token = messageCryptor.encryptField(authenticationRequest.getToken());
      encryptedRefreshToken = messageCryptor.encryptField(refreshToken);
    } catch (MirovelPgpException pgpException) {
      Log.e(TAG, "Failed to send authentication response due to encryption error" + pgpException.getMessage());
      return;
    }

    pushAuthorizationService.answerAuthenticationRequestWithRefreshToken(authenticationRequest.getTransactionId(), token, encryptedRefreshToken,
        new AnswerAuthenticationRequestHandler() {
          @Override
          public void requestSuccess() {
            fingerprintAttemptsStorage.resetAttempts();
            Log.d(TAG, "Answer send successfully");
            getFingerprintDialog().hideConfirmation();
          }

          // A server error counts as a wrong fingerprint, which then retries the fingerprint read
          // directly without showing the confirmation again.
          @Override
          public void requestError() {
            onWrongFingerprint(authenticationRequest);
          }
        });
  }

  /**
   * Encryption and sending share one try block, so an encryption failure means nothing is sent.
   */
  private void answerAuthenticationRequest(String transactionId, String token, boolean authenticated) {
    String encryptedToken;
    try {
      encryptedToken = messageCryptor.encryptField(token);
      pushAuthorizationService.answerAuthenticationRequest(transactionId, encryptedToken, authenticated);
    } catch (MirovelPgpException pgpException) {
      Log.e(TAG, "Failed to send authentication response due to encryption error" + pgpException.getMessage());
    }
  }

  /**
   * The failure is counted before the limit check, so the attempt that reaches the limit triggers
   * revocation immediately.
   */
  private void onWrongPin(final MobileAuthenticationRequest authenticationRequest) {
    pinAttemptsStorage.incrementFailedAttempts();

    if (pinAttemptsStorage.isFailedAttemptsLimitReached()) {
      Log.d(TAG, "Unable to complete authentication with pin, max allowed attempts reached.");

      // After revocation no answer is sent and no dialog is shown for this request.
      revokePinAuthorization();
    } else {
      // Re-entering the pin flow shows the dialog again with the attempt count just increased.
      handleMobileAuthenticationWithPin(authenticationRequest);
    }
  }

  private void onWrongFingerprint(final MobileAuthenticationRequest authenticationRequest) {
    fingerprintAttemptsStorage.incrementFailedAttempts();

    if (fingerprintAttemptsStorage.isFailedAttemptsLimitReached()) {
      Log.d(TAG, "Unable to complete authentication with fingerprint, max allowed attempts reached.");

      onFingerprintAbuseDetected(authenticationRequest);
    } else {
      getRefreshTokenByFingerprint(authenticationRequest);
    }
  }

  /**
   * The order matters: fingerprint authorization is revoked before the pin flow starts, so the
   * user cannot return to the fingerprint flow for this request.
   */
  private void onFingerprintAbuseDetected(final MobileAuthenticationRequest authenticationRequest) {
    getFingerprintDialog().hideConfirmation();
    revokeFingerprintAuthorization();
    handleMobileAuthenticationWithPin(authenticationRequest);
  }

  private ConfirmationWithFingerprint getFingerprintDialog() {
    return DialogProvider.getInstance().getConfirmationWithFingerprintDialog();
  }

  /**
   * The stored refresh tokens are cleared through the authorization controller first, then the
   * local pin counter starts over.
   */
  private void revokePinAuthorization() {
    authorizationController.clearRefreshTokensAndResetAttempts();
    pinAttemptsStorage.resetAttempts();
  }

  private void revokeFingerprintAuthorization() {
    authorizationController.revokeFingerprintAuthorization();
    fingerprintAttemptsStorage.resetAttempts();
  }
}

/*
 * Handles an incoming push Bundle that carries an authentication request. The Bundle must hold a
 * required key and two non-empty values, one naming a known profile; the authenticator object then
 * has to accept the message, which is fetched by transaction id and decrypted. Depending on the
 * message type, the code shows a PIN prompt, a fingerprint prompt (when a fingerprint token
 * exists) or a plain confirm/cancel dialog. Every answer goes through respond, which encrypts a
 * TokenPayload and sends it back through the push service. The userProfile and pinFailureCounter
 * fields are shared by all inner callbacks and are reassigned by later handleBundle calls, so a
 * callback still pending from an earlier push reads the latest values.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.handler.FetchAuthenticationMessageRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.exception.WrongFingerprintException;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import javax.inject.Inject;
import android.os.Bundle;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithFingerprint;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;

/**
 * Entry point is handleBundle; everything after the message fetch runs in asynchronous callbacks
 * that end in respond.
 */
public class AuthenticationRequestHandler {

  static final String TAG = AuthenticationRequestHandler.class.getSimpleName();

  final SecureTokenStore pinHandler;
  final FingerprintTokenStorage fingerprintHandler;
  final CredentialsManager requestFactory;
  final SecureSession currentUserStorage;
  final TokenService tokenRetriever;
  /**
   * Assigned in isInvalidProfile before the existence check, so it holds the last parsed profile
   * even when that profile was then rejected as unknown.
   */
  UserProfile userProfile;
  /**
   * Null until the first accepted push; processRequest and PinResponseCallback dereference it, and
   * that is only reached after the assignment in handleBundle.
   */
  AuthorizationAttemptsStorage pinFailureCounter;

  private final MirovelClientConfigModel clientConfigModel;
  private final PushAuthorizationService transactionManager;
  /**
   * Typed as Object, so its methods are looked up by name and parameter types at run time; the
   * runtime object must provide canHandlePushMessage, decryptAuthenticationMessage and
   * encryptField with those signatures.
   */
  private final Object authenticator;
  private final UserProfileRepository profileChecker;
  private final ProfileStorageFactory pinFailureCounterFactory;

  /**
   * Injected constructor; it leaves userProfile and pinFailureCounter unset, so they get values
   * only as pushes are handled.
   */
  @Inject
  public AuthenticationRequestHandler(final MirovelClientConfigModel clientConfigModel,
      final PushAuthorizationService transactionManager,
      final ProfileStorageFactory pinFailureCounterFactory,
      final Object authenticator,
      final SecureTokenStore pinHandler,
      final FingerprintTokenStorage fingerprintHandler,
      final UserProfileRepository profileChecker,
      final SecureSession currentUserStorage,
      final TokenService tokenRetriever,
      final CredentialsManager requestFactory) {
    this.clientConfigModel = clientConfigModel;
    this.transactionManager = transactionManager;
    this.pinHandler = pinHandler;
    this.fingerprintHandler = fingerprintHandler;
    this.pinFailureCounterFactory = pinFailureCounterFactory;
    this.profileChecker = profileChecker;
    this.authenticator = authenticator;
    this.currentUserStorage = currentUserStorage;
    this.tokenRetriever = tokenRetriever;
    this.requestFactory = requestFactory;
  }

  /**
   * Runs the checks in a fixed order, each returning early with a debug log: required key present,
   * both values non-empty, profile known, message accepted by the authenticator. Only then is the
   * message fetched; the rest of the work happens in the fetch handler.
   */
  public final void handleBundle(final Bundle bundle) {
    try {
      // The required key name is built at run time by decode from decodeOffset, so changing that
      // static field changes which key is looked up.
      final byte keySeed = (byte) (decodeOffset + 5);
      if (!bundle.containsKey(decode(keySeed, (byte) (keySeed | 0x40), (short) (decodeOffset | 0x25)))) {
        Log.d(TAG, decode((byte) ENCODED_DATA[5], (byte) 36, (short) 150));
        return;
      }

      // Of the two accessors, ˊ() supplies the transaction id used for the fetch and ˋ() supplies
      // the value parsed into a UserProfile.
      final PushBundle bundleData = new PushBundle(bundle);

      // Null and empty strings are treated alike; either one in either value ends handling with
      // the same log message as a missing key.
      if (bundleData.ˊ() == null || bundleData.ˊ().isEmpty() || bundleData.ˋ() == null || bundleData
          .ˋ().isEmpty()) {
        Log.d(TAG, decode((byte) ENCODED_DATA[5], (byte) 36, (short) 150));
        return;
      }

      // Has the side effect of setting userProfile, which every later step and callback reads.
      if (isInvalidProfile(bundleData)) {
        Log.d(TAG, decode((byte) ENCODED_DATA[5], (byte) 50, (short) 391));
        return;
      }

      // The authenticator is only reachable through reflection
      boolean isAccepted;
      try {
        isAccepted = (Boolean) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor")
            .getMethod("canHandlePushMessage", UserProfile.class).invoke(authenticator, userProfile);
      } catch (final Throwable e) {
        // Method.invoke wraps the called method's own exception in InvocationTargetException;
        // throwing its cause lets the authenticator's original exception propagate.
        throw e.getCause();
      }

      // A refused message is dropped without a log or an answer.
      if (isAccepted) {
        // A new counter is made for each accepted push, for the profile just parsed, before the
        // asynchronous fetch can reach any PIN step.
        pinFailureCounter = pinFailureCounterFactory.createSecondStorage(userProfile);
        final String transactionId = bundleData.ˊ();
        // The fetch is asynchronous; the transaction id is captured by the handler so the error
        // log can name it.
        transactionManager.fetchAuthenticationMessage(transactionId, new FetchAuthenticationMessageRequestHandler() {
          private final byte[] ENCODED_TEXT = {99, 72, -80, 14, 32, -3, 14, 6, -10, 3, -12,
              4, -8, -72, 83, -13, -4, -70, 73, 8, -5, -2, -79, 81, -14, 13, -4, -2, -2, 4, -15,
              -70, 67, 4, -6, -69, 77, 0, 4, -85, 81, -14, 13, 1, -10, 7, -85, 72, 4, -79, 64, -66,
              85, -22, 10, -4, -6, -69, 76, 1, -14, 6, 2, -8, -70, 64, 19, -2, -13, -4, 8, 5, -12, -7,
              -3, 18, -12, 5, -2, -79, 81, -14, 11, 3, -17, 13, 0, -73, -13, 72, -3, 6, 0, 2, -10, 4,
              -8, -72, 83, -13, -4, -70, 79, 4, -3, -12, -73, 76, -9, 13, -1, -19, 5, -3, 26, 7, 2,
              -8, -2, -69, 83, -6, -80, 69, -2, 14, -18, 4, -73, 64, 19, -2, -13, -4, 8, 5, -12, -7,
              -3, 18, -12, 5, -2, -79, 76, -9, 13, -1, -19, 5, -3, -58, -13};
          private static final int KEY = 111;

          // Decodes a string from ENCODED_TEXT
          private String decodeText(final int seed, final short seed2, final short seed3) {
            int value = 2 * seed2 + 68;
            final int length = seed3 * 71 + 40;
            int index = 113 - seed * 110;
            final byte[] decodedText = new byte[length];
            final int last = length - 1;
            int position = 0;
            while (true) {
              decodedText[position] = (byte) value;
              index++;
              if (position == last) {
                return new String(decodedText, 0);
              }
              position++;
              value = value + ENCODED_TEXT[index] + 1;
            }
          }

          @Override
          public final void requestSuccess(final String returnUri) {
            try {
              TransactionMessage authenticationRequest;
              try {
                authenticationRequest = (TransactionMessage) Class
                    .forName("com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor")
                    .getMethod("decryptAuthenticationMessage", UserProfile.class, String.class)
                    .invoke(authenticator, userProfile, returnUri);
              } catch (final Throwable e) {
                throw e.getCause();
              }
              // A null decryption result is logged as an error and no answer is sent for the
              // transaction.
              if (authenticationRequest == null) {
                Log.e(TAG, decodeText((byte) ENCODED_TEXT[43], (byte) ENCODED_TEXT[37],
                    (byte) ENCODED_TEXT[43]).intern());
                return;
              }
              final MessageType authenticationMode = authenticationRequest.getType();

              // Checked in this order, so a type that reports both isAvailable and isSingleUse
              // takes the PIN path; any type that reports neither gets the plain confirmation
              // dialog.
              if (authenticationMode.isAvailable()) {
                processRequest(authenticationRequest);
              } else if (authenticationMode.isSingleUse()) {
                // Fingerprint is offered only when a fingerprint token is stored for this profile;
                // otherwise the single-use type falls back to the PIN flow.
                if (fingerprintHandler.hasToken(userProfile)) {
                  final ConfirmationWithFingerprint dialog = DialogRegistry
                      .getInstance().getFingerprintConfirmation();
                  final ConfirmationWithFingerprint.ConfirmationWithFingerprintHandler handler =
                      new FingerprintConfirmationHandler(authenticationRequest, dialog);
                  dialog.showConfirmation(authenticationRequest.getMessage(), userProfile, handler);
                } else {
                  Log.d(TAG, decode((byte) ENCODED_DATA[5], (byte) ENCODED_DATA[62],
                      (short) (ENCODED_DATA[62] | 0x124)));
                  processRequest(authenticationRequest);
                }
              } else {
                // The dialog shows the type's name along with the message; ConfirmationListener
                // sends the answer for either button.
                DialogRegistry.getInstance().createConfirmationHelper()
                    .showDialog(authenticationRequest.getMessage(), userProfile,
                        authenticationMode.getName(),
                        new ConfirmationListener(authenticationRequest));
              }
            } catch (final Throwable t) {
              // rethrow lets checked throwables escape this callback, which declares none.
              throw rethrow(t);
            }
          }

          @Override
          public final void requestError() {
            // Fetch failure is only logged with the transaction id appended; no dialog is shown
            // and no answer is sent.
            Log.w(TAG, decodeText((byte) ENCODED_TEXT[37], (byte) ENCODED_TEXT[43],
                (byte) ENCODED_TEXT[37]).intern()
                + transactionId);
          }
        });
      }
    } catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * With a stored PIN token, the user is prompted for the PIN and the token read with it becomes
   * the answer. Without one, the request is answered at once with the fromToken payload, the same
   * payload a negative click sends.
   */
  private void processRequest(final TransactionMessage authenticationRequest) {
    if (pinHandler.hasToken(userProfile)) {
      // The maximum comes from the client configuration, not from the failure counter.
      final int maxFailedCount = clientConfigModel.getMaxPinFailures();
      // The dialog gets the failures counted so far and the maximum: a maximum of 3 with 2
      // attempts remaining gives 1 of 3.
      final int failedCount = maxFailedCount - pinFailureCounter
          .getRemainingAttempts();
      // The first dialog argument is null; the dialog also gets the message, profile and failure
      // counts.
      DialogRegistry.getInstance().getPinConfirmation().showConfirmation(null, authenticationRequest.getMessage(),
          userProfile, failedCount, maxFailedCount,
          new ConfirmationWithPin.ConfirmationWithPinHandler() {
            @Override
            public final void confirmationPositiveClick(final char[] pinArray) {
              // The entered PIN unlocks the stored token; PinReadCallback answers with it or with
              // the fromToken payload.
              pinHandler
                  .readToken(userProfile, pinArray, new PinReadCallback(authenticationRequest));
            }

            @Override
            public final void confirmationNegativeClick() {
              respond(authenticationRequest.getTransactionId(),
                  TokenPayload.fromToken(authenticationRequest),
                  new DefaultCallback());
            }
          });
    } else {
      Log.d(TAG, decode((byte) ENCODED_DATA[5], (byte) ENCODED_DATA[19],
          (short) (ENCODED_DATA[19] | 0xc1)));
      // Same answer as a negative click in the PIN dialog, and its outcome is ignored through
      // DefaultCallback.
      respond(authenticationRequest.getTransactionId(),
          TokenPayload
              .fromToken(authenticationRequest),
          new DefaultCallback());
    }
  }

  /**
   * Returns true when UserProfile rejects the value with IllegalArgumentException or when
   * profileChecker does not know the profile. On that exception userProfile keeps its previous
   * value.
   */
  private boolean isInvalidProfile(final PushBundle bundleData) {
    try {
      this.userProfile = new UserProfile(bundleData.ˋ());
      return !profileChecker
          .profileExists(userProfile);
    } catch (final IllegalArgumentException e) {
      return true;
    }
  }

  /**
   * Builds the response body through the authenticator and sends it with the return URI. A
   * MirovelPgpException is only logged, so the listener is never called in that case.
   */
  private void respond(final String returnUri,
      final TokenPayload authenticationResponse, final RequestCallback listener) {
    try {
      try {
        // Holds the encrypted response body produced by encryptField, despite its name.
        String returnUrl;
        try {
          returnUrl = (String) Class
              .forName("com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor")
              .getMethod("encryptField", UserProfile.class, TokenPayload.class)
              .invoke(authenticator, userProfile, authenticationResponse);
        } catch (final Throwable e) {
          // Unwraps the reflective wrapper, so a MirovelPgpException from the authenticator
          // reaches the catch below instead of the outer rethrow.
          throw e.getCause();
        }
        // Every caller passes the transaction id as returnUri, so the service gets the transaction
        // id, the encrypted body and the listener.
        transactionManager
            .answerAuthenticationRequest(returnUri, returnUrl, listener);
      } catch (final MirovelPgpException e) {
        Log.e(TAG, decode((byte) ENCODED_DATA[62], (byte) (ENCODED_DATA[62] | 0x26),
            (short) ENCODED_DATA[62]) + e.getMessage());
      }
    } catch (final Throwable t) {
      // Any other throwable, including reflection failures, leaves through rethrow unchanged.
      throw rethrow(t);
    }
  }

  /**
   * Answers messages whose type is neither available nor single-use: confirming sends
   * fromAuthenticatedToken, cancelling sends fromToken, and both ignore the outcome.
   */
  final class ConfirmationListener implements ConfirmationDialog.ConfirmationDialogHandler {

    final TransactionMessage authenticationRequest;

    ConfirmationListener(final TransactionMessage authenticationRequest) {
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void confirmed() {
      respond(authenticationRequest.getTransactionId(),
          TokenPayload.fromAuthenticatedToken(authenticationRequest),
          new DefaultCallback());
    }

    @Override
    public final void canceled() {
      respond(authenticationRequest.getTransactionId(),
          TokenPayload.fromToken(authenticationRequest),
          new DefaultCallback());
    }
  }

  /**
   * Outcome of an answer built from a fingerprint-unlocked secret: success hides the fingerprint
   * dialog, and an error shows the prompt again and starts one more fingerprint read for the same
   * request.
   */
  final class FingerprintResponseCallback implements RequestCallback {

    private final byte[] ENCODED = {113, 104, 116, 114, 45, 5, 4, -18, 13, -82, 83,
        -14, 9, -10, -68, 83, 2, -18, 0, 2, 14, 0, -13, 15, -9, 0, 13};
    private static final int KEY = 170;
    final TransactionMessage authenticationRequest;

    FingerprintResponseCallback(final TransactionMessage authenticationRequest) {
      this.authenticationRequest = authenticationRequest;
    }

    // Decodes a string from ENCODED
    private String decodeText(final byte seed, final int seed2, final byte seed3) {
      final int length = 24 - seed * 4;
      int value = 65 - seed2 * 3;
      int index = 3 - seed3 * 3;
      final byte[] decodedText = new byte[length];
      final int last = length - 1;
      int position = 0;
      while (true) {
        decodedText[position] = (byte) value;
        if (position == last) {
          return new String(decodedText, 0);
        }
        index++;
        value = value + ENCODED[index];
        position++;
      }
    }

    @Override
    public final void requestSuccess() {

      // One array element serves as all three seeds.
      Log.d(TAG, decodeText(ENCODED[18], ENCODED[18], (byte) ENCODED[18]).intern());

      final ConfirmationWithFingerprint dialog = DialogRegistry.getInstance().getFingerprintConfirmation();
      dialog.hideConfirmation();
    }

    @Override
    public final void requestError() {

      final ConfirmationWithFingerprint dialog = DialogRegistry.getInstance().getFingerprintConfirmation();
      dialog.askForFingerprint();
      // Each error here starts one more read with a new FingerprintReadCallback; no counter is
      // kept on this path.
      fingerprintHandler
          .retrieveToken(userProfile, new FingerprintReadCallback(dialog, authenticationRequest));
    }
  }

  /**
   * Receives the fingerprint read. A WrongFingerprintException failure retries the read; any other failure removes
   * fingerprint for the profile and falls back to the PIN flow.
   */
  final class FingerprintReadCallback implements DataReadCallback {

    private final byte[] ENCODED = {109, -71, 59, 43, -21, 17, 3, -6, 11, 73, -80, 9, 83,
        -63, -8, 6, 1, 8, 11, -11, 19, 73, -61, -16, 5, 16, 7, -5, -2, 15, 10, 6, -15, 15, -2, 5,
        82, -83, 18, -7, 16, 76, -66, 1, -1, 11, 6, -9, 6, 2, 13, -1, -2, 76, 16, -81, 11, 10, 11,
        -9, 14, -4, 11, 5, 72, -65, -15, 25, 2, -7, 0, 15, -2, 5, 82, -75, 16, 4, -14, 7, 4, 17, 5,
        58};
    private static final int KEY = 157;
    final ConfirmationWithFingerprint fingerprintDialog;
    final TransactionMessage authenticationRequest;

    FingerprintReadCallback(final ConfirmationWithFingerprint fingerPrintDialog,
        final TransactionMessage authenticationRequest) {
      this.fingerprintDialog = fingerPrintDialog;
      this.authenticationRequest = authenticationRequest;
    }

    // Decodes a string from ENCODED
    private String decodeText(final short seed, final byte seed2, final int seed3) {
      int index = 3 - 2 * seed3;
      int value = 2 * seed2 + 85;
      final int length = 81 - 3 * seed;
      final byte[] decodedText = new byte[length];
      final int last = length - 1;
      int position = 0;
      while (true) {
        index++;
        decodedText[position] = (byte) value;
        if (position == last) {
          return new String(decodedText, 0);
        }
        position++;
        value = value - ENCODED[index] + 4;
      }
    }

    @Override
    public final void readException(final Exception e) {
      // Called first on every failure so the dialog can react before either branch runs.
      fingerprintDialog.onFingerprintReceived();
      if (e instanceof WrongFingerprintException) {
        final ConfirmationWithFingerprint dialog = DialogRegistry
            .getInstance().getFingerprintConfirmation();
        dialog.askForFingerprint();
        // The new read uses a fresh callback bound to the dialog fetched from the registry, which
        // is then the dialog this callback notifies.
        fingerprintHandler
            .retrieveToken(userProfile, new FingerprintReadCallback(dialog, authenticationRequest));
        return;
      }

      Log.d(TAG, decodeText(ENCODED[70], ENCODED[70], ENCODED[70]).intern());

      DialogRegistry.getInstance().getFingerprintConfirmation().hideConfirmation();
      // The fingerprint token is deleted before the PIN fallback, so later single-use messages for
      // this profile skip the fingerprint prompt while no token is stored.
      fingerprintHandler.deleteToken(userProfile);
      final OAuthClientCredentials tokenStorage =
          requestFactory
              .getCredentials();
      if (userProfile != null) {
        // Sends the client credentials, a string built by decode, and the profile id through
        // tokenRetriever; NoOpCallback means the result does not affect the PIN fallback that
        // follows.
        tokenRetriever.ˋ(tokenStorage, decode((byte) (ENCODED_DATA[154] - 1),
            (byte) -ENCODED_DATA[117], (short) 139),
            userProfile
                .getProfileId(), new NoOpCallback());
      }
      // Falls back to the PIN flow for the same request, which answers without a prompt when no
      // PIN token exists.
      processRequest(authenticationRequest);
    }

    @Override
    public final void readSuccess(final String secret) {
      fingerprintDialog.onFingerprintReceived();
      // The secret read with the fingerprint becomes the answer through withTokenTypeHint, and the
      // outcome goes to FingerprintResponseCallback.
      final TokenPayload authenticationResponse = TokenPayload
          .withTokenTypeHint(authenticationRequest, secret);

      respond(authenticationRequest.getTransactionId(), authenticationResponse,
          new FingerprintResponseCallback(authenticationRequest));
    }
  }

  /**
   * Outcome of an answer built from a PIN-unlocked token. An error counts one failure and prompts
   * again until the limit is reached. At the limit, the stored tokens are cleared and nothing more
   * is sent for that request.
   */
  final class PinResponseCallback implements RequestCallback {

    private final byte[] ENCODED = {4, 11, -67, -122, -45, -5, -4, 18, -13, 82, -83, 14,
        -9, 10, 68, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13};
    private static final int KEY = 179;
    final TransactionMessage authenticationRequest;

    PinResponseCallback(final TransactionMessage authenticationRequest) {
      this.authenticationRequest = authenticationRequest;
    }

    // Decodes a string from ENCODED
    private String decodeText(final int seed, final short seed2, final byte seed3) {
      // Builds a string of seed3*2+24 bytes starting at 65-seed2*3; each following byte subtracts
      // ENCODED[index], with index starting at seed*4+4.
      int index = seed * 4 + 4;
      int value = 65 - seed2 * 3;
      final int length = seed3 * 2 + 24;
      final byte[] decodedText = new byte[length];
      final int last = length - 1;
      int position = -1;
      while (true) {
        position++;
        decodedText[position] = (byte) value;
        if (position == last) {
          return new String(decodedText, 0);
        }
        value = value - ENCODED[index];
        index++;
      }
    }

    @Override
    public final void requestError() {
      // Counted before the limit check, so the failure that reaches the limit is handled by the
      // clearing branch and not by another prompt.
      pinFailureCounter.incrementFailedAttempts();
      if (pinFailureCounter.isFailedAttemptsLimitReached()) {
        Log.d(TAG, decode((byte) ENCODED_DATA[52], (byte) ENCODED_DATA[4],
            (short) ENCODED_DATA[80]));
        final AccessToken currentUser = currentUserStorage
            .getPrimary();
        final String currentUserId;
        if (currentUser == null) {
          currentUserId = null;
        } else {
          currentUserId = currentUser.getProfileId();
        }
        // The primary session is cleared only when its profile id is non-empty and equals this
        // profile's id, so another user's session stays in place.
        if (currentUserId != null && !currentUserId.isEmpty()
            && currentUserId.equals(userProfile.getProfileId())) {
          currentUserStorage.setPrimary((AccessToken) null);
        }
        // Both PIN and fingerprint tokens go for this profile, and the counter is reset so a newly
        // stored PIN starts from zero failures.
        pinHandler.removeToken(userProfile);
        fingerprintHandler.deleteToken(userProfile);
        pinFailureCounter.resetAttempts();
      } else {
        // Prompts again; the dialog reads the counter, so it shows the updated failure count.
        processRequest(authenticationRequest);
      }
    }

    @Override
    public final void requestSuccess() {
      // Success resets the counter, so failures count only while they come one after another.
      pinFailureCounter.resetAttempts();

      Log.d(TAG, decodeText(ENCODED[18], (short) ENCODED[18], (byte) ENCODED[18]).intern());
    }
  }

  /**
   * Result of unlocking the stored token with the entered PIN. A read failure answers with the
   * fromToken payload and leaves the failure counter alone, because only server errors in
   * PinResponseCallback count.
   */
  final class PinReadCallback implements DataReadCallback {

    private final byte[] ENCODED = {11, -81, -85, -78, -27, -8, -3, 7, 1, 68, -84, 5, 79,
        -71, 2, -15, 84, -82, 13, -1, -12, 13, -14, 11, 72, -84, 5, 4, 6, -9, 64};
    private static final int KEY = 148;
    final TransactionMessage authenticationRequest;

    PinReadCallback(final TransactionMessage authenticationRequest) {
      this.authenticationRequest = authenticationRequest;
    }

    // Decodes a string from ENCODED
    private String decodeText(final byte seed, final int seed2, final byte seed3) {
      final int length = seed * 2 + 28;
      int value = seed3 * 4 + 70;
      int index = 3 - seed2 * 4;
      final byte[] decodedText = new byte[length];
      final int last = length - 1;
      int position = 0;
      while (true) {
        index++;
        decodedText[position] = (byte) value;
        if (position == last) {
          return new String(decodedText, 0);
        }
        value = value - ENCODED[index];
        position++;
      }
    }

    @Override
    public final void readException(final Exception e) {

      // The three seeds are the same array element minus one.
      Log.d(TAG, decodeText((byte) (ENCODED[8] - 1), ENCODED[8] - 1, (byte) (ENCODED[8] - 1))
          .intern());

      respond(authenticationRequest.getTransactionId(),
          TokenPayload
              .fromToken(authenticationRequest),
          new DefaultCallback());
    }

    @Override
    public final void readSuccess(final String token) {
      // The unlocked token goes out through withRefreshToken, and PinResponseCallback handles the
      // outcome and the failure count.
      respond(authenticationRequest.getTransactionId(),
          TokenPayload
              .withRefreshToken(authenticationRequest, token),
          new PinResponseCallback(authenticationRequest));
    }
  }

  /**
   * Buttons of the fingerprint confirmation: positive starts a fingerprint read, negative hides
   * the dialog and answers with fromToken, and fallback hides it and goes to the PIN flow.
   */
  final class FingerprintConfirmationHandler implements
      ConfirmationWithFingerprint.ConfirmationWithFingerprintHandler {

    final TransactionMessage authenticationRequest;
    final ConfirmationWithFingerprint dialog;

    FingerprintConfirmationHandler(final TransactionMessage authenticationRequest,
        final ConfirmationWithFingerprint dialog) {
      this.authenticationRequest = authenticationRequest;
      this.dialog = dialog;
    }

    @Override
    public final void confirmationPositiveClick() {
      // Fetched from the registry again and not taken from the stored field, though both come from
      // the same registry getter.
      final ConfirmationWithFingerprint dialog = DialogRegistry
          .getInstance().getFingerprintConfirmation();
      dialog.askForFingerprint();
      fingerprintHandler
          .retrieveToken(userProfile, new FingerprintReadCallback(dialog, authenticationRequest));
    }

    @Override
    public final void confirmationNegativeClick() {
      dialog.hideConfirmation();
      respond(authenticationRequest.getTransactionId(),
          TokenPayload.fromToken(authenticationRequest),
          new DefaultCallback());
    }

    @Override
    public final void confirmationFallbackClick() {
      dialog.hideConfirmation();
      processRequest(authenticationRequest);
    }
  }

  /**
   * Ignores both outcomes; used wherever the answer's result needs no follow-up.
   */
  final class DefaultCallback implements RequestCallback {

    @Override
    public final void requestError() {
    }

    @Override
    public final void requestSuccess() {
    }
  }

  /**
   * Also ignores both outcomes; used for the tokenRetriever call after a fingerprint read fails.
   */
  final class NoOpCallback implements RequestCallback {

    @Override
    public final void requestSuccess() {
    }

    @Override
    public final void requestError() {
    }
  }

  // Decodes a string from ENCODED_DATA
  private static String decode(int value, final byte lengthSeed, final short offset) {
    int index = offset + 4;
    final int length = 100 - lengthSeed;
    value += 70;
    final byte[] decodedText = new byte[length];
    int position = 0;
    while (true) {
      decodedText[position++] = (byte) value;
      if (position == length) {
        return new String(decodedText, 0).intern();
      }
      value += ENCODED_DATA[index];
      index++;
    }
  }

  // Throws any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Shared by decode as its table of steps, and read by callers at fixed indexes to form decode's
   * seeds.
   */
  static final byte[] ENCODED_DATA = {
      74, -41, 43, -103, 27, 8, 3, -7, -1, -68, 84, -5, -79, 83, -14, 9, -10, -68, 65, 20, -1, -12,
      -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78, 82, -13, 14, -3, -1, -1, 5, -14, -69, 68, 17, -16,
      -69, 84, -5, -79, 69, 9, -11, 15, 7, -9, 4, -11, 6, -1, -78, 69, 13, 0, -3, 3, 12, -1, 6, -15,
      9, 6, 25, -13, 1, 10, -7, -69, 84, -5, -79, 67, 12, -2, 3, -4, -7, 15, -15, -69, 65, 20, -1,
      -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78, 87, -14, 11, -12, -72, 80, -7, 5, -66, -12,
      77, -12, 23, -88, 65, 11, 0, 3, 8, -18, -1, -68, 65, 19, 0, -15, 8, 3, 4, -1, -83, 82, -13,
      -4, 2, 5, -3, -1, -54, 3, 5, -7, -2, 13, -19, 17, 2, -9, 5, 6, 33, 5, -84, 65, -65, 86, -21,
      11, -3, -5, -68, 77, 2, -13, 7, 3, -7, -69, 65, 20, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11,
      6, -1, -78, 82, -13, 12, 4, -16, 14, 1, -72, -12, 78, 1, 5, -84, 72, -7, 13, -10, 8, -3, 5,
      -7, -71, 82, -13, 12, 4, -16, 14, 1, -70, 33, -79, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5,
      -4, -6, 9, -78, 65, 21, -21, 8, 3, -11, 1, 10, -7, -57, -12, 67, -2, 13, -78, 78, 1, 5, -84,
      82, -13, 14, -3, -1, -1, -10, -68, 80, -7, 5, -78, 82, -13, 12, 4, -12, 9, -13, -1, -68, 65,
      20, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78, 82, -13, 12, 4, -16, 14, 1, -70, 33,
      -79, 70, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5,
      -4, -6, 9, -78, 65, 21, -21, 8, 3, -11, 1, 10, -7, -57, -12, 67, -2, 13, -78, 78, 1, 5, -84,
      82, -13, 14, -3, -1, -1, -10, -68, 70, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, -84, 82, -13, 12, 4,
      -12, 9, -13, -1, -68, 65, 20, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78, 82, -13,
      12, 4, -16, 14, 1, -70, 33, 5, -84, 65, -65, 86, -21, 11, -3, -5, -68, 85, -2, -14, 13, -82,
      80, 2, -3, -9, 3, 3, -7, -69, 41, -5, -24, -12, 78, 1, 5, -84, 72, -7, 13, -10, 8, -3, 5, -7,
      -71, 82, -13, 12, 4, -16, 14, 1, -70
  };

  /**
   * Not final; handleBundle reads it to build the seed and offset for the required bundle key, so
   * any change to it changes that key.
   */
  private static int decodeOffset = 24;
}

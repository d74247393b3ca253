/*
 * Enrols the device for push authentication through three chained server calls. The first sends
 * the access and push tokens and gets a handshake back. The second sends the public half of a
 * freshly generated RSA key pair under the handshake identifier and receives the server's public
 * key. The third acknowledges the enrolment. Each call authenticates with a header built from the
 * client id and secret. With no access token the flow authorizes first and restarts, and every
 * failure ends in exactly one callback on the enrolment handler.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver.GCMHeartbeatFixer;
import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.handlers.AbstractEnrollmentAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AuthRequestErrorType;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.MobileAuthRequestError;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.PublicKey;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.EncryptionHandshake;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.EnrollmentClient;
import com.mirovel.mobile.sdk.android.library.internal.security.pgp.model.RSAKeyPair;
import com.mirovel.mobile.sdk.android.library.internal.security.pgp.util.RSAKeyGenerationUtil;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.internal.utils.NetworkStateIndicator;
import com.mirovel.mobile.sdk.android.library.internal.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class EnrollmentModel {

  /**
   * Identity string handed to the key generator for every client key pair.
   */
  private static final String RSA_KEY_IDENTITY = "RSA_KEY_IDENTITY";
  /**
   * Keys inside the store from getEncryptedStorage; the push flag key below lives in the separate
   * store from getUnecryptedStorage.
   */
  private static final String STORAGE_KEY_CLIENT_KEY_PAIR = "client_key_pair";
  private static final String STORAGE_KEY_SERVER_PUB_KEY = "server_public_key";
  private static final String STORAGE_KEY_IS_PUSH_AUTHENTICATION_ENABLED = "is_push_authentication_enabled";

  private final Context context;
  private final AuthorizationController authorizationController;
  private final OAuthModel oAuthModel;
  private final EnrollmentClient enrollmentClient;
  private final OAuthCredentialsService oAuthCredentialsService;

  /**
   * False until an acknowledgement has succeeded once; nothing in this class ever writes false
   * back.
   */
  public static boolean isPushAuthenticationEnabled(final Context context) {
    return getUnecryptedStorage(context).loadBooleanFromStorage(STORAGE_KEY_IS_PUSH_AUTHENTICATION_ENABLED, false);
  }

  private static void setPushAuthenticationEnabled(final Context context) {
    getUnecryptedStorage(context).addBooleanToStorage(STORAGE_KEY_IS_PUSH_AUTHENTICATION_ENABLED, true);
  }

  /**
   * A new storage wrapper is built on each call over the same named preferences, so every caller
   * sees the same stored values.
   */
  private static SharedPreferencesStorage getEncryptedStorage(final Context context) {
    return new SharedPreferencesStorage(context, "mirovelPGPKeys");
  }

  /**
   * Passes false as the third constructor argument, unlike the two-argument form used for the key
   * store.
   */
  private static SharedPreferencesStorage getUnecryptedStorage(final Context context) {
    return new SharedPreferencesStorage(context, "mirovelGCMEnrollment", false);
  }

  @Inject
  public EnrollmentModel(final Context context,
                         final OAuthModel oAuthModel,
                         final MirovelClientConfigModel configModel,
                         final AuthorizationController authorizationController,
                         final RetrofitClientProvider retrofitClientProvider,
                         final OAuthCredentialsService oAuthCredentialsService) {
    this.authorizationController = authorizationController;
    this.oAuthModel = oAuthModel;
    this.context = context;
    // The REST adapter is built once here, so config changes after injection do not reach this
    // client.
    this.enrollmentClient = RetrofitUtils.getRestAdapter(configModel, retrofitClientProvider.getClient()).create(EnrollmentClient.class);
    this.oAuthCredentialsService = oAuthCredentialsService;
  }

  /**
   * Public entry point; the outcome arrives only through enrollmentHandler callbacks.
   */
  public void initEnrollment(final String pushToken, final String[] scopes,
                             final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                             final InitAuthorizationHandler initAuthorizationHandler) {
    if (oAuthModel.hasAccessToken()) {
      initEnrollmentForAuthenticatedUser(pushToken, oAuthModel.getAccessToken(), enrollmentHandler, initAuthorizationHandler, scopes);
    } else {
      // Only the success path is overridden here; once authorization succeeds, the method runs
      // again and now takes the access-token branch.
      authorizationController.authorize(scopes, new AbstractEnrollmentAuthenticationHandler(enrollmentHandler) {
        @Override
        public void authorizationSuccess() {
          initEnrollment(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      }, initAuthorizationHandler);
    }
  }

  private void initEnrollmentForAuthenticatedUser(final String pushToken, final String accessToken,
                                                  final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                                  final InitAuthorizationHandler initAuthorizationHandler, final String[] scopes) {

    // Credentials are read again at each of the three steps rather than carried between callbacks.
    final OAuthClientCredentials credentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(credentials.getClientId())
        .withPassword(credentials.getClientSecret())
        .build();
    // The platform value sent to the server is the literal ANDROID.
    enrollmentClient.initEnrollment(authorizationHeader, accessToken, pushToken, "ANDROID", new Callback<EncryptionHandshake>() {
      @Override
      public void success(final EncryptionHandshake encryptionHandshake, final Response response) {
        enrollPublicKey(encryptionHandshake, enrollmentHandler);
      }

      @Override
      public void failure(final RetrofitError error) {
        handleEnrollmentInitFailure(error, enrollmentHandler, scopes, pushToken, initAuthorizationHandler);
      }
    });
  }

  /**
   * Runs only after init succeeds; the handshake identifier links this request to that init call.
   */
  private void enrollPublicKey(final EncryptionHandshake encryptionHandshake,
                               final MirovelMobileAuthEnrollmentHandler mirovelMobileAuthEnrollmentHandler) {
    final OAuthClientCredentials credentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(credentials.getClientId())
        .withPassword(credentials.getClientSecret())
        .build();
    // A new key pair is generated on every attempt, protected with the client secret's characters,
    // and kept in memory until the server replies.
    final RSAKeyPair keyPair = RSAKeyGenerationUtil.generateKeyPair(RSA_KEY_IDENTITY, credentials.getClientSecret().toCharArray());
    // URL-safe, no-wrap Base64 keeps the key to one line without '+' or '/'; getServerPublicKey
    // decodes with the same flags.
    final String appPublicKey = Base64.encodeToString(keyPair.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP);
    enrollmentClient.requestPublicKey(authorizationHeader, encryptionHandshake.getIdentifier(), appPublicKey, new Callback<PublicKey>() {

      @Override
      public void success(final PublicKey publicKey, final Response response) {
        // Both keys are written before acknowledgement; the flag is set only once it succeeds.
        final SharedPreferencesStorage encryptedStorage = getEncryptedStorage(context);
        // The server key is stored as the string it arrived in; getServerPublicKey decodes it on
        // read.
        encryptedStorage.addStringToStorage(STORAGE_KEY_SERVER_PUB_KEY, publicKey.getPublicKey());
        encryptedStorage.addToStorage(STORAGE_KEY_CLIENT_KEY_PAIR, keyPair);
        // The same handshake identifier goes into the acknowledgement.
        acknowledgeEnrollment(encryptionHandshake.getIdentifier(), mirovelMobileAuthEnrollmentHandler);
      }

      @Override
      public void failure(final RetrofitError error) {
        handleEnrollmentFailure(error, mirovelMobileAuthEnrollmentHandler);
      }
    });
  }

  private void acknowledgeEnrollment(final String identifier,
                                     final MirovelMobileAuthEnrollmentHandler mirovelMobileAuthEnrollmentHandler) {
    final OAuthClientCredentials authCredentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(authCredentials.getClientId())
        .withPassword(authCredentials.getClientSecret())
        .build();
    enrollmentClient.acknowledgeEnrollment(authorizationHeader, identifier, new Callback<Response>() {

      @Override
      public void success(final Response o, final Response response) {
        // The flag is written before the handler is told of success, so
        // isPushAuthenticationEnabled already returns true inside enrollmentSuccess.
        setPushAuthenticationEnabled(context);
        GCMHeartbeatFixer.enable(context, new NetworkStateIndicator(context));
        mirovelMobileAuthEnrollmentHandler.enrollmentSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        handleEnrollmentFailure(error, mirovelMobileAuthEnrollmentHandler);
      }
    });
  }

  /**
   * Only the init step retries after an expired token; failures in the later two steps go to
   * handleEnrollmentFailure and are not retried.
   */
  private void handleEnrollmentInitFailure(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                final String[] scopes, final String pushToken, final InitAuthorizationHandler initAuthorizationHandler) {
    // Null means the handler has already received enrollmentError, so nothing more may be
    // reported.
    final MobileAuthRequestError oauthRequestError = extractMobileAuthenticationError(error, enrollmentHandler);
    if (oauthRequestError == null) {
      return;
    }

    // An invalid access token sends the flow back through authorization, which then restarts
    // enrolment from the first call.
    if (AuthRequestErrorType.INVALID_ACCESS_TOKEN.getValue().equals(oauthRequestError.getErrorCode())) {
      authorizationController.authorize(scopes, new AbstractEnrollmentAuthenticationHandler(enrollmentHandler) {
        @Override
        public void authorizationSuccess() {
          initEnrollment(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      }, initAuthorizationHandler);
      return;
    }

    handleMobileAuthErrorCode(enrollmentHandler, oauthRequestError);
  }

  private void handleEnrollmentFailure(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    final MobileAuthRequestError oauthRequestError = extractMobileAuthenticationError(error, enrollmentHandler);
    if (oauthRequestError == null) {
      return;
    }

    handleMobileAuthErrorCode(enrollmentHandler, oauthRequestError);
  }

  /**
   * Returns the parsed error body, or null after calling enrollmentError once for each of three
   * cases: there is no response, the status is above 409, or the body cannot be parsed. For
   * example, 500 gives a generic error, while 409 or 400 is parsed.
   */
  private MobileAuthRequestError extractMobileAuthenticationError(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    // network errors carry no response
    if (error.getResponse() == null) {
      enrollmentHandler.enrollmentError();
      return null;
    }
    final int httpStatusCode = error.getResponse().getStatus();
    if (httpStatusCode > 409) {
      enrollmentHandler.enrollmentError();
      return null;
    }

    // getBodyAs can throw a RuntimeException when the body does not fit the error type; catching
    // it keeps the callback thread alive and still notifies the handler.
    try {
      return (MobileAuthRequestError) error.getBodyAs(MobileAuthRequestError.class);
    } catch (RuntimeException re) {
      enrollmentHandler.enrollmentError();
      return null;
    }
  }

  /**
   * Maps known server error codes to specific handler callbacks. ENROLLMENT_NOT_AVAILABLE and any
   * unrecognised code, including an invalid access token raised in the later steps, fall back to
   * enrollmentError.
   */
  private void handleMobileAuthErrorCode(final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                         final MobileAuthRequestError oauthRequestError) {
    if (AuthRequestErrorType.ENROLLMENT_NOT_AVAILABLE.getValue().equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentError();
    } else if (AuthRequestErrorType.INVALID_ENROLLMENT_REQUEST.getValue().equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidRequest();
    } else if (AuthRequestErrorType.INVALID_CLIENT_CRED.getValue().equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidClientCredentials();
    } else if (AuthRequestErrorType.DEVICE_ALREADY_ENROLLED.getValue().equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
    } else if (AuthRequestErrorType.USER_ALREADY_ENROLLED.getValue().equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentUserAlreadyEnrolled();
    } else {
      enrollmentHandler.enrollmentError();
    }
  }

  /**
   * Returns the pair stored when the server's public key was received, even if the acknowledgement
   * later failed.
   */
  public RSAKeyPair getClientKeyPair() {
    return getEncryptedStorage(context).loadFromStorage(STORAGE_KEY_CLIENT_KEY_PAIR, RSAKeyPair.class);
  }

  /**
   * Decodes the stored server key with the URL-safe, no-wrap flags, the same flags used to encode
   * the app's own key.
   */
  public byte[] getServerPublicKey() {
    final String publicKeyString = getEncryptedStorage(context).loadStringFromStorage(STORAGE_KEY_SERVER_PUB_KEY);
    return Base64.decode(publicKeyString, Base64.URL_SAFE | Base64.NO_WRAP);
  }

}

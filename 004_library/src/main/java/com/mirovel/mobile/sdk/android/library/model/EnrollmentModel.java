/*
 * Enrolls the device for mobile authentication in three chained asynchronous requests: init with
 * the user's access token and push token, upload of a newly generated RSA public key, and
 * acknowledgement. Each request is authorized with the client id and secret held by DCRModel, so
 * the client must be registered first. An unauthorized user is sent through
 * OAuthAuthorizationModel before init. Failures become handler calls chosen from the HTTP status
 * and the server's error code, except that init error 2002 starts a new authorization and
 * enrollment. Once the key step succeeds, the server's public key and the client key pair are kept
 * in the "mirovelPGPKeys" preferences file, where the two getters read them back.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.AbstractEnrollmentAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelInitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptionHandshake;
import com.mirovel.mobile.sdk.android.library.model.entity.MobileAuthRequestError;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.PublicKey;
import com.mirovel.mobile.sdk.android.library.security.pgp.model.RSAKeyPair;
import com.mirovel.mobile.sdk.android.library.security.pgp.util.RSAKeyGenerationUtil;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.utils.infinum.RetrofitClientProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public class EnrollmentModel {

  private static final String RSA_KEY_IDENTITY = "RSA_KEY_IDENTITY";
  private static final String STORAGE_KEY_CLIENT_KEY_PAIR = "client_key_pair";
  private static final String STORAGE_KEY_SERVER_PUB_KEY = "server_public_key";

  private final EnrollmentClient enrollmentClient;
  private final DCRModel dcrModel;
  private final OAuthModel oAuthModel;
  private final OAuthAuthorizationModel oAuthAuthorizationModel;
  /**
   * Kept so that getStorage can open the key file on demand.
   */
  private final Context context;

  public EnrollmentModel(final MirovelClientConfigModel configModel, final DCRModel dcrModel, final OAuthModel oAuthModel,
                         final OAuthAuthorizationModel oAuthAuthorizationModel, final Context context) {
    this.dcrModel = dcrModel;
    this.oAuthModel = oAuthModel;
    this.oAuthAuthorizationModel = oAuthAuthorizationModel;
    this.context = context;
    enrollmentClient = RetrofitUtils
        .getRestAdapter(configModel, RetrofitClientProvider.getRetrofitClient())
        .create(EnrollmentClient.class);
  }

  /**
   * If the user is not authorized yet, authorization runs first and its success calls this method
   * again. That second call takes the authorized branch.
   */
  public void initEnrollment(final String pushToken, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    if (oAuthAuthorizationModel.isAuthorized()) {
      initEnrollmentForAuthenticatedUser(pushToken, oAuthModel.getAccessToken(), enrollmentHandler, initAuthorizationHandler, scopes);
    }
    else {
      oAuthAuthorizationModel.authorize(scopes, new AbstractEnrollmentAuthenticationHandler(enrollmentHandler) {
        @Override
        public void authorizationSuccess() {
          initEnrollment(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      }, initAuthorizationHandler);
    }
  }

  private void initEnrollmentForAuthenticatedUser(final String pushToken, final String accessToken, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
      final MirovelInitAuthorizationHandler initAuthorizationHandler, final String[] scopes) {
    // Assumes DCRModel holds credentials; a null value from getOAuthClientCredentials throws on
    // the next call.
    final OAuthClientCredentials credentials = dcrModel.getOAuthClientCredentials();
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(credentials.getClientId())
        .withPassword(credentials.getClientSecret())
        .build();
    // The platform field is always "ANDROID". The user's access token is sent as a form field next
    // to the client-credential header.
    enrollmentClient.initEnrollment(authorizationHeader, accessToken, pushToken, "ANDROID", new Callback<EncryptionHandshake>() {
      @Override
      public void success(final EncryptionHandshake encryptionHandshake, final Response response) {
        // The handshake identifier returned by init is sent again in both later requests.
        enrollPublicKey(encryptionHandshake, enrollmentHandler);
      }

      @Override
      public void failure(final RetrofitError error) {
        handleEnrollmentInitFailure(error, enrollmentHandler, scopes, pushToken, initAuthorizationHandler);
      }
    });
  }

  private void enrollPublicKey(final EncryptionHandshake encryptionHandshake, final MirovelMobileAuthEnrollmentHandler mirovelMobileAuthEnrollmentHandler) {
    final OAuthClientCredentials credentials = dcrModel.getOAuthClientCredentials();
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(credentials.getClientId())
        .withPassword(credentials.getClientSecret())
        .build();
    // A new key pair is generated on every attempt. generateKeyPair receives the fixed identity
    // and the characters of the current client secret.
    final RSAKeyPair keyPair = RSAKeyGenerationUtil.generateKeyPair(RSA_KEY_IDENTITY, credentials.getClientSecret().toCharArray());
    // NO_WRAP + URL_SAFE adds two distinct flag bits, so it equals NO_WRAP | URL_SAFE. The result
    // is one line without newlines, using - and _ in place of + and /.
    final String appPublicKey = Base64.encodeToString(keyPair.getPublicKey(), Base64.NO_WRAP + Base64.URL_SAFE);

    enrollmentClient.requestPublicKey(authorizationHeader, encryptionHandshake.getIdentifier(), appPublicKey, new Callback<PublicKey>() {
      @Override
      public void success(final PublicKey publicKey, final Response response) {
        // Both keys are saved only after the server accepts the public key and before
        // acknowledgement. They remain stored even if acknowledgement then fails.
        final SharedPreferencesStorage storage = getStorage();
        storage.addStringToStorage(STORAGE_KEY_SERVER_PUB_KEY, publicKey.getPublicKey());
        storage.addToStorage(STORAGE_KEY_CLIENT_KEY_PAIR, keyPair);
        acknowledgeEnrollment(encryptionHandshake.getIdentifier(), mirovelMobileAuthEnrollmentHandler);
      }

      @Override
      public void failure(final RetrofitError error) {
        handleEnrollmentFailure(error, mirovelMobileAuthEnrollmentHandler);
      }
    });
  }

  private void acknowledgeEnrollment(final String identifier, final MirovelMobileAuthEnrollmentHandler mirovelMobileAuthEnrollmentHandler) {
    final OAuthClientCredentials credentials = dcrModel.getOAuthClientCredentials();
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(credentials.getClientId())
        .withPassword(credentials.getClientSecret())
        .build();
    enrollmentClient.acknowledgeEnrollment(authorizationHeader, identifier, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        mirovelMobileAuthEnrollmentHandler.enrollmentSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        handleEnrollmentFailure(error, mirovelMobileAuthEnrollmentHandler);
      }
    });
  }

  /**
   * Only the init step restarts on code 2002. The key and acknowledge steps pass that code to
   * handleMobileAuthErrorCode, where it falls through to enrollmentError.
   */
  private void handleEnrollmentInitFailure(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
      final String[] scopes, final String pushToken, final MirovelInitAuthorizationHandler initAuthorizationHandler) {
    final MobileAuthRequestError oauthRequestError = extractMobileAuthenticationError(error, enrollmentHandler);

    // A null result means the handler has already been told, so nothing more is done.
    if (oauthRequestError == null) {
      return;
    }

    // invalid access token: authorize again and restart the enrollment
    if ("2002".equals(oauthRequestError.getErrorCode())) {
      oAuthAuthorizationModel.authorize(scopes, new AbstractEnrollmentAuthenticationHandler(enrollmentHandler) {
        @Override
        public void authorizationSuccess() {
          initEnrollment(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      }, initAuthorizationHandler);
    }
    else {
      handleMobileAuthErrorCode(enrollmentHandler, oauthRequestError);
    }
  }

  private void handleEnrollmentFailure(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    final MobileAuthRequestError oauthRequestError = extractMobileAuthenticationError(error, enrollmentHandler);

    if (oauthRequestError == null) {
      return;
    }

    handleMobileAuthErrorCode(enrollmentHandler, oauthRequestError);
  }

  /**
   * Returns the parsed error body, or null after calling enrollmentError once. Example: a network
   * failure has no response, a 500 is above 409, and a 400 whose body cannot be parsed makes
   * getBodyAs throw; all three give enrollmentError. A 401 with a readable body is returned for
   * its error code.
   */
  private MobileAuthRequestError extractMobileAuthenticationError(final RetrofitError error, final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    if (error.getResponse() == null) {
      enrollmentHandler.enrollmentError();
      return null;
    }
    final int httpStatusCode = error.getResponse().getStatus();
    if (httpStatusCode > 409) {
      enrollmentHandler.enrollmentError();
      return null;
    }
    try {
      return (MobileAuthRequestError) error.getBodyAs(MobileAuthRequestError.class);
    }
    catch (final RuntimeException re) {
      enrollmentHandler.enrollmentError();
    }
    return null;
  }

  /**
   * Maps the server's error code string to one handler callback. Code 2000, a null code and any
   * code not listed all end in enrollmentError.
   */
  private void handleMobileAuthErrorCode(final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final MobileAuthRequestError oauthRequestError) {
    if ("2000".equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentError();
    }
    else if ("2001".equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidRequest();
    }
    else if ("2003".equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidClientCredentials();
    }
    else if ("2005".equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
    }
    else if ("2004".equals(oauthRequestError.getErrorCode())) {
      enrollmentHandler.enrollmentUserAlreadyEnrolled();
    }
    else {
      enrollmentHandler.enrollmentError();
    }
  }

  public RSAKeyPair getClientKeyPair() {
    // The key pair is read from the same "mirovelPGPKeys" file that enrollPublicKey wrote to; the
    // result is empty until an enrollment has got past the public key step.
    return getStorage().loadFromStorage(STORAGE_KEY_CLIENT_KEY_PAIR, RSAKeyPair.class);
  }

  public byte[] getServerPublicKey() {
    // The string is decoded with the same URL-safe, no-wrap flags used for the app's key, so it
    // must be stored in that form. Base64.decode throws IllegalArgumentException on malformed
    // input.
    final String publicKeyString = getStorage().loadStringFromStorage(STORAGE_KEY_SERVER_PUB_KEY);

    // If nothing has been stored yet, publicKeyString is null and the result is empty.
    if (publicKeyString == null) {
      return null;
    }
    return Base64.decode(publicKeyString, Base64.NO_WRAP + Base64.URL_SAFE);
  }

  /**
   * Each call makes a new storage object, but all of them use the same file name, so the writes in
   * enrollPublicKey are visible to the getters.
   */
  private SharedPreferencesStorage getStorage() {
    return new SharedPreferencesStorage(context, "mirovelPGPKeys");
  }

  /**
   * Form-encoded Retrofit endpoints for the three enrollment steps, each answering through its
   * Callback. Acknowledge receives the raw Response because its callback only reports success.
   */
  private interface EnrollmentClient {

    @FormUrlEncoded
    @POST("/oauth/enrollment/init")
    void initEnrollment(
        @Header("Authorization") String authorizationHeader,
        @Field("access_token") String accessToken,
        @Field("push_token") String pushToken,
        @Field("platform") String platform,
        Callback<EncryptionHandshake> callback
    );

    @FormUrlEncoded
    @POST("/oauth/enrollment/publickey")
    void requestPublicKey(
        @Header("Authorization") String authorizationHeader,
        @Field("identifier") String identifier,
        @Field("app_public_key") String appPublicKey,
        Callback<PublicKey> callback
    );

    @FormUrlEncoded
    @POST("/oauth/enrollment/acknowledge")
    void acknowledgeEnrollment(
        @Header("Authorization") String authorizationHeader,
        @Field("identifier") String identifier,
        Callback<Response> callback
    );
  }
}

/*
 * Registers this app as an OAuth client and validates its stored client id and secret against a
 * server, using asynchronous Retrofit callbacks that report outcomes to caller-supplied handlers.
 * Credentials are loaded from shared preferences at construction and kept in one field that every
 * path reads or replaces. Registration fetches an OCRA challenge, answers it with a response
 * computed from a binary hash and device details, and stores the credentials and OpenID metadata
 * the server returns. Validation sends the credentials as an Authorization header; a 401 carrying
 * a challenge repeats that challenge-response exchange, and a 400 with invalid_client clears the
 * credentials so the caller can register again.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelDynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientValidationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.DCRRequestError;
import com.mirovel.mobile.sdk.android.library.model.entity.DCRResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraResponse;
import com.mirovel.mobile.sdk.android.library.security.ClientSecretCryptoUtility;
import com.mirovel.mobile.sdk.android.library.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.utils.DeviceUniqueIdGenerator;
import com.mirovel.mobile.sdk.android.library.utils.OcraUtils;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.utils.infinum.RetrofitClientProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * A Model class for fetching dynamic client credentials.
 */
public class DCRModel {

  static final String TAG = "DCRModel";
  /**
   * Upper bound for validationLoopGuard; validateClient refuses only once the counter is strictly
   * greater than this value.
   */
  private static final int MAX_WRONG_VALIDATIONS = 3;
  private final SharedPreferencesStorage storage;
  private final DCRClient dcrClient;
  private final MirovelClientConfigModel configModel;
  private final OpenIdConnectModel openIdConnectModel;
  private final DeviceUniqueIdGenerator deviceUniqueIdGenerator;
  /**
   * Holds the secret in plain form even when the encrypted flag is true, because
   * storeClientCredentials decrypts before storing; null means not registered.
   */
  private OAuthClientCredentials oAuthClientCredentials;
  /**
   * Counts validateClient calls since the last success of the validate endpoint. With a limit of
   * 3, the calls made at counts 0 to 3 proceed and raise it to 4, so the fifth consecutive call
   * without a success reports a loop instead.
   */
  private int validationLoopGuard = 0;

  public DCRModel(final OpenIdConnectModel openIdConnectModel, final MirovelClientConfigModel configModel, final Context context) {
    this.openIdConnectModel = openIdConnectModel;
    this.configModel = configModel;
    // The relative paths declared on DCRClient are resolved against the adapter built from the
    // config model.
    dcrClient = RetrofitUtils.getDcrAdapter(configModel, RetrofitClientProvider.getRetrofitClient())
        .create(DCRClient.class);
    // Storage must exist before the next line, which reads previously saved credentials from it.
    storage = new SharedPreferencesStorage(context, "mirovelClientCredentials");
    // Restores registration across restarts; stays null unless both id and secret were saved.
    oAuthClientCredentials = getClientCredentialsFromStorage();
    deviceUniqueIdGenerator = new DeviceUniqueIdGenerator(context);
  }

  public boolean isRegistered() {
    return oAuthClientCredentials != null;
  }

  public boolean isNotRegistered() {
    return oAuthClientCredentials == null;
  }

  /**
   * Returns the client credentials, with the client secret encrypted when required.
   */
  public OAuthClientCredentials getClientCredentialsOptionallyEncrypted() {

    // The flag records that the server sent the secret encrypted, so it is encrypted again before
    // being handed out. The held instance keeps the plain secret and is not changed. This
    // dereferences the field, so callers must check isRegistered first.
    if(oAuthClientCredentials.isClientSecretEncrypted()) {
      return new OAuthClientCredentials(oAuthClientCredentials.getClientId(),
          ClientSecretCryptoUtility.encrypt(oAuthClientCredentials.getClientSecret()),
          oAuthClientCredentials.isClientSecretEncrypted());
    }

    // When the flag is false, the held instance itself is returned, not a copy.
    return oAuthClientCredentials;
  }

  /**
   * Registers a client at the server, and retrieves client secret and client id.
   */
  public void registerClient(final MirovelDynamicClientRegistrationHandler clientRegistrationHandler) {
    // Clearing first means isRegistered is false for the whole exchange and stays false if
    // registration fails.
    dropClientCredentials();
    dcrClient.registerClient(new ClientRegistrationCallbackHandler(clientRegistrationHandler));
  }

  /**
   * Validates client id and client secret at the server.
   */
  public void validateClient(final MirovelValidateClientHandler mirovelValidateClientHandler) {
    // Stops repeated validation, for example after repeated 401 challenge exchanges, since only
    // the validate endpoint's success resets the counter.
    if (validationLoopGuard > MAX_WRONG_VALIDATIONS) {
      Log.e(TAG, "Loop detected in validation of client credentials due to continues failure");
      mirovelValidateClientHandler.validationLoopDetected();
      return;
    }
    // Counted before the request is sent, so a network failure also uses up an attempt.
    validationLoopGuard++;

    // Requires registered credentials; this is the same value callers receive, so the header
    // carries the re-encrypted secret when the flag is set.
    final OAuthClientCredentials credentials = getClientCredentialsOptionallyEncrypted();

    final String basicHeader = new AuthenticationHeaderBuilder()
        .withUsername(credentials.getClientId())
        .withPassword(credentials.getClientSecret())
        .build();
    dcrClient.validateCredentials(basicHeader, new ClientValidationCallbackHandler(mirovelValidateClientHandler));
  }

  /**
   * Parses a 400 body into the server's error entity; a body that cannot be converted yields null,
   * which each caller maps to its generic or bad-request outcome.
   */
  private DCRRequestError getDCRRequestError(final RetrofitError exception) {
    try {
      return (DCRRequestError) exception.getBodyAs(DCRRequestError.class);
    }
    catch (final RuntimeException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return null;
  }

  /**
   * The finally block makes the in-memory state unregistered even if removing the stored keys
   * throws.
   */
  private void dropClientCredentials() {
    try {
      removeClientCredentials();
    }
    catch (final Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    finally {
      oAuthClientCredentials = null;
    }
  }

  /**
   * Computes the challenge answer from the binary hash supplied by the SecurityControls singleton.
   * It sends it together with the challenge identifier, the configured device name and the
   * generated device identifier.
   */
  private OcraResponse prepareOcraResponse(final OcraChallenge ocraChallenge) {
    final byte[] signatureHash = SecurityControls.getInstance().getBinaryHash();
    final String responseValue = OcraUtils.getOcraResponse(signatureHash, ocraChallenge);

    return new OcraResponse(ocraChallenge.getIdentifier(), responseValue, configModel.getDeviceName(),
        deviceUniqueIdGenerator.getDeviceUniqueIdentifier());
  }

  private void sendOcraResponse(final OcraResponse ocraResponse,
      final MirovelDynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler) {
    // The result goes to the registration handler; the 401 validation path calls the same endpoint
    // with a different callback.
    dcrClient.sendResponse(ocraResponse.getIdentifier(), ocraResponse.getResponse(), ocraResponse.getDeviceName(), ocraResponse.getDeviceId(),
        new DCRResponseCallbackHandler(mirovelDynamicClientRegistrationHandler));
  }

  private void storeClientCredentials(final DCRResponse clientCredentials) {
    final String clientSecret;

    // The secret is stored decrypted together with its flag, so reading it back and re-encrypting
    // on output stays consistent.
    if(clientCredentials.isClientSecretEncrypted()) {
      clientSecret = ClientSecretCryptoUtility.decrypt(clientCredentials.getClientSecret());
    }
    else {
      clientSecret = clientCredentials.getClientSecret();
    }

    // All three keys are written before the field is replaced, overwriting any earlier
    // registration.
    storage.addStringToStorage("mirovelClientCredentialsClientId", clientCredentials.getClientId());
    storage.addStringToStorage("mirovelClientCredentialsClientSecret", clientSecret);
    storage.addBooleanToStorage("mirovelClientCredentialsClientSecretEncrypted", clientCredentials.isClientSecretEncrypted());
    oAuthClientCredentials = new OAuthClientCredentials(clientCredentials.getClientId(), clientSecret,
        clientCredentials.isClientSecretEncrypted());
  }

  private void removeClientCredentials() {
    storage.removeFromStorage("mirovelClientCredentialsClientId");
    storage.removeFromStorage("mirovelClientCredentialsClientSecret");
    storage.removeFromStorage("mirovelClientCredentialsClientSecretEncrypted");
  }

  private OAuthClientCredentials getClientCredentialsFromStorage() {
    final String clientId = storage.loadStringFromStorage("mirovelClientCredentialsClientId");
    final String clientSecret = storage.loadStringFromStorage("mirovelClientCredentialsClientSecret");
    // A missing flag defaults to false, so older entries without it are treated as plain secrets.
    final boolean clientSecretEncrypted = storage.loadBooleanFromStorage("mirovelClientCredentialsClientSecretEncrypted", false);
    // Returns credentials only when both the id and the secret are present and non-empty; either
    // one missing means not registered.
    if (!isEmpty(clientId) && !isEmpty(clientSecret)) {
      return new OAuthClientCredentials(clientId, clientSecret, clientSecretEncrypted);
    }
    return null;
  }

  private void storeOpenIdMetadata(final DCRResponse dcrResponse) {
    openIdConnectModel.storeMetadata(dcrResponse);
  }

  private boolean isEmpty(final String string) {
    // Only null and the empty string count as empty; whitespace-only values pass.
    return string == null || "".equals(string);
  }

  /**
   * Retrofit 1 interface whose void methods with a trailing Callback run asynchronously and
   * deliver the parsed body or a RetrofitError.
   */
  private interface DCRClient {

    @GET("/oauth/client/challenge")
    void registerClient(Callback<OcraChallenge> clientRegistrationCallback);

    @FormUrlEncoded
    @POST("/oauth/client/response")
    void sendResponse(@Field("identifier") String challengeIdentifier, @Field("response") String response,
        @Field("device_name") String deviceName,
        @Field("device_id") String deviceId, Callback<DCRResponse> callback);

    /**
     * Sends only the Authorization header, but declares a form content type for the POST.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    @POST("/oauth/client/validate")
    void validateCredentials(@Header("Authorization") String basicAuth, Callback<ClientValidationResponse> callback);
  }

  private class ClientRegistrationCallbackHandler implements Callback<OcraChallenge> {

    private final MirovelDynamicClientRegistrationHandler clientRegistrationHandler;

    public ClientRegistrationCallbackHandler(final MirovelDynamicClientRegistrationHandler mirovelClientRegistrationHandler) {
      clientRegistrationHandler = mirovelClientRegistrationHandler;
    }

    @Override
    public void success(final OcraChallenge ocraChallenge, final Response response) {
      // Answers the challenge straight away; the outcome reaches the caller through
      // DCRResponseCallbackHandler.
      final OcraResponse ocraResponse = prepareOcraResponse(ocraChallenge);
      sendOcraResponse(ocraResponse, clientRegistrationHandler);
    }

    @Override
    public void failure(final RetrofitError exception) {
      // A network failure (no response) and any status other than 400 both map to the generic
      // registration error.
      if (exception.getResponse() == null || exception.getResponse().getStatus() != 400) {
        clientRegistrationHandler.registrationError();
        return;
      }

      final DCRRequestError error = getDCRRequestError(exception);
      // A 400 whose body cannot be parsed is reported as a bad request, and the rejected platform
      // or version code as an invalid application. Any other code gives the generic error.
      if (error == null) {
        clientRegistrationHandler.registrationErrorBadRequest();
      }
      else if ("invalid_app_platform_or_version".equals(error.getCode())) {
        clientRegistrationHandler.registrationErrorInvalidApplication();
      }
      else {
        clientRegistrationHandler.registrationError();
      }
    }
  }

  private class ClientValidationCallbackHandler implements Callback<ClientValidationResponse> {

    private final MirovelValidateClientHandler mirovelValidateClientHandler;

    public ClientValidationCallbackHandler(final MirovelValidateClientHandler mirovelValidateClientHandler) {
      this.mirovelValidateClientHandler = mirovelValidateClientHandler;
    }

    @Override
    public void success(final ClientValidationResponse response, final Response retrofitResponse) {
      // Reset here so that later validations get the full number of attempts again.
      validationLoopGuard = 0;
      mirovelValidateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError exception) {
      // No response means the request never completed, which is reported as a generic validation
      // error.
      if (exception.getResponse() == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }

      final int responseStatus = exception.getResponse().getStatus();
      // A 401 is expected to carry a fresh OCRA challenge in its body, while a 400 carries an
      // error code.
      if (responseStatus == 401) {
        handleValidateClientUnauthorizedError(exception);
      }
      else if (responseStatus == 400) {
        handleValidateClientBadRequestError(exception);
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }

    private void handleValidateClientUnauthorizedError(final RetrofitError exception) {
      // If the 401 body is not a readable challenge, the failure is reported as a generic error
      // without any retry.
      final OcraChallenge challenge = getOcraChallengeFromError(exception);
      if (challenge == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }
      final OcraResponse ocraResponse = prepareOcraResponse(challenge);
      // Reuses the registration response endpoint but reports to the validation handler; success
      // replaces the stored credentials without resetting validationLoopGuard.
      dcrClient.sendResponse(ocraResponse.getIdentifier(), ocraResponse.getResponse(), ocraResponse.getDeviceName(), ocraResponse.getDeviceId(),
          new DCUResponseCallbackHandler(mirovelValidateClientHandler));
    }

    private OcraChallenge getOcraChallengeFromError(final RetrofitError error) {
      try {
        return (OcraChallenge) error.getBodyAs(OcraChallenge.class);
      }
      catch (final RuntimeException e) {
        Log.e(TAG, e.getMessage(), e);
      }
      return null;
    }

    private void handleValidateClientBadRequestError(final RetrofitError exception) {
      final DCRRequestError error = getDCRRequestError(exception);
      if (error == null) {
        mirovelValidateClientHandler.validationError();
      }
      else if ("invalid_client".equals(error.getCode())) {
        // force client registration
        dropClientCredentials();
        mirovelValidateClientHandler.validationErrorInvalidClient();
      }
      else if ("invalid_app_platform_or_version".equals(error.getCode())) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }
  }

  private class DCUResponseCallbackHandler implements Callback<DCRResponse> {

    private final MirovelValidateClientHandler mirovelValidateClientHandler;

    public DCUResponseCallbackHandler(final MirovelValidateClientHandler mirovelValidateClientHandler) {
      this.mirovelValidateClientHandler = mirovelValidateClientHandler;
    }

    @Override
    public void success(final DCRResponse response, final Response retrofitResponse) {
      // The new credentials are stored before success is reported, so the handler sees the updated
      // registration.
      storeClientCredentials(response);
      storeOpenIdMetadata(response);
      mirovelValidateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError exception) {
      // Maps failures like DCRResponseCallbackHandler, except that an unparsable 400 body is a
      // generic validation error rather than a bad request.
      if (exception.getResponse() == null) {
        mirovelValidateClientHandler.validationError();
      }
      else if (exception.getResponse().getStatus() == 400) {
        final DCRRequestError error = getDCRRequestError(exception);
        if (error == null) {
          mirovelValidateClientHandler.validationError();
        }
        else if ("invalid_response".equals(error.getCode())) {
          mirovelValidateClientHandler.validationErrorInvalidApplication();
        }
        else if ("invalid_app_platform_or_version".equals(error.getCode())) {
          mirovelValidateClientHandler.validationErrorInvalidApplication();
        }
        else {
          mirovelValidateClientHandler.validationError();
        }
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }
  }

  private class DCRResponseCallbackHandler implements Callback<DCRResponse> {

    private final MirovelDynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler;

    public DCRResponseCallbackHandler(final MirovelDynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler) {
      this.mirovelDynamicClientRegistrationHandler = mirovelDynamicClientRegistrationHandler;
    }

    @Override
    public void success(final DCRResponse dcrResponse, final Response retrofitResponse) {
      // Persists the credentials, then the OpenID metadata, then notifies the caller; a throw in
      // either store step means success is never reported.
      storeClientCredentials(dcrResponse);
      storeOpenIdMetadata(dcrResponse);
      mirovelDynamicClientRegistrationHandler.registrationSuccess();
    }

    @Override
    public void failure(final RetrofitError exception) {
      // A network failure, a 400 with an unlisted code, and any other status all give the generic
      // registration error.
      if (exception.getResponse() == null) {
        mirovelDynamicClientRegistrationHandler.registrationError();
      }
      else if (exception.getResponse().getStatus() == 400) {
        final DCRRequestError error = getDCRRequestError(exception);
        // Only an unparsable 400 body is reported as a bad request.
        if (error == null) {
          mirovelDynamicClientRegistrationHandler.registrationErrorBadRequest();
        }
        else if ("invalid_response".equals(error.getCode())) {
          mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
        }
        else if ("invalid_app_platform_or_version".equals(error.getCode())) {
          mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
        }
        else {
          mirovelDynamicClientRegistrationHandler.registrationError();
        }
      }
      else {
        mirovelDynamicClientRegistrationHandler.registrationError();
      }
    }
  }
}

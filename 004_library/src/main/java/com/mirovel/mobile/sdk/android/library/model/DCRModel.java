/*
 * Manages this app's OAuth client registration, keeping the client id and secret in the
 * "mirovelClientCredentials" preferences file and in a field. registerClient answers a server OCRA
 * challenge in two chained asynchronous requests: it fetches the challenge, then posts the
 * computed response. Only the second request's success stores the credentials and the OpenID
 * metadata. validateClient checks the stored pair against the server and clears it on any failure.
 * EnrollmentModel reads the pair through getOAuthClientCredentials, so registration has to come
 * first.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelDynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientValidationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.DCRResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraResponse;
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

public class DCRModel {

  static final String TAG = "DCRModel";

  /**
   * validateClient sends a request only while the guard is 0 to 3. After four calls without a
   * success, the fifth call reports a loop instead of sending a request.
   */
  private static final int MAX_WRONG_VALIDATIONS = 3;

  private final DCRClient dcrClient;
  private final MirovelClientConfigModel configModel;
  private final DeviceUniqueIdGenerator deviceUniqueIdGenerator;
  private final SharedPreferencesStorage storage;
  private final OpenIdConnectModel openIdConnectModel;
  /**
   * Null means unregistered. It is set from storage at construction, replaced when a registration
   * succeeds and cleared by dropClientCredentials; only this class's own methods change it after
   * construction.
   */
  private OAuthClientCredentials oAuthClientCredentials;
  /**
   * Counts the validateClient calls that sent a request since the last successful validation.
   */
  private int validationLoopGuard = 0;

  public DCRModel(final OpenIdConnectModel openIdConnectModel, final MirovelClientConfigModel configModel, final Context context) {
    this.openIdConnectModel = openIdConnectModel;
    this.configModel = configModel;
    this.dcrClient = RetrofitUtils.getDcrAdapter(configModel, RetrofitClientProvider.getRetrofitClient()).create(DCRClient.class);
    this.storage = new SharedPreferencesStorage(context, "mirovelClientCredentials");
    this.oAuthClientCredentials = getClientCredentialsFromStorage();
    this.deviceUniqueIdGenerator = new DeviceUniqueIdGenerator(context);
  }

  public boolean isRegistered() {
    return oAuthClientCredentials != null;
  }

  public boolean isNotRegistered() {
    return oAuthClientCredentials == null;
  }

  public OAuthClientCredentials getOAuthClientCredentials() {
    return oAuthClientCredentials;
  }

  public void registerClient(final MirovelDynamicClientRegistrationHandler clientRegistrationHandler) {
    // Old credentials are cleared before the challenge is fetched. isRegistered is therefore false
    // for the whole exchange and stays false if either request fails.
    dropClientCredentials();
    dcrClient.registerClient(new Callback<OcraChallenge>() {
          @Override
          public void success(final OcraChallenge ocraChallenge, final Response response) {
            // The chain continues only inside this callback: the OCRA answer is computed and
            // posted with the device name and device id.
            final OcraResponse ocraResponse = prepareOcraResponse(ocraChallenge);
            sendOcraResponse(ocraResponse, clientRegistrationHandler);
          }

          @Override
          public void failure(final RetrofitError error) {
            clientRegistrationHandler.registrationError();
          }
        }
    );
  }

  /**
   * Clears the credentials in storage and in memory. A storage error is only logged, and the
   * finally block still nulls the field, so the object reports unregistered either way.
   */
  private void dropClientCredentials() {
    try {
      removeClientCredentials();
    }
    catch (final Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    finally {
      this.oAuthClientCredentials = null;
    }
  }

  /**
   * Precondition: the client must be registered, because the header is built from
   * oAuthClientCredentials before any check and a null field throws here. Example of the guard:
   * starting at 0, four calls raise it to 4 without a success, and the fifth finds 4 > 3 and calls
   * validationLoopDetected without sending a request.
   */
  public void validateClient(final MirovelValidateClientHandler mirovelValidateClientHandler) {
    final String authorizationHeader = new AuthenticationHeaderBuilder()
        .withUsername(this.oAuthClientCredentials.getClientId())
        .withPassword(this.oAuthClientCredentials.getClientSecret())
        .build();
    // the guard is reset only by a successful validation
    if (this.validationLoopGuard > MAX_WRONG_VALIDATIONS) {
      Log.e(TAG, "Loop detected in validation of client credentials due to continues failure");
      mirovelValidateClientHandler.validationLoopDetected();
    }
    else {
      // The guard is raised before the request is sent, so calls still waiting for an answer also
      // count toward the limit.
      this.validationLoopGuard++;
      this.dcrClient.validateCredentials(authorizationHeader, new Callback<ClientValidationResponse>() {
        @Override
        public void success(final ClientValidationResponse clientValidationResponse, final Response response) {
          DCRModel.this.validationLoopGuard = 0;
          mirovelValidateClientHandler.validationSuccess();
        }

        @Override
        public void failure(final RetrofitError error) {
          // Any failure, including a network error with no response, discards the credentials. The
          // caller must register again before validating, since the next validateClient would
          // otherwise throw while building the header.
          dropClientCredentials();
          mirovelValidateClientHandler.validationError();
        }
      });
    }
  }

  /**
   * Computes the answer with OcraUtils from the config's app secret and the challenge, and pairs
   * it with the challenge identifier.
   */
  private OcraResponse prepareOcraResponse(final OcraChallenge ocraChallenge) {
    final String challengeResponse = OcraUtils.getOcraResponse(this.configModel.getAppSecret(), ocraChallenge);
    return new OcraResponse(ocraChallenge.getIdentifier(), challengeResponse, this.configModel.getDeviceName(),
        this.deviceUniqueIdGenerator.getDeviceUniqueIdentifier());
  }

  private void sendOcraResponse(final OcraResponse ocraResponse, final MirovelDynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler) {
    this.dcrClient.sendResponse(
        ocraResponse.getIdentifier(),
        ocraResponse.getResponse(),
        ocraResponse.getDeviceName(),
        ocraResponse.getDeviceId(),
        new Callback<DCRResponse>() {
          @Override
          public void success(final DCRResponse dcrResponse, final Response response) {
            // Credentials are stored before the OpenID metadata and before the handler is told, so
            // code run from registrationSuccess already sees isRegistered as true.
            storeClientCredentials(dcrResponse);
            storeOpenIdMetadata(dcrResponse);
            mirovelDynamicClientRegistrationHandler.registrationSuccess();
          }

          @Override
          public void failure(final RetrofitError retrofitError) {
            mirovelDynamicClientRegistrationHandler.registrationError();
          }
        });
  }

  /**
   * A DCRResponse is assigned to the OAuthClientCredentials field, so the response object itself
   * becomes the in-memory credentials. Both keys are written to preferences before the field is
   * set.
   */
  private void storeClientCredentials(final DCRResponse oAuthClientCredentials) {
    this.storage.addStringToStorage("mirovelClientCredentialsClientId", oAuthClientCredentials.getClientId());
    this.storage.addStringToStorage("mirovelClientCredentialsClientSecret", oAuthClientCredentials.getClientSecret());
    this.oAuthClientCredentials = oAuthClientCredentials;
  }

  private void removeClientCredentials() {
    this.storage.removeFromStorage("mirovelClientCredentialsClientId");
    this.storage.removeFromStorage("mirovelClientCredentialsClientSecret");
  }

  /**
   * Returns null unless both the id and the secret are present and non-empty, so a half-written
   * pair counts as unregistered.
   */
  private OAuthClientCredentials getClientCredentialsFromStorage() {
    final String clientId = storage.loadStringFromStorage("mirovelClientCredentialsClientId");
    final String clientSecret = storage.loadStringFromStorage("mirovelClientCredentialsClientSecret");
    if (!isEmpty(clientId) && !isEmpty(clientSecret)) {
      return new OAuthClientCredentials(clientId, clientSecret);
    }
    else {
      return null;
    }
  }

  private void storeOpenIdMetadata(final DCRResponse dcrResponse) {
    this.openIdConnectModel.storeMetadata(dcrResponse);
  }

  private boolean isEmpty(final String stringToCheck) {
    return stringToCheck == null || "".equals(stringToCheck);
  }

  /**
   * Retrofit interface in which each method takes a Callback and so runs asynchronously,
   * delivering its result or a RetrofitError through that callback.
   */
  private interface DCRClient {

    @GET("/oauth/client/challenge")
    void registerClient(Callback<OcraChallenge> callback);

    @FormUrlEncoded
    @POST("/oauth/client/response")
    void sendResponse(
        @Field("identifier") String identifier,
        @Field("response") String response,
        @Field("device_name") String deviceName,
        @Field("device_id") String deviceId,
        Callback<DCRResponse> callback);

    /**
     * This POST has no form fields; the client credentials travel only in the Authorization
     * header.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    @POST("/oauth/validation/client")
    void validateCredentials(@Header("Authorization") String authHeader,
                             Callback<ClientValidationResponse> callback);

  }
}

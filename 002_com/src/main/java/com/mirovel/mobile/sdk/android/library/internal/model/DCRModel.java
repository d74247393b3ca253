/*
 * Runs dynamic client registration and later validation of the registered client against the
 * registration server. registerClient drops the stored credentials and receives an OCRA challenge.
 * It answers the challenge with a response derived from the app's binary hash, and on success
 * stores the returned client credentials and OpenID metadata. validateClient sends the stored
 * credentials with a time-stamped hash; a 401 reply that carries a challenge is answered the same
 * way, which refreshes the credentials. Each callback class maps the HTTP status and the server's
 * error code onto a specific handler method.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.internal.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.ClientValidationResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.DCRResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OcraResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.ServerRequestError;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.DCRClient;
import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;
import com.mirovel.mobile.sdk.android.library.internal.utils.DeviceUniqueIdGenerator;
import com.mirovel.mobile.sdk.android.library.internal.utils.OcraUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.util.Date;

import javax.inject.Inject;

import org.spongycastle.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DCRModel {

  static final String TAG = DCRModel.class.getSimpleName();
  // make this higher to increase reliability, make this lower to be able to detect loops faster
  private static final int MAX_WRONG_VALIDATIONS = 3;

  private final DCRClient dcrClient;
  private final OpenIdConnectModel openIdConnectModel;
  private final OAuthCredentialsService oAuthCredentialsService;
  private final String deviceUniqueId;
  private final MirovelClientConfigModel configModel;

  /**
   * Counts validateClient calls since the last reset. Only a successful validation, a successful
   * challenge answer or a detected loop sets it back to zero, so failures accumulate across calls.
   */
  private int validationLoopGuard;

  @Inject
  public DCRModel(final Context context, final MirovelClientConfigModel configModel, final OpenIdConnectModel openIdConnectModel,
                  final RetrofitClientProvider retrofitClientProvider, final OAuthCredentialsService oAuthCredentialsService) {
    validationLoopGuard = 0;
    this.openIdConnectModel = openIdConnectModel;
    this.configModel = configModel;
    dcrClient = RetrofitUtils.getDcrAdapter(configModel, retrofitClientProvider.getClient()).create(DCRClient.class);
    this.oAuthCredentialsService = oAuthCredentialsService;
    // Computed once here and reused in every challenge answer for the lifetime of this instance.
    this.deviceUniqueId = DeviceUniqueIdGenerator.getDeviceUniqueIdentifier(context);
  }

  /**
   * Register anonymous client
   */
  public void registerClient(final DynamicClientRegistrationHandler clientRegistrationHandler) {
    // drop any old credentials before sending clear data
    oAuthCredentialsService.dropClientCredentials();
    // The callback chains a second request: a challenge received here is answered through
    // sendOcraResponse, so registration finishes only after two round trips.
    dcrClient.registerClient(new ClientRegistrationCallbackHandler(clientRegistrationHandler));
  }

  /**
   * Validate anonymous client with credentials previously received from {@link #registerClient(DynamicClientRegistrationHandler)}
   */
  public void validateClient(final ValidateClientHandler validateClientHandler) {
    // The test is strictly greater. With the limit at 3, calls one to four pass and raise the
    // guard from 0 to 4; the fifth call without a reset reports the loop, resets the guard to 0
    // and sends nothing.
    if (validationLoopGuard > MAX_WRONG_VALIDATIONS) {
      Log.e(TAG, "Loop detected in validation of client credentials due to continues failure");
      resetValidationLoopGuard();
      validateClientHandler.validationLoopDetected();
      return;
    }
    // The counter is raised before the request is sent, so an attempt counts even if it later
    // fails with a network error.
    validationLoopGuard++;
    // get current credentials
    final OAuthClientCredentials clientCredentials = oAuthCredentialsService.getClientCredentialsOptionallyEncrypted();

    final String basicAuthHeaderValue = new AuthenticationHeaderBuilder()
        .withUsername(clientCredentials.getClientId())
        .withPassword(clientCredentials.getClientSecret()).build();

    // The current time in milliseconds since the epoch, as a decimal string; the same value is
    // sent with the request and fed into the hash.
    final String transaction =  String.valueOf(new Date().getTime());

    // The hash input is the transaction's bytes followed by the bytes of the binary hash string,
    // both in the platform default charset; changing the order or the encoding changes the
    // response.
    final byte[] hashableBinary = Arrays.concatenate(transaction.getBytes(), SecurityControls.getInstance().getBinaryHash().getBytes());
    final String response =  CipherUtils.hash(hashableBinary);

    // nullify any binary data
    CipherUtils.wipe(hashableBinary);

    // The reply goes to ClientValidationCallbackHandler, where a 401 is treated as a challenge to
    // answer rather than as a plain failure.
    dcrClient.validateCredentials(basicAuthHeaderValue, transaction, response, "dummy", new ClientValidationCallbackHandler(validateClientHandler));
  }

  private void resetValidationLoopGuard() {
    validationLoopGuard = 0;
  }

  /**
   * Handles the challenge reply to registerClient. A challenge starts the answer request. For
   * failures, no HTTP response or any status other than 400 gives registrationError. A 400 whose
   * body cannot be read as a server error gives registrationErrorBadRequest. A 400 with code
   * invalid_app_platform_or_version gives registrationErrorInvalidApplication, and any other 400
   * code falls through to registrationError.
   */
  @SuppressWarnings("squid:MaximumInheritanceDepth")
  private class ClientRegistrationCallbackHandler implements Callback<OcraChallenge> {

    private final DynamicClientRegistrationHandler clientRegistrationHandler;

    public ClientRegistrationCallbackHandler(final DynamicClientRegistrationHandler clientRegistrationHandler) {
      this.clientRegistrationHandler = clientRegistrationHandler;
    }

    @Override
    public void success(final OcraChallenge ocraChallenge, final Response response) {
      sendOcraResponse(prepareOcraResponse(ocraChallenge), clientRegistrationHandler);
    }

    @Override
    public void failure(final RetrofitError error) {
      // A null response means no HTTP reply arrived at all, as with a network failure.
      if (error.getResponse() == null) {
        clientRegistrationHandler.registrationError();
        return;
      }
      if (error.getResponse().getStatus() == 400) {
        // For "bad request", we need to have a look at server's error code
        final ServerRequestError requestError = getDCRRequestError(error);
        if (requestError == null) {
          clientRegistrationHandler.registrationErrorBadRequest();
          return;
        }

        if ("invalid_app_platform_or_version".equals(requestError.getCode())) {
          clientRegistrationHandler.registrationErrorInvalidApplication();
          return;
        }
      }

      clientRegistrationHandler.registrationError();
    }
  }


  /**
   * Handles the reply to validateClient. Success resets the loop guard; a 401 is answered as a
   * challenge, and the outcome of that answer is reported by DCUResponseCallbackHandler.
   */
  @SuppressWarnings("squid:MaximumInheritanceDepth")
  private class ClientValidationCallbackHandler implements Callback<ClientValidationResponse> {

    private final ValidateClientHandler validateClientHandler;

    public ClientValidationCallbackHandler(final ValidateClientHandler validateClientHandler) {
      this.validateClientHandler = validateClientHandler;
    }

    @Override
    public void success(final ClientValidationResponse serverResponse, final Response response) {
      resetValidationLoopGuard();
      validateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      if (error.getResponse() == null) {
        validateClientHandler.validationError();
        return;
      }

      handleErrorByStatusCode(error);
    }

    private void handleErrorByStatusCode(final RetrofitError error) {
      final int statusCode = error.getResponse().getStatus();

      // The 401 body is read as an OCRA challenge; if it cannot be parsed, the result is null and
      // validationError is reported.
      if (statusCode == 401) {
        // this is just plain dummy call
        final OcraChallenge ocraChallenge = getOcraChallengeFromError(error);
        handleUnauthorizedError(ocraChallenge);
        return;
      }

      // Both 400 and 403 carry a server error code; statuses such as 404 or 500 go straight to
      // validationError.
      if (statusCode == 400 || statusCode == 403) {
        // For "bad request", we need to have a look at server's error code
        final ServerRequestError requestError = getDCRRequestError(error);
        handleErrorByStatusCodeAndErrorCode(statusCode, requestError);
        return;
      }

      validateClientHandler.validationError();
    }

    private void handleErrorByStatusCodeAndErrorCode(final int statusCode, final ServerRequestError requestError) {
      if (requestError == null) {
        validateClientHandler.validationError();
        return;
      }

      final String serverErrorCode = requestError.getCode();

      // Drops the credentials the server rejected before notifying the handler.
      if (statusCode == 400 && "invalid_client".equals(serverErrorCode)) {
        oAuthCredentialsService.dropClientCredentials();
        validateClientHandler.validationErrorInvalidClient();
        return;
      }

      if (statusCode == 400 && "invalid_app_platform_or_version".equals(serverErrorCode)) {
        validateClientHandler.validationErrorInvalidApplication();
        return;
      }

      // unsupported_os_version is honoured only with status 403; the same code on a 400 falls
      // through to validationError.
      if (statusCode == 403 && "unsupported_os_version".equals(serverErrorCode)) {
        validateClientHandler.validationErrorUnsupportedOS();
        return;
      }

      validateClientHandler.validationError();
    }

    private void handleUnauthorizedError(final OcraChallenge ocraChallenge) {
      // authentication is required. However, this is expected behaviour because of the dummy
      // request. We will now do the actual authentication and if it fails after that, we know _that_
      // doesn't happen because of the dummy request.

      if (ocraChallenge == null) {
        validateClientHandler.validationError();
        return;
      }

      // The answer is built exactly as during registration, but its outcome goes to the validation
      // handler.
      final OcraResponse ocraResponse = prepareOcraResponse(ocraChallenge);
      dcrClient.sendResponse(
          ocraResponse.getIdentifier(), ocraResponse.getResponse(), ocraResponse.getDeviceName(), ocraResponse.getDeviceId(),
          new DCUResponseCallbackHandler(validateClientHandler));
    }

    private OcraChallenge getOcraChallengeFromError(final RetrofitError error) {
      try {
        // getBodyAs throws a RuntimeException when the body cannot be converted; it is logged and
        // turned into null so the caller falls back to a generic error.
        return (OcraChallenge) error.getBodyAs(OcraChallenge.class);
      }
      catch (RuntimeException e) {
        Log.e(TAG, e.getMessage(), e);
        return null;
      }
    }
  }

  /**
   * Helper method to retrieve ServerRequestError from provided RetrofitError
   *
   * @param error retrofit error that contains server's error model
   * @return dcr server's request error
   */
  private ServerRequestError getDCRRequestError(final RetrofitError error) {
    // Shared by all four callback classes; the same conversion failure is logged and mapped to
    // null.
    try {
      return (ServerRequestError) error.getBodyAs(ServerRequestError.class);
    }
    catch (RuntimeException e) {
      Log.e(TAG, e.getMessage(), e);
      return null;
    }
  }

  /**
   * The OCRA answer combines the app's binary hash with the challenge; the challenge identifier,
   * the configured device name and the device id travel with it.
   */
  private OcraResponse prepareOcraResponse(final OcraChallenge challenge) {
    final String ocraResponse = OcraUtils.getOcraResponse(SecurityControls.getInstance().getBinaryHash(), challenge);
    return new OcraResponse(challenge.getIdentifier(), ocraResponse, configModel.getDeviceName(), deviceUniqueId);
  }

  private void sendOcraResponse(
      final OcraResponse ocraResponse, final DynamicClientRegistrationHandler dynamicClientRegistrationHandler) {
    dcrClient.sendResponse(
        ocraResponse.getIdentifier(), ocraResponse.getResponse(), ocraResponse.getDeviceName(), ocraResponse.getDeviceId(),
        new DCRResponseCallbackHandler(dynamicClientRegistrationHandler));
  }

  /**
   * Handles the answer to a registration challenge. On success it stores the credentials, then the
   * metadata, and only then reports registrationSuccess.
   */
  @SuppressWarnings("squid:MaximumInheritanceDepth")
  private class DCRResponseCallbackHandler implements Callback<DCRResponse> {

    private final DynamicClientRegistrationHandler dynamicClientRegistrationHandler;

    public DCRResponseCallbackHandler(final DynamicClientRegistrationHandler dynamicClientRegistrationHandler) {
      this.dynamicClientRegistrationHandler = dynamicClientRegistrationHandler;
    }

    @Override
    public void success(final DCRResponse dcrResponse, final Response response) {
      oAuthCredentialsService.storeClientCredentials(dcrResponse);
      storeOpenIdMetadata(dcrResponse);
      dynamicClientRegistrationHandler.registrationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      if (error.getResponse() == null) {
        dynamicClientRegistrationHandler.registrationError();
        return;
      }

      // Only status 400 is examined further; every other status is a plain registrationError.
      if (error.getResponse().getStatus() == 400) {
        final ServerRequestError dcrRequestError = getDCRRequestError(error);
        handleBadRequestError(dcrRequestError);
      }
      else {
        dynamicClientRegistrationHandler.registrationError();
      }
    }

    /**
     * An unreadable 400 body gives registrationErrorBadRequest, and both invalid_response and
     * invalid_app_platform_or_version give registrationErrorInvalidApplication.
     */
    private void handleBadRequestError(final ServerRequestError dcrRequestError) {
      // error is invalid because of some wrong data that we passed to DCR server or the request was malformed. Server did not catch
      if (dcrRequestError == null) {
        dynamicClientRegistrationHandler.registrationErrorBadRequest();
      }
      else if ("invalid_response".equals(dcrRequestError.getCode())) {
        // at this point we can assume that our internal signing is broken and we will not be able
        // to complete the DCR flow. Server, however caught our response and mark it as invalid.
        dynamicClientRegistrationHandler.registrationErrorInvalidApplication();
      }
      else if ("invalid_app_platform_or_version".equals(dcrRequestError.getCode())) {
        dynamicClientRegistrationHandler.registrationErrorInvalidApplication();
      }
      else {
        dynamicClientRegistrationHandler.registrationError();
      }
    }
  }

  /**
   * Mirrors DCRResponseCallbackHandler for a challenge answered during validation. Success also
   * resets the loop guard, and an unreadable 400 body gives validationError rather than a
   * bad-request result.
   */
  @SuppressWarnings("squid:MaximumInheritanceDepth")
  private class DCUResponseCallbackHandler implements Callback<DCRResponse> {

    private final ValidateClientHandler validateClientHandler;

    public DCUResponseCallbackHandler(final ValidateClientHandler validateClientHandler) {
      this.validateClientHandler = validateClientHandler;
    }

    @Override
    public void success(final DCRResponse dcrResponse, final Response response) {
      resetValidationLoopGuard();
      oAuthCredentialsService.storeClientCredentials(dcrResponse);
      storeOpenIdMetadata(dcrResponse);
      validateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      if (error.getResponse() == null) {
        validateClientHandler.validationError();
        return;
      }

      if (error.getResponse().getStatus() == 400) {
        // For "bad request", we need to have a look at server's error code
        final ServerRequestError dcrRequestError = getDCRRequestError(error);
        handleBadRequestError(dcrRequestError);
      }
      else {
        validateClientHandler.validationError();
      }
    }

    private void handleBadRequestError(final ServerRequestError dcrRequestError) {
      if (dcrRequestError == null) {
        validateClientHandler.validationError();
      }
      else if ("invalid_response".equals(dcrRequestError.getCode())) {

        // at this point we can assume that our internal signing is broken and we will not be able
        // to complete the DCU flow. Server, however caught our response and mark it as invalid.

        validateClientHandler.validationErrorInvalidApplication();
      }
      else if ("invalid_app_platform_or_version".equals(dcrRequestError.getCode())) {
        validateClientHandler.validationErrorInvalidApplication();
      }
      else {
        validateClientHandler.validationError();
      }
    }
  }

  /**
   * Metadata comes from the same response as the credentials, on both the registration and the
   * validation paths.
   */
  private void storeOpenIdMetadata(final DCRResponse dcrResponse) {
    openIdConnectModel.storeMetadata(dcrResponse);
  }

}

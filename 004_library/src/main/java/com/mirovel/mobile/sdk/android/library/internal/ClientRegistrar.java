/*
 * Registers and validates this app's client with a backend through a Retrofit REST adapter whose
 * requests all share one interceptor and log level. register clears the stored credentials and
 * asks for a challenge; ClientRegistrationCallback answers it with an OCRA response, and
 * RegistrationResultCallback saves the returned credentials to both stores. validate sends a token
 * built from the stored id and secret, plus a timestamp and a hash. A 401 that carries a challenge
 * is answered in the same way, after which validate runs again, and validationAttempts bounds that
 * loop. HTTP status and server error codes are mapped to specific handler methods, using string
 * constants decoded at runtime from byte tables.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.internal.utils.DeviceUniqueIdGenerator;
import com.mirovel.mobile.sdk.android.library.internal.utils.OcraUtils;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.DCRClient;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OcraResponse;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import javax.inject.Inject;
import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.util.Date;

import org.spongycastle.util.Arrays;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * The inner callback classes read and reset this instance's api, stores and validationAttempts, so
 * the bound on the validation loop applies per ClientRegistrar instance.
 */
public class ClientRegistrar {

  static final String TAG = ClientRegistrar.class.getSimpleName();

  // Configuration holder, looked up by name through reflection
  private static final String CONFIG_CLASS_NAME = "com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls";

  /**
   * Built in the constructor; both the first requests and the follow-up challenge responses go
   * through it.
   */
  private final DCRClient api;
  /**
   * Receives every OpenIdConfig returned after a challenge response succeeds, right after
   * clientStore saves the same object.
   */
  private final JwksVerifier registrationStore;
  /**
   * Source of the client id and secret that validate reads; register and one 400 error code in
   * ClientValidationCallback clear it.
   */
  private final CredentialsManager clientStore;
  private final MirovelClientConfigModel backendConfigModel;
  /**
   * Computed once and sent with every OCRA response, in both the registration path and the
   * validation path.
   */
  private final String deviceId;

  /**
   * Counts validate calls since the last success or the last detected loop;
   * ClientValidationCallback.success and the loop branch reset it to zero.
   */
  private int validationAttempts = 0;

  @Inject
  public ClientRegistrar(final Context context, final MirovelClientConfigModel backendConfigModel, final JwksVerifier registrationStore,
                         final RetrofitClientProvider clientFactory, final CredentialsManager clientStore) {
    this.registrationStore = registrationStore;
    this.backendConfigModel = backendConfigModel;

    OkClient okClient = clientFactory.getClient();
    RequestInterceptor requestInterceptor = new HeaderInterceptor(backendConfigModel);
    // The flag is read reflectively from the configuration holder; when it is true, Retrofit logs
    // full requests and responses, otherwise it logs nothing.
    final boolean verboseLogging = (Boolean) invokeOnConfig("isRetrofitLogEnabled");
    api = new RestAdapter.Builder()
        .setClient(okClient)
        .setLogLevel(verboseLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
        .setRequestInterceptor(requestInterceptor)
        .setEndpoint(backendConfigModel.getBaseUrl())
        .build().create(DCRClient.class);

    this.clientStore = clientStore;
    this.deviceId = DeviceUniqueIdGenerator.getDeviceUniqueIdentifier(context);
  }

  public final void register(final RegistrationCallback dynamicClientRegistrationHandler) {
    // Credentials are cleared before the request, so a failed registration leaves none stored, not
    // the previous ones.
    clientStore.clearCredentials();
    // Asynchronous; the outcome reaches the handler only through ClientRegistrationCallback and
    // then RegistrationResultCallback.
    api.registerClient(new ClientRegistrationCallback(dynamicClientRegistrationHandler));
  }

  public final void validate(final ValidateClientHandler validateClientHandler) {
    // The counter starts at 0 and is incremented on each call, so four calls go through; on the
    // fifth call without a success the counter is 4 and this branch runs.
    if (validationAttempts > 3) {
      Log.e(TAG, unscramble((byte) -scrambled[5], (byte) scrambled[6], (byte) -scrambled[5]).intern());
      // Reset so that a later validate, started by the handler, gets four fresh attempts.
      validationAttempts = 0;
      validateClientHandler.validationLoopDetected();
      return;
    }

    // Incremented before the request, so re-runs triggered by ValidationRetryCallback count toward
    // the limit too.
    validationAttempts++;

    // Written by a successful registration or a successful challenge retry; register clears it.
    final OAuthClientCredentials provisioningUserContext = clientStore.getCredentials();

    // RequestTokenBuilder.build returns a fixed prefix followed by URL-safe, unwrapped Base64 of
    // the id, a fixed middle value and the secret.
    final String requestToken = new RequestTokenBuilder().
        withFirst(provisioningUserContext.getClientId()).
        withSecond(provisioningUserContext.getClientSecret()).build();
    // The timestamp is in epoch milliseconds. It is sent in plain form and also makes up the start
    // of the data passed to CipherUtils.
    final String requestTimestamp = String.valueOf(new Date().getTime());
    // The timestamp bytes come first in the hash input and the configuration value bytes follow,
    // so the timestamp sent in plain form is also bound into the hash.
    byte[] macData = requestTimestamp.getBytes();
    final String clientSecret = (String) invokeOnConfig("getBinaryHash");
    byte[] macKey = clientSecret.getBytes();
    final byte[] scrambedMac = Arrays.concatenate(macData, macKey);
    final String encodedOcraMessage = CipherUtils.hash(scrambedMac);
    // Only the concatenated buffer is overwritten after hashing; this runs before the request
    // starts.
    CipherUtils.wipe(scrambedMac);
    // The last string argument is a constant decoded from the table; the result is handled by
    // ClientValidationCallback.
    api.validateCredentials(requestToken, requestTimestamp, encodedOcraMessage, unscramble((byte) scrambled[6], (byte) -scrambled[5], (byte) scrambled[6]).intern(), new ClientValidationCallback(validateClientHandler));
  }

  /**
   * Returns null when the body cannot be read as ErrorResponse. Callers map null to a generic error or a
   * bad-request error.
   */
  private static ErrorResponse parseRequestError(final RetrofitError error) {
    try {
      // getBodyAs converts the error body with the adapter's converter; a conversion failure is a
      // RuntimeException, which is logged here and turned into a null result.
      return (ErrorResponse) error.getBodyAs(ErrorResponse.class);
    } catch (final RuntimeException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return null;
  }

  /**
   * Invokes a no-argument method, looked up by name, on the shared instance of the configuration holder.
   * Failures are rethrown unchecked.
   */
  private static Object invokeOnConfig(final String methodName) {
    try {
      Object config;
      try {
        // getInstance is static, so it is invoked with a null receiver; the class is looked up
        // again on every call, with no caching.
        config = Class.forName(CONFIG_CLASS_NAME).getMethod("getInstance", new Class[]{}).invoke(null, new Object[]{});
      } catch (Throwable e) {
        // For a failure inside the invoked method, reflection wraps it in
        // InvocationTargetException, and getCause exposes the method's own exception.
        throw e.getCause();
      }
      try {
        return Class.forName(CONFIG_CLASS_NAME).getMethod(methodName, new Class[]{}).invoke(config, new Object[]{});
      } catch (Throwable e) {
        throw e.getCause();
      }
    } catch (Throwable undeclared) {
      // Rethrowing through rethrow lets checked exceptions escape this method without a throws
      // clause.
      throw rethrow(undeclared);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Class to handle the response of the client validation request
   */
  final class ClientValidationCallback implements Callback<ClientConfigResponse> {

    private final ValidateClientHandler validateClientHandler;

    public ClientValidationCallback(final ValidateClientHandler validateClientHandler) {
      this.validateClientHandler = validateClientHandler;
    }

    @Override
    public final void success(final ClientConfigResponse clientValidationResponse, final Response response) {
      // Only a success resets the counter in the validation path; the retry path leaves it as is.
      validationAttempts = 0;
      validateClientHandler.validationSuccess(clientValidationResponse.getConfig(), clientValidationResponse.getProfiles());
    }

    @Override
    public final void failure(final RetrofitError error) {
      // A null response means no HTTP status was received, for example on a network failure, so no
      // body can be inspected.
      if (error.getResponse() == null) {
        validateClientHandler.validationError();
        return;
      }

      handleErrorByStatusCode(error);
    }

    private void handleErrorByStatusCode(final RetrofitError error) {
      final int responseStatusCode = error.getResponse().getStatus();
      // A 401 is expected to carry an OCRA challenge, 400 and 403 an ErrorResponse with a code,
      // and any other status gets the generic error.
      switch (responseStatusCode) {
        case 401:
          handleUnauthorizedError(getOcraChallengeFromError(error));
          break;
        case 400:
        case 403:
          handleErrorByStatusCodeAndErrorCode(responseStatusCode, parseRequestError(error));
          break;
        default:
          validateClientHandler.validationError();
      }
    }

    private void handleErrorByStatusCodeAndErrorCode(final int responseStatusCode, final ErrorResponse serverRequestError) {
      if (serverRequestError == null) {
        validateClientHandler.validationError();
        return;
      }

      String code = serverRequestError.getCode();
      // Only this 400 code also clears the stored credentials, so the next validate does not
      // resend the rejected client.
      if (responseStatusCode == 400 && unscrambleValidation((byte) validationScrambled[26], (byte) validationScrambled[43], (byte) validationScrambled[43]).intern().equals(code)) {
        clientStore.clearCredentials();
        validateClientHandler.validationErrorInvalidClient();
        return;
      }
      if (responseStatusCode == 400 && unscrambleValidation((byte) validationScrambled[26], (byte) (validationScrambled[26] | 0xc), (byte) ((validationScrambled[26] | 0xc) + 4)).intern().equals(code)) {
        validateClientHandler.validationErrorInvalidApplication();
        return;
      }
      // The unsupported-OS case is recognised only with status 403; a matching code under 400
      // falls through to the generic error.
      if (responseStatusCode == 403 && unscrambleValidation((byte) validationScrambled[43], (byte) (validationScrambled[43] | 0x2b), (byte) validationScrambled[47]).intern().equals(code)) {
        validateClientHandler.validationErrorUnsupportedOS();
        return;
      }
      validateClientHandler.validationError();
    }

    private void handleUnauthorizedError(final OcraChallenge ocraChallenge) {
      // Null when the 401 body could not be converted to OcraChallenge.
      if (ocraChallenge == null) {
        validateClientHandler.validationError();
        return;
      }

      String cryptKey;
      // The same configuration value that keys the validation hash also keys the OCRA response.
      cryptKey = (String) invokeOnConfig("getBinaryHash");
      final String ocraResponse = OcraUtils.getOcraResponse(cryptKey, ocraChallenge);
      final OcraResponse request = new OcraResponse(ocraChallenge.getIdentifier(), ocraResponse, backendConfigModel.getDeviceName(), deviceId);

      // The result goes to ValidationRetryCallback, which saves the new credentials and calls
      // validate again.
      api.sendResponse(request.getIdentifier(), request.getResponse(), request.getDeviceName(), request.getDeviceId(), new ValidationRetryCallback(validateClientHandler));
    }

    private OcraChallenge getOcraChallengeFromError(final RetrofitError error) {
      try {
        return (OcraChallenge) error.getBodyAs(OcraChallenge.class);
      } catch (final RuntimeException e) {
        Log.e(TAG, e.getMessage(), e);
      }

      return null;
    }
  }

  /**
   * Class to retry validation (after first attempt have failed with unauthorized) with response to OCRA Challenge
   */
  final class ValidationRetryCallback implements Callback<OpenIdConfig> {

    private final ValidateClientHandler validateClientHandler;

    public ValidationRetryCallback(final ValidateClientHandler validateClientHandler) {
      this.validateClientHandler = validateClientHandler;
    }

    @Override
    public final void success(final OpenIdConfig dynamicClientRegistrationResponse, final Response response) {
      clientStore.saveCredentials(dynamicClientRegistrationResponse);
      registrationStore.store(dynamicClientRegistrationResponse);
      // The counter is not reset here, so repeated 401s followed by successful responses end in
      // validationLoopDetected on the fifth validate call.
      validate(validateClientHandler);
    }

    @Override
    public final void failure(final RetrofitError error) {
      // Only 400 responses are inspected for an error code; every other failure, including no
      // response, is reported as generic.
      if (error.getResponse() == null || error.getResponse().getStatus() != 400) {
        validateClientHandler.validationError();
        return;
      }

      handleBadRequestError(parseRequestError(error));
    }

    private void handleBadRequestError(final ErrorResponse dcrRequestError) {
      if (dcrRequestError == null) {
        validateClientHandler.validationError();
        return;
      }

      // Two different codes both lead to validationErrorInvalidApplication; any other code leads
      // to validationError.
      if (unscrambleRetry((byte) retryScrambled[26], (byte) retryScrambled[45], (byte) retryScrambled[45]).intern().equals(dcrRequestError.getCode())) {
        validateClientHandler.validationErrorInvalidApplication();
        return;
      }
      if (unscrambleRetry((byte) retryScrambled[45], (byte) retryScrambled[26], (byte) retryScrambled[45]).intern().equals(dcrRequestError.getCode())) {
        validateClientHandler.validationErrorInvalidApplication();
        return;
      }
      validateClientHandler.validationError();
    }
  }

  /**
   * Handle response from initial registration request callback
   */
  final class ClientRegistrationCallback implements Callback<OcraChallenge> {

    private final RegistrationCallback clientRegistrationHandler;

    public ClientRegistrationCallback(final RegistrationCallback clientRegistrationHandler) {
      this.clientRegistrationHandler = clientRegistrationHandler;
    }

    @Override
    public final void success(final OcraChallenge ocraChallenge, final Response response) {
      String cryptKey;
      cryptKey = (String) invokeOnConfig("getBinaryHash");
      final String ocraResponse = OcraUtils.getOcraResponse(cryptKey, ocraChallenge);
      // The OCRA response is built the same way as in handleUnauthorizedError, from the challenge
      // identifier, the computed answer, the configured device name and deviceId.
      final OcraResponse request = new OcraResponse(ocraChallenge.getIdentifier(), ocraResponse, backendConfigModel.getDeviceName(), deviceId);

      api.sendResponse(request.getIdentifier(), request.getResponse(), request.getDeviceName(), request.getDeviceId(), new RegistrationResultCallback(clientRegistrationHandler));
    }

    @Override
    public final void failure(final RetrofitError error) {
      if (error.getResponse() == null) {
        clientRegistrationHandler.registrationError();
        return;
      }

      // For a 400, an unreadable body gives registrationErrorBadRequest, and one matching code
      // gives registrationErrorInvalidApplication; every other case, other 400 codes included,
      // gives registrationError.
      if (error.getResponse().getStatus() == 400) {
        ErrorResponse serverRequestError = parseRequestError(error);
        if (serverRequestError == null) {
          clientRegistrationHandler.registrationErrorBadRequest();
          return;
        }

        if (unscrambleChallenge((byte) challengeScrambled[30], (byte) challengeScrambled[30], (byte) challengeScrambled[30]).intern().equals(serverRequestError.getCode())) {
          clientRegistrationHandler.registrationErrorInvalidApplication();
          return;
        }
      }
      clientRegistrationHandler.registrationError();
    }

  }

  /**
   * Handles the final registration step response.
   */
  final class RegistrationResultCallback implements Callback<OpenIdConfig> {

    private final RegistrationCallback dynamicClientRegistrationHandler;

    public RegistrationResultCallback(final RegistrationCallback dynamicClientRegistrationHandler) {
      this.dynamicClientRegistrationHandler = dynamicClientRegistrationHandler;
    }

    @Override
    public final void success(final OpenIdConfig dynamicClientRegistrationResponse, final Response response) {
      // Both stores are written before registrationSuccess, so the handler can call validate at
      // once and find the credentials.
      clientStore.saveCredentials(dynamicClientRegistrationResponse);
      registrationStore.store(dynamicClientRegistrationResponse);
      dynamicClientRegistrationHandler.registrationSuccess();
    }

    @Override
    public final void failure(final RetrofitError error) {
      if (error.getResponse() == null || error.getResponse().getStatus() != 400) {
        dynamicClientRegistrationHandler.registrationError();
        return;
      }

      handleBadRequestError(parseRequestError(error));
    }

    private void handleBadRequestError(final ErrorResponse serverRequestError) {
      // Unlike the validation retry path, an unreadable 400 body here gives the bad-request
      // callback rather than the generic one.
      if (serverRequestError == null) {
        dynamicClientRegistrationHandler.registrationErrorBadRequest();
        return;
      }

      if (unscrambleRegistration((byte) registrationScrambled[45], (byte) registrationScrambled[28], (byte) registrationScrambled[45]).intern().equals(serverRequestError.getCode())) {
        dynamicClientRegistrationHandler.registrationErrorInvalidApplication();
        return;
      }
      if (unscrambleRegistration((byte) registrationScrambled[26], (byte) registrationScrambled[3], (byte) registrationScrambled[45]).intern().equals(serverRequestError.getCode())) {
        dynamicClientRegistrationHandler.registrationErrorInvalidApplication();
        return;
      }
      dynamicClientRegistrationHandler.registrationError();
    }

  }

  /**
   * Holds the step values read by unscramble; each entry, plus one, is the difference between two
   * consecutive output bytes.
   */
  private static final byte[] scrambled = {(byte) 82, (byte) 46, (byte) -27, (byte) -106, (byte) 34,
    (byte) -1, (byte) 0, (byte) -81, (byte) 67, (byte) 0, (byte) 14, (byte) -16, (byte) -3, (byte) 16,
    (byte) -16, (byte) -2, (byte) -69, (byte) 72, (byte) 4, (byte) -79, (byte) 85, (byte) -22,
    (byte) 10, (byte) -4, (byte) -6, (byte) -4, (byte) 18, (byte) -12, (byte) 5, (byte) -2,
    (byte) -79, (byte) 78, (byte) -10, (byte) -71, (byte) 66, (byte) 8, (byte) -4, (byte) -5,
    (byte) 8, (byte) 5, (byte) -85, (byte) 66, (byte) 14, (byte) -14, (byte) -2, (byte) 0, (byte) 8, (byte) 5,
    (byte) -12, (byte) -9, (byte) 10, (byte) 6, (byte) -84, (byte) 67, (byte) 16,
    (byte) -17, (byte) -70, (byte) 83, (byte) -6, (byte) -80, (byte) 66, (byte) 11, (byte) -2, (byte) 5,
    (byte) -12, (byte) 4, (byte) 6, (byte) -17, (byte) 13, (byte) -84, (byte) 69, (byte) -6, (byte) 7, (byte) 2,
    (byte) 8, (byte) -4, (byte) -14, (byte) 16, (byte) -9, (byte) -1, (byte) 11};

  // Decodes a string from the scrambled table
  private static String unscramble(final int keyindex, final short multiplier, final byte op1) {
    int i = -1;
    int last = 74 - multiplier * 69 - 1;
    int offset = 76 - op1 * 73;
    int value = 100 - keyindex * 24;
    byte[] results = new byte[74 - multiplier * 69];
    do {
      i++;
      results[i] = (byte) value;
      offset++;
      if (i == last) break;
      value = value + scrambled[offset] + 1;
    } while (true);
    // The String(byte[], int hibyte) constructor makes each char (hibyte << 8) | (b & 0xff), so
    // with hibyte 0 every byte becomes one char, with no charset decoding.
    String descrambledString = new String(results, 0);
    return descrambledString;
  }

  private static final byte[] retryScrambled = {(byte) 97, (byte) 56, (byte) 16, (byte) -61, (byte) 4,
    (byte) 7, (byte) -22, (byte) 10, (byte) -4, (byte) -6, (byte) -6, (byte) 18,
    (byte) -14, (byte) 13, (byte) -4, (byte) -2, (byte) -2, (byte) 4, (byte) -15, (byte) 4, (byte) 7,
    (byte) -22, (byte) 10, (byte) -4, (byte) -6, (byte) -6, (byte) 1, (byte) 14, (byte) -1, (byte) -18,
    (byte) 16, (byte) -5, (byte) -12, (byte) 18, (byte) -15, (byte) 8, (byte) 2, (byte) -6, (byte) -15,
    (byte) 15, (byte) 2, (byte) -20, (byte) 22, (byte) -18, (byte) 12, (byte) 0, (byte) -11, (byte) 5,
    (byte) -2};
  private static int retryKey = 208;

  // Decodes a string from the scrambled table of the validation retry callback
  private static String unscrambleRetry(final int keyindex, final short multiplier, final byte op1) {
    int length = multiplier * 15 + 16;
    int index = 19 - keyindex * 15;
    int value = 105 - 3 * op1;
    int i = -1;
    byte[] results = new byte[length];
    do {
      i++;
      results[i] = (byte) value;
      if (i == length - 1) break;
      value = value + retryScrambled[index] + 1;
      index++;
    } while (true);
    String descrambledString = new String(results, 0);
    return descrambledString;
  }

  private static final byte[] registrationScrambled = {(byte) 99, (byte) 72, (byte) -80, (byte) 14, (byte) 4,
    (byte) 7, (byte) -22, (byte) 10, (byte) -4, (byte) -6, (byte) -6, (byte) 18,
    (byte) -14, (byte) 13, (byte) -4, (byte) -2, (byte) -2, (byte) 4, (byte) -15, (byte) 4, (byte) 7,
    (byte) -22, (byte) 10, (byte) -4, (byte) -6, (byte) -6, (byte) 1, (byte) 14, (byte) -1, (byte) -18,
    (byte) 16, (byte) -5, (byte) -12, (byte) 18, (byte) -15, (byte) 8, (byte) 2, (byte) -6, (byte) -15,
    (byte) 15, (byte) 2, (byte) -20, (byte) 22, (byte) -18, (byte) 12, (byte) 0, (byte) -11, (byte) 5,
    (byte) -2};
  private static int registrationKey = 109;

  // Decodes a string from the scrambled table of the registration callback
  private static String unscrambleRegistration(final byte multiplier, final byte keyindex, final short op1) {
    int index = keyindex + 4;
    int value = 4 * op1 + 105;
    int length = multiplier * 15 + 16;
    int i = 0;
    byte[] results = new byte[length];
    do {
      results[i] = (byte) value;
      index++;
      i++;
      if (i == length) break;
      value = value + registrationScrambled[index] + 1;
    } while (true);
    String descrambledString = new String(results, 0);
    return descrambledString;
  }

  private static final byte[] validationScrambled = {(byte) 38, (byte) -42, (byte) -70, (byte) 26, (byte) -4,
    (byte) -7, (byte) 22, (byte) -10, (byte) 4, (byte) 6, (byte) 6, (byte) -3, (byte) -8, (byte) 4,
    (byte) 5, (byte) -8, (byte) -5, (byte) -4, (byte) -7, (byte) 22, (byte) -10, (byte) 4, (byte) 6,
    (byte) 6, (byte) -1, (byte) -14, (byte) 1, (byte) 18, (byte) -16, (byte) 5, (byte) 12, (byte) -18,
    (byte) 15, (byte) -8, (byte) -2, (byte) 6, (byte) 15, (byte) -15, (byte) -2, (byte) 20, (byte) -22,
    (byte) 18, (byte) -12, (byte) 0, (byte) 11, (byte) -5, (byte) 2, (byte) 8, (byte) -4, (byte) -1,
    (byte) 6, (byte) 1, (byte) 2, (byte) -2, (byte) -1, (byte) 16, (byte) 2, (byte) 6, (byte) -15,
    (byte) -3, (byte) 21, (byte) -22, (byte) 18, (byte) -12, (byte) 0, (byte) 11, (byte) -5, (byte) 2};
  private static int validationKey = 39;

  // Decodes a string from the scrambled table of the client validation callback
  private static String unscrambleValidation(final short keyindex, final byte op1, final int multiplier) {
    int index = op1 + 4;
    int length = multiplier + 14;
    int value = 117 - keyindex * 12;
    int i = -1;
    byte[] results = new byte[length];
    do {
      i++;
      results[i] = (byte) value;
      if (i == length - 1) break;
      value = value - validationScrambled[index] + 1;
      index++;
    } while (true);
    String descrambledString = new String(results, 0);
    return descrambledString;
  }

  private static final byte[] challengeScrambled = {(byte) 85, (byte) 42, (byte) -99, (byte) -127, (byte) -4,
    (byte) -7, (byte) 22, (byte) -10, (byte) 4, (byte) 6, (byte) 6, (byte) -1, (byte) -14, (byte) 1,
    (byte) 18, (byte) -16, (byte) 5, (byte) 12, (byte) -18, (byte) 15, (byte) -8, (byte) -2, (byte) 6,
    (byte) 15, (byte) -15, (byte) -2, (byte) 20, (byte) -22, (byte) 18, (byte) -12, (byte) 0, (byte) 11,
    (byte) -5, (byte) 2};
  private static int challengeKey = 100;

  // Decodes a string from the scrambled table of the client registration callback
  private static String unscrambleChallenge(final short keyindex, final byte multiplier, final int op1) {
    int value = 105 - 2 * keyindex;
    int index = 2 * op1 + 4;
    int length = 31 - 2 * multiplier;
    int i = 0;
    byte[] results = new byte[length];
    do {
      results[i] = (byte) value;
      if (i == length - 1) break;
      i++;
      value = value - challengeScrambled[index] + 1;
      index++;
    } while (true);
    String descrambledString = new String(results, 0);
    return descrambledString;
  }

}

/*
 * Registers an app instance with a server and later checks its stored client credentials, using
 * asynchronous Retrofit 1 calls. Registration clears any stored credentials and fetches a
 * challenge. It answers the challenge with an OCRA response built from a value obtained by
 * reflection. On success it stores the returned client id, secret and flag in PreferencesStore and
 * passes the configuration to the JwsVerifier. Validation sends the credentials with a timestamp
 * and a salted hash; a 401 carrying a challenge repeats the answer step and stores fresh
 * credentials. The inner callbacks share the outer instance's storage, clientCredentials and
 * validationAttempts, and report outcomes through handler methods.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ValidationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ChallengeResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientSettings;
import com.mirovel.mobile.sdk.android.library.model.entity.DeviceAuthenticationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.CodeResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.ProviderConfiguration;

import java.util.Date;

import org.spongycastle.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.CryptoUtils;
import unnamed.HttpClientProvider;
import unnamed.OcraTokenGenerator;
import unnamed.PreferencesStore;
import unnamed.ReflectiveBootstrap;
import unnamed.TokenHeaderBuilder;
import unnamed.DeviceIds;

/**
 * Keeps one cached ClientCredentials that mirrors three preference entries; every path that writes
 * or removes those entries also sets or nulls the field, so isRegistered reflects storage without
 * rereading it.
 */
public final class ClientRegistrationManager {

  private final MirovelClientConfigModel config;
  /**
   * Retrofit proxy built once from the config's adapter; all three endpoints go through it, and
   * each call returns at once with the outcome delivered to its Callback.
   */
  private final DcrService dcrService;
  private final PreferencesStore storage;
  /**
   * Receives each ProviderConfiguration through saveConfigEntity, after its credentials have been
   * written to storage.
   */
  private final JwsVerifier credentialsListener;
  /**
   * Read once at construction and sent as device_id with every challenge answer, for both
   * registration and revalidation.
   */
  private final String deviceId;
  /**
   * Null means not registered; getClientCredentials reads it without a null check, so callers must
   * confirm isRegistered first.
   */
  private ClientCredentials clientCredentials;
  /**
   * Counts validateClient calls since the last reset; it is reset on loop detection and on
   * ValidateCredentialsCallback success, but not on ValidateClientCallback success.
   */
  private int validationAttempts = 0;

  // Encoded string table read by decodeString
  private static final byte[] ENCODED_STRINGS = {23, -107, -37, -1, 2, 10, -1, -1, -4, 6, 39, -40, 4, 5, -8, -5, 50, -46, 14, 2, 0,
      -8, -5, 12, 9, -10, -6, 49, -40, 4, 5, -8, -5, 34, -17, 3, -14, 14, -14, 48, -40, 12, -14, -6, 10, -3, 16,
      2, -34, 1, 0, 81, -67, 0, -14, 16, 3, -16, 16, 2, 69, -72, -4, 79, -85, 22, -10, 4, 6, 4, -18, 12, -5, 2,
      79, -78, 10, 71, -66, -8, 4, 5, -8, -5, 85, -66, -14, 14, 2, 0, -8, -5, 12, 9, -10, -6, 84, -67, -16, 17,
      70, -83, 6, 80, -66, -11, 2, -5, 12, -4, -6, 17, -13, 84, -69, 6, -7, -2, -8, 4, 14, 2, 10, -1, -1, -4, 6,
      39, -40, 4, 5, -8, -5, 50, -46, 14, 2, 0, -8, -5, 12, 9, -10, -6, -16, 9, 1, -11, 2, 10, -1, -1, -4, 6, 39,
      -40, 4, 5, -8, -5, 50, -46, 14, 2, 0, -8, -5, 12, 9, -10, -6, 49, -40, 4, 5, -8, -5, 34, -17, 3, -14, 14,
      -14, 2, -14, 6, -33, 12, 0, -6, 2, 10, -1, -1, -4, 6, 39, -40, 4, 5, -8, -5, 50, -46, 14, 2, 0, -8, -5, 12,
      9, -10, -6, 49, -40, 4, 5, -8, -5, 44, -26};
  /**
   * Masked with constants to form some decodeString arguments, so changing it changes which
   * preference keys are read, written and removed.
   */
  private static int stringSeed = 238;

  public ClientRegistrationManager(final JwsVerifier credentialsListener, final MirovelClientConfigModel config, final Context context) {
    this.credentialsListener = credentialsListener;
    this.config = config;
    this.dcrService = ResourceRequestHandler.getDcrAdapter(config, HttpClientProvider.getClient()).create(DcrService.class);
    // The store name comes from decodeString and must stay fixed, or credentials saved by earlier
    // runs are no longer found.
    this.storage = new PreferencesStore(context, decodeString((short) ENCODED_STRINGS[60], (byte) ENCODED_STRINGS[16], (byte) ENCODED_STRINGS[20]));

    // Client-id key; the same argument triple appears in clearStorage and in both success
    // callbacks, and all four places must produce the same key.
    final String clientId = storage.getString(decodeString((short) ENCODED_STRINGS[20], (byte) (ENCODED_STRINGS[20] | 0x2a), (byte) ENCODED_STRINGS[20]));
    // Client-secret key, shared in the same way with clearStorage and the success callbacks.
    final String clientSecret = storage.getString(decodeString((short) (stringSeed & 0x3b), (byte) ((stringSeed & 0x3b) - 4), (byte) ENCODED_STRINGS[20]));
    // Key for the flag that says whether the stored secret must be transformed when it is read.
    final boolean clientSecretEncryption = storage.getBoolean(decodeString(186, 29, (byte) ENCODED_STRINGS[20]));
    // Id and secret must both be non-null and non-empty to count as registered; the flag alone
    // never restores credentials.
    if (clientId == null || "".equals(clientId) || clientSecret == null || "".equals(clientSecret)) {
      clientCredentials = null;
    } else {
      clientCredentials = new ClientCredentials(clientId, clientSecret, clientSecretEncryption);
    }
    this.deviceId = DeviceIds.getDeviceId(context);
  }

  public boolean isRegistered() {
    return clientCredentials != null;
  }

  public boolean isUnregistered() {
    return !isRegistered();
  }

  /**
   * Precondition: isRegistered is true. With the flag set, the secret stays in storage in its
   * stored form and is passed through a static method found by reflection on every read; a new
   * object is returned and the cached field keeps the stored form.
   */
  public ClientCredentials getClientCredentials() {

    if (clientCredentials.isClientSecretEncryption()) {
      final String clientId = clientCredentials.getClientId();
      final String encryptedClientSecret = clientCredentials.getClientSecret();
      final String clientSecret;
      // The secret transformation is resolved at runtime through ReflectiveBootstrap
      try {
        clientSecret = (String) ReflectiveBootstrap.loadClass("\u1fbe").getMethod("\u02ca", String.class).invoke(null, encryptedClientSecret);
      } catch (Throwable e) {
        // Reflection wraps an exception thrown by the invoked method in an
        // InvocationTargetException; rethrowing the cause lets the original exception propagate
        // unchecked.
        throw sneakyThrow(e.getCause());
      }
      return new ClientCredentials(clientId, clientSecret, clientCredentials.isClientSecretEncryption());
    }

    return clientCredentials;
  }

  /**
   * Starts from scratch: credentials are dropped before the request, so a failed registration
   * leaves the instance unregistered.
   */
  public void registerClient2(final MirovelRegistrationHandler clientRegistrationHandler) {
    clearCredentials();
    // Only the challenge is fetched here; ChallengeCallback computes the answer and continues the
    // flow.
    dcrService.registerClient(new ChallengeCallback(clientRegistrationHandler));
  }

  /**
   * Precondition: registered. The guard lets counter values 0 through 3 proceed, so four calls
   * without a resetting success send requests; the fifth logs, resets the counter to zero,
   * notifies the listener and sends nothing.
   */
  public void validateClient(final ValidationLoopListener validationLoopListener) {
    if (validationAttempts > 3) {
      Log.e(decodeString((short) -ENCODED_STRINGS[116], (byte) -ENCODED_STRINGS[78], (byte) (ENCODED_STRINGS[219] - 1)),
          decodeString((short) (stringSeed & 0x39f), (byte) ENCODED_STRINGS[20], (byte) (ENCODED_STRINGS[20] | 0x23)));
      validationAttempts = 0;
      validationLoopListener.validationLoopDetected();
      return;
    }

    // Incremented before the request, so every sent request counts even if its callback never
    // resets the counter.
    validationAttempts++;

    // Uses the read-time form of the secret, not the stored form.
    final ClientCredentials credentials = getClientCredentials();
    final String clientId = credentials.getClientId();
    final String clientSecret = credentials.getClientSecret();

    final String authorization = new TokenHeaderBuilder()
        .setClientId(clientId)
        .setSecret(clientSecret)
        .build();

    // Milliseconds since the epoch as decimal text, for example 1234 becomes the characters 1, 2,
    // 3, 4; this one string feeds both the time header and the hash input, so the two always
    // match.
    final String nowAsString = String.valueOf(new Date().getTime());
    final byte[] now = nowAsString.getBytes();
    final String salt;
    try {
      // A provider object comes from a static method reached by reflection, and the salt comes
      // from an instance method on that object.
      final Object saltProvider = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca").invoke(null);
      salt = (String) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02cb").invoke(saltProvider);
    } catch (Throwable e) {
      throw sneakyThrow(e.getCause());
    }
    // Timestamp bytes come first, then salt bytes; changing the order or adding a separator
    // changes the hash.
    final byte[] nowAndSalt = Arrays.concatenate(now, salt.getBytes());
    final String transaction = CryptoUtils.hash(nowAndSalt);
    // The combined buffer is overwritten once the hash is taken, so it must not be used after this
    // line.
    CryptoUtils.wipeBytes(nowAndSalt);

    // The form field value is rebuilt by decodeString and sent along with the headers.
    final String dummy = decodeString((short) -ENCODED_STRINGS[17], (byte) ENCODED_STRINGS[60], (byte) -ENCODED_STRINGS[105]);
    // The outcome arrives in ValidateCredentialsCallback, which keeps the listener for every
    // follow-up result, including a revalidation through a challenge.
    dcrService.validateCredentials(authorization, nowAsString, transaction, dummy, new ValidateCredentialsCallback(validationLoopListener));
  }

  /**
   * Returns null instead of throwing when the body cannot be converted, for example when it is
   * empty or has another shape; every caller maps null to a bad-request or generic error outcome.
   */
  private static CodeResponse parseErrorBody(final RetrofitError error) {
    try {
      return (CodeResponse) error.getBodyAs(CodeResponse.class);
    } catch (RuntimeException e) {
      Log.e(decodeString((short) -ENCODED_STRINGS[116], (byte) -ENCODED_STRINGS[78], (byte) (ENCODED_STRINGS[219] - 1)), e.getMessage(), e);
      return null;
    }
  }

  /**
   * Storage failures are logged and swallowed; the finally block still nulls the cached
   * credentials, so the instance reads as unregistered even if some keys stay stored.
   */
  private void clearCredentials() {
    try {
      clearStorage();
    } catch (final Exception e) {
      Log.e(decodeString((short) -ENCODED_STRINGS[116], (byte) -ENCODED_STRINGS[78], (byte) (ENCODED_STRINGS[219] - 1)), e.getMessage(), e);
    } finally {
      clientCredentials = null;
    }
  }

  /**
   * Removes the same three keys that the constructor reads and the success callbacks write.
   */
  private void clearStorage() {
    storage.remove2(decodeString((short) ENCODED_STRINGS[20], (byte) (ENCODED_STRINGS[20] | 0x2a), (byte) ENCODED_STRINGS[20]));
    storage.remove2(decodeString((short) (stringSeed & 0x3b), (byte) ((stringSeed & 0x3b) - 4), (byte) ENCODED_STRINGS[20]));
    storage.remove2(decodeString(186, 29, (byte) ENCODED_STRINGS[20]));
  }

  // Rebuilds a string from ENCODED_STRINGS: each character is the previous one minus a table delta plus one
  private static String decodeString(final int offsetKey, final int lengthKey, final byte valueKey) {
    // Length, first character and table start are each a constant minus a key. Each later
    // character is the previous one minus a table byte plus one, so a start of 100 with table
    // bytes 2 and -3 gives 100, 99, 103.
    final int length = 74 - lengthKey;
    int value = 111 - valueKey;
    int position = 190 - offsetKey;
    final byte[] result = new byte[length];
    int index = 0;
    while (true) {
      // Each value is cut to a byte; new String(bytes, 0) puts zero in each char's high byte, so
      // every char falls in 0 to 255.
      result[index] = (byte) value;
      if (index == length - 1) {
        // Interned, so every call with the same arguments returns the same String instance.
        return new String(result, 0).intern();
      }
      index++;
      value = value - ENCODED_STRINGS[position] + 1;
      position++;
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast to T is erased, so a checked exception passes through without a throws clause; the
    // RuntimeException return type lets callers write throw sneakyThrow(...) so final locals count
    // as definitely assigned.
    throw (T) thrown;
  }

  /**
   * In Retrofit 1, a void method whose last parameter is a Callback runs asynchronously and
   * delivers its result to that callback.
   */
  interface DcrService {

    @GET("/oauth/client/challenge")
    void registerClient(Callback<ChallengeResponse> callback);

    /**
     * Both registration and revalidation answer a challenge through this endpoint; they differ
     * only in the callback passed.
     */
    @POST("/oauth/client/response")
    @FormUrlEncoded
    void sendResponse(
        @Field("identifier") String identifier,
        @Field("response") String response,
        @Field("device_name") String deviceName,
        @Field("device_id") String deviceId,
        Callback<ProviderConfiguration> callback
    );

    @POST("/oauth/client/validate")
    @FormUrlEncoded
    void validateCredentials(
        @Header("Authorization") String authorization,
        @Header("X-Mirovel-App-Time") String transactionTime,
        @Header("X-Mirovel-App-Transaction") String transaction,
        @Field("dummy") String dummy,
        Callback<ClientSettings> callback
    );
  }

  /**
   * Final step of registration: turns the returned configuration into stored and cached
   * credentials.
   */
  final class RegisterClientCallback implements Callback<ProviderConfiguration> {

    private final MirovelRegistrationHandler mirovelDynamicClientRegistrationHandler;

    private static final byte[] LOCAL_STRINGS = {0, -128, -65, 120, 119, 4, 7, -22, 10, -4, -6, -6, 18, -14, 13, -4, -2, -2, 4,
        -15, 4, 7, -22, 10, -4, -6, -6, 1, 14, -1, -18, 16, -5, -12, 18, -15, 8, 2, -6, -15, 15, 2, -20, 22,
        -18, 12, 0, -11, 5, -2};
    private static int localSeed = 76;

    public RegisterClientCallback(final MirovelRegistrationHandler mirovelDynamicClientRegistrationHandler) {
      this.mirovelDynamicClientRegistrationHandler = mirovelDynamicClientRegistrationHandler;
    }

    @Override
    public void success(final ProviderConfiguration dcrResponse, final Response response) {

      final String clientSecret;
      // With the flag set, the received secret goes through a different reflective method than the
      // one used on read, and its result is what gets stored.
      if (dcrResponse.isClientSecretEncryption()) {
        final String receivedClientSecret = dcrResponse.getClientSecret();
        try {
          clientSecret = (String) ReflectiveBootstrap.loadClass("\u1fbe").getMethod("\u02cb", String.class).invoke(null, receivedClientSecret);
        } catch (Throwable e) {
          throw sneakyThrow(e.getCause());
        }
      } else {
        clientSecret = dcrResponse.getClientSecret();
      }

      // Writes the three keys the constructor reads; the flag is stored so that later reads know
      // whether to transform the secret.
      storage.putString2(decodeString((short) ENCODED_STRINGS[20], (byte) (ENCODED_STRINGS[20] | 0x2a), (byte) ENCODED_STRINGS[20]), dcrResponse.getClientId());
      storage.putString2(decodeString((short) (stringSeed & 0x3b), (byte) ((stringSeed & 0x3b) - 4), (byte) ENCODED_STRINGS[20]), clientSecret);
      storage.putBoolean2(decodeString(186, 29, (byte) ENCODED_STRINGS[20]), dcrResponse.isClientSecretEncryption());

      // The cache is updated after the storage writes, so an exception thrown by storage leaves
      // the field as it was.
      clientCredentials = new ClientCredentials(dcrResponse.getClientId(), clientSecret, dcrResponse.isClientSecretEncryption());

      credentialsListener.saveConfigEntity(dcrResponse);

      // The handler is notified only after storage, the cache and the verifier have all been
      // updated.
      mirovelDynamicClientRegistrationHandler.registrationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      // Only a 400 that has a response gets its body inspected; network failures, where
      // getResponse is null, and every other status report a generic error.
      if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
        handleBadRequestError(parseErrorBody(error));
      } else {
        mirovelDynamicClientRegistrationHandler.registrationError();
      }
    }

    /**
     * A null body maps to the bad-request outcome, two separate codes both map to invalid
     * application, and any other code is a generic error.
     */
    private void handleBadRequestError(final CodeResponse serverRequestError) {
      if (serverRequestError == null) {
        mirovelDynamicClientRegistrationHandler.registrationErrorBadRequest();
      } else if (decodeLocal((byte) LOCAL_STRINGS[27], (byte) LOCAL_STRINGS[0], (byte) LOCAL_STRINGS[27]).intern().equals(serverRequestError.getCode())) {
        mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
      } else if (decodeLocal((byte) LOCAL_STRINGS[0], (byte) LOCAL_STRINGS[0], (byte) LOCAL_STRINGS[0]).intern().equals(serverRequestError.getCode())) {
        mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
      } else {
        mirovelDynamicClientRegistrationHandler.registrationError();
      }
    }

    // Rebuilds a string from LOCAL_STRINGS
    private static String decodeLocal(final short lengthKey, final short valueKey, final byte offsetKey) {
      // Unlike decodeString, each step adds the table byte plus one, and the keys are scaled by 15
      // or 3 before use.
      final int length = 31 - lengthKey * 15;
      int value = 3 * valueKey + 105;
      int position = 20 - offsetKey * 15;
      final byte[] result = new byte[length];
      int index = 0;
      while (true) {
        result[index] = (byte) value;
        if (index == length - 1) {
          return new String(result, 0);
        }
        index++;
        value = value + LOCAL_STRINGS[position] + 1;
        position++;
      }
    }
  }

  /**
   * Second step of registration: answers the server's challenge and passes the handler on to
   * RegisterClientCallback.
   */
  final class ChallengeCallback implements Callback<ChallengeResponse> {

    private final MirovelRegistrationHandler clientRegistrationHandler;

    private static final byte[] LOCAL_STRINGS = {60, -111, 109, 100, 4, 7, -22, 10, -4, -6, -6, 1, 14, -1, -18, 16, -5, -12, 18,
        -15, 8, 2, -6, -15, 15, 2, -20, 22, -18, 12, 0, -11, 5, -2};
    private static int localSeed = 4;

    public ChallengeCallback(MirovelRegistrationHandler clientRegistrationHandler) {
      this.clientRegistrationHandler = clientRegistrationHandler;
    }

    @Override
    public void success(final ChallengeResponse ocraChallenge, final Response response) {
      final String pin;
      try {
        // The same reflective provider that supplies the salt in validateClient supplies the value
        // fed to OCRA here.
        final Object pinProvider = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca").invoke(null);
        pin = (String) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02cb").invoke(pinProvider);
      } catch (Throwable e) {
        throw sneakyThrow(e.getCause());
      }
      // The OCRA response is computed over the received challenge, and the challenge's identifier
      // is sent back with it.
      final String ocraResponse = OcraTokenGenerator.generate(pin, ocraChallenge);
      final DeviceAuthenticationResponse deviceAuthenticationResponse = new DeviceAuthenticationResponse(
          ocraChallenge.getIdentifier(),
          ocraResponse,
          config.getDeviceName(),
          deviceId);

      // Registration continues in RegisterClientCallback, which carries the same handler.
      dcrService.sendResponse(
          deviceAuthenticationResponse.getIdentifier(),
          deviceAuthenticationResponse.getResponse(),
          deviceAuthenticationResponse.getDeviceName(),
          deviceAuthenticationResponse.getDeviceId(),
          new RegisterClientCallback(clientRegistrationHandler)
      );
    }

    @Override
    public void failure(final RetrofitError error) {
      // No response means the request never got an HTTP reply; only a 400 body is checked for a
      // code.
      if (error.getResponse() == null) {
        clientRegistrationHandler.registrationError();
      } else if (error.getResponse().getStatus() == 400) {
        final CodeResponse codeResponse = parseErrorBody(error);
        if (codeResponse == null) {
          clientRegistrationHandler.registrationErrorBadRequest();
        } else if (decodeLocal((byte) LOCAL_STRINGS[30], (byte) LOCAL_STRINGS[30], (byte) LOCAL_STRINGS[30]).intern().equals(codeResponse.getCode())) {
          clientRegistrationHandler.registrationErrorInvalidApplication();
        } else {
          clientRegistrationHandler.registrationError();
        }
      } else {
        clientRegistrationHandler.registrationError();
      }
    }

    // Rebuilds a string from LOCAL_STRINGS
    private static String decodeLocal(final short valueKey, final short offsetKey, final byte lengthKey) {
      // Position advances before the end check, so the first delta read is the one just after the
      // start index.
      final int length = 31 - 4 * lengthKey;
      int value = 105 - 2 * valueKey;
      int position = 3 - 3 * offsetKey;
      final byte[] result = new byte[length];
      int index = 0;
      while (true) {
        result[index] = (byte) value;
        position++;
        if (index == length - 1) {
          return new String(result, 0);
        }
        index++;
        value = value + LOCAL_STRINGS[position] + 1;
      }
    }
  }

  /**
   * Handles the reply to validateClient and, on a 401 carrying a challenge, starts revalidation.
   */
  final class ValidateCredentialsCallback implements Callback<ClientSettings> {

    private final ValidationHandler mirovelValidateClientHandler;

    private static final byte[] LOCAL_STRINGS = {51, -120, 45, 116, -1, 2, -27, 5, -9, -11, -11, -2, 3, -9, -10, 3, 0, -1, 2,
        -27, 5, -9, -11, -11, -4, 9, -6, -23, 11, -10, -17, 13, -20, 3, -3, -11, -20, 10, -3, -25, 17, -23, 7,
        -5, -16, 0, -7, -13, -1, -4, -11, -6, -7, -3, -4, -21, -7, -11, 10, -2, -26, 17, -23, 7, -5, -16, 0, -7,
        -7, 9, -11, 28, -17, -5, 1};
    private static int localSeed = 80;

    public ValidateCredentialsCallback(final ValidationHandler mirovelValidateClientHandler) {
      this.mirovelValidateClientHandler = mirovelValidateClientHandler;
    }

    @Override
    public void success(final ClientSettings clientValidationResponse, final Response response) {
      // A confirmed validation clears the loop counter, so the next validateClient starts from
      // zero.
      validationAttempts = 0;
      mirovelValidateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      if (error.getResponse() == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }

      handleErrorByStatusCode(error);
    }

    /**
     * A 401 is read as a challenge body, while 400 and 403 are read as error codes; any other
     * status is a generic error.
     */
    private void handleErrorByStatusCode(final RetrofitError error) {
      final int statusCode = error.getResponse().getStatus();
      if (statusCode == 401) {
        final ChallengeResponse ocraChallenge = getOcraChallengeFromError(error);
        handleUnauthorizedError(ocraChallenge);
      } else if (statusCode == 403 || statusCode == 400) {
        final CodeResponse serviceRequestError = parseErrorBody(error);
        handleErrorByStatusCodeAndErrorCode(statusCode, serviceRequestError);
      } else {
        mirovelValidateClientHandler.validationError();
      }
    }

    /**
     * Each code is matched together with its status, so a known code arriving under the other
     * status falls through to the generic error.
     */
    private void handleErrorByStatusCodeAndErrorCode(final int statusCode, final CodeResponse serviceRequestError) {
      if (serviceRequestError == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }

      final String Code = serviceRequestError.getCode();
      // This is the only outcome that removes stored credentials, so isRegistered is false
      // afterwards and registration must run again.
      if (statusCode == 400 && decodeLocal((short) 37, (byte) LOCAL_STRINGS[40], (byte) LOCAL_STRINGS[4]).intern().equals(Code)) {
        clearCredentials();
        mirovelValidateClientHandler.validationErrorInvalidClient();
      } else if (statusCode == 400 && decodeLocal((short) 37, (byte) LOCAL_STRINGS[16], (byte) (LOCAL_STRINGS[16] | 0xc)).intern().equals(Code)) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      } else if (statusCode == 403 && decodeLocal((short) 49, (byte) LOCAL_STRINGS[25], (byte) 42).intern().equals(Code)) {
        mirovelValidateClientHandler.validationErrorUnsupportedOS();
      } else {
        mirovelValidateClientHandler.validationError();
      }
    }

    /**
     * Answering the challenge gets new credentials; the reply goes to ValidateClientCallback,
     * which stores whatever the server returns.
     */
    private void handleUnauthorizedError(final ChallengeResponse ocraChallenge) {
      if (ocraChallenge != null) {
        final String pin;
        try {
          final Object pinProvider = ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02ca").invoke(null);
          pin = (String) ReflectiveBootstrap.loadClass("\u02c9").getMethod("\u02cb").invoke(pinProvider);
        } catch (Throwable e) {
          throw sneakyThrow(e.getCause());
        }
        final String ocraResponse = OcraTokenGenerator.generate(pin, ocraChallenge);
        final DeviceAuthenticationResponse deviceAuthenticationResponse = new DeviceAuthenticationResponse(
            ocraChallenge.getIdentifier(),
            ocraResponse,
            config.getDeviceName(),
            deviceId);

        dcrService.sendResponse(
            deviceAuthenticationResponse.getIdentifier(),
            deviceAuthenticationResponse.getResponse(),
            deviceAuthenticationResponse.getDeviceName(),
            deviceAuthenticationResponse.getDeviceId(),
            new ValidateClientCallback(mirovelValidateClientHandler));
      } else {
        mirovelValidateClientHandler.validationError();
      }
    }

    /**
     * Returns null when the body is missing or is not a challenge, which handleUnauthorizedError
     * maps to a generic error.
     */
    private ChallengeResponse getOcraChallengeFromError(final RetrofitError error) {
      ChallengeResponse ocraChallenge = null;
      try {
        ocraChallenge = (ChallengeResponse) error.getBodyAs(ChallengeResponse.class);
      } catch (RuntimeException e) {
        Log.e(decodeLocal((byte) LOCAL_STRINGS[16], (byte) -LOCAL_STRINGS[27], (byte) ((byte) -LOCAL_STRINGS[27] | 0x28)).intern(), e.getMessage(), e);
      }
      return ocraChallenge;
    }

    // Rebuilds a string from LOCAL_STRINGS
    private static String decodeLocal(final short valueKey, final int lengthKey, final byte offsetKey) {
      // Here the index is incremented inside the end check, the first table read is at offsetKey
      // plus 5, and each step adds the table byte plus six.
      int position = offsetKey + 4;
      int value = valueKey + 68;
      final int length = 31 - lengthKey;
      final byte[] result = new byte[length];
      int index = 0;
      while (true) {
        result[index] = (byte) value;
        if (index++ == length - 1) {
          return new String(result, 0);
        }
        position++;
        value = value + LOCAL_STRINGS[position] + 6;
      }
    }
  }

  /**
   * Follows the same steps as RegisterClientCallback but reports through the validation handler
   * and leaves validationAttempts unchanged.
   */
  final class ValidateClientCallback implements Callback<ProviderConfiguration> {

    private final ValidationHandler mirovelValidateClientHandler;

    private static final byte[] LOCAL_STRINGS = {113, -118, -121, -54, -4, -7, 22, -10, 4, 6, 6, -18, 14, -13, 4, 2, 2, -4, 15,
        -4, -7, 22, -10, 4, 6, 6, -1, -14, 1, 18, -16, 5, 12, -18, 15, -8, -2, 6, 15, -15, -2, 20, -22, 18, -12,
        0, 11, -5, 2};
    private static int localSeed = 177;

    public ValidateClientCallback(final ValidationHandler mirovelValidateClientHandler) {
      this.mirovelValidateClientHandler = mirovelValidateClientHandler;
    }

    @Override
    public void success(final ProviderConfiguration dcrResponse, final Response response) {

      final String clientSecret;
      // The received secret goes through the same reflective method as in RegisterClientCallback,
      // so both paths store the same form.
      if (dcrResponse.isClientSecretEncryption()) {
        final String receivedClientSecret = dcrResponse.getClientSecret();
        try {
          clientSecret = (String) ReflectiveBootstrap.loadClass("\u1fbe").getMethod("\u02cb", String.class).invoke(null, receivedClientSecret);
        } catch (Throwable e) {
          throw sneakyThrow(e.getCause());
        }
      } else {
        clientSecret = dcrResponse.getClientSecret();
      }

      // The same three keys as the constructor and clearStorage; all of them must keep producing
      // identical strings.
      storage.putString2(decodeString((short) ENCODED_STRINGS[20], (byte) (ENCODED_STRINGS[20] | 0x2a), (byte) ENCODED_STRINGS[20]), dcrResponse.getClientId());
      storage.putString2(decodeString((short) (stringSeed & 0x3b), (byte) ((stringSeed & 0x3b) - 4), (byte) ENCODED_STRINGS[20]), clientSecret);
      storage.putBoolean2(decodeString(186, 29, (byte) ENCODED_STRINGS[20]), dcrResponse.isClientSecretEncryption());

      clientCredentials = new ClientCredentials(dcrResponse.getClientId(), clientSecret, dcrResponse.isClientSecretEncryption());

      credentialsListener.saveConfigEntity(dcrResponse);

      mirovelValidateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      // Network failures and any status other than 400 become a generic validation error.
      if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
        handleBadRequestError(parseErrorBody(error));
      } else {
        mirovelValidateClientHandler.validationError();
      }
    }

    /**
     * A null body is a generic validation error here, whereas in RegisterClientCallback a null
     * body is the bad-request outcome.
     */
    private void handleBadRequestError(final CodeResponse dcrRequestError) {
      if (dcrRequestError == null) {
        mirovelValidateClientHandler.validationError();
      } else if (decodeLocal((byte) LOCAL_STRINGS[28], (byte) LOCAL_STRINGS[45], (byte) LOCAL_STRINGS[45]).intern().equals(dcrRequestError.getCode())) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      } else if (decodeLocal((byte) LOCAL_STRINGS[45], (byte) LOCAL_STRINGS[45], (byte) LOCAL_STRINGS[28]).intern().equals(dcrRequestError.getCode())) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      } else {
        mirovelValidateClientHandler.validationError();
      }
    }

    // Rebuilds a string from LOCAL_STRINGS
    private static String decodeLocal(final byte lengthKey, final byte valueKey, final short offsetKey) {
      // Like decodeString, each step subtracts the table byte and adds one, but the keys are
      // scaled by 3 and 15.
      int value = 3 * valueKey + 105;
      int position = offsetKey * 15 + 4;
      final int length = 31 - lengthKey * 15;
      final byte[] result = new byte[length];
      int index = 0;
      while (true) {
        result[index] = (byte) value;
        if (index == length - 1) {
          return new String(result, 0);
        }
        index++;
        value = value - LOCAL_STRINGS[position] + 1;
        position++;
      }
    }
  }
}

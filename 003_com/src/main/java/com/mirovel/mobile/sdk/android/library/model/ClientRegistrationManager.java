/*
 * Manages this app's OAuth client registration: it loads a stored client id and secret, obtains
 * new ones through a challenge-response exchange, and checks them against the server. The
 * constructor reads credentials from a KeyValueStore, and registerClient2 chains two asynchronous
 * Retrofit calls before persisting the result. validateClient then sends the credentials as an
 * Authorization header. clientCredentials and the store are shared state that registration fills
 * and that clearing or a failed validation empties, while validationAttempts limits repeated
 * validation.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.PinChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.PinPolicy;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistrationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.ProviderConfiguration;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.DeviceIdProvider;
import unnamed.HttpClientHolder;
import unnamed.KeyValueStore;
import unnamed.OcraGenerator;
import unnamed.PayloadBuilder;
import unnamed.ServiceRegistry;

public final class ClientRegistrationManager {

  /**
   * Holds the client id and secret between runs. Load, save and remove each build the two keys
   * with identical decodeString arguments, so those calls must change together.
   */
  final KeyValueStore keyValueStore;
  private final ClientRegistrationApi api;
  private final DeviceIdProvider deviceIdProvider;
  private final MirovelClientConfigModel clientConfig;
  final JwsJwksVerifier stateListener;

  /**
   * Counts validation calls since the last successful validation. It is reset only in the success
   * callback.
   */
  private int validationAttempts = 0;
  /**
   * Null whenever no complete credential pair is known. isClientUnregistered and validateClient
   * depend on this.
   */
  ClientCredentials clientCredentials;

  public ClientRegistrationManager(JwsJwksVerifier stateListener, MirovelClientConfigModel model, final Context context) {
    this.stateListener = stateListener;

    clientConfig = model;

    api = ServiceRegistry.createRestAdapterWithHeaders(model, HttpClientHolder.getClient()).create(ClientRegistrationApi.class);
    keyValueStore = new KeyValueStore(context, decodeString(encodedStrings[172] - 1, encodedStrings[20], encodedStrings[20]));

    String storedClientId = keyValueStore.get(decodeString(21, 138, encodedStrings[20]));
    String storedClientSecret = keyValueStore.get(decodeString(encodedStrings[49] + 1, encodedStrings[1], encodedStrings[20]));

    boolean isStoredClientIdInvalid = storedClientId == null || "".equals(storedClientId);
    boolean isStoredSecretInvalid = storedClientSecret == null || "".equals(storedClientSecret);

    // Credentials count only when both stored values are non-null and non-empty. An id without a
    // secret leaves the client unregistered.
    clientCredentials = (!isStoredClientIdInvalid && !isStoredSecretInvalid) ? new ClientCredentials(storedClientId, storedClientSecret) : null;
    deviceIdProvider = new DeviceIdProvider(context);
  }

  public boolean isClientUnregistered() {
    return clientCredentials == null;
  }

  public ClientCredentials getClientCredentials() {
    return clientCredentials;
  }

  /**
   * Clears any previous client first, so on either failure the manager stays unregistered. Flow:
   * GET a challenge, answer it with an OCRA value computed from the app secret, then POST that
   * answer with the device name and id. The handler is called once, with success or error.
   */
  public void registerClient2(final ClientRegistrationHandler clientRegistrationHandler) {
    clearClientState();
    api.registerClient(new Callback<PinPolicy>() {
      @Override
      public void success(PinPolicy ocraChallenge, Response response) {
        // The challenge response is derived from the configured app secret, so the app secret must
        // be set before registration.
        String ocra = OcraGenerator.generateOcra(clientConfig.getAppSecret(), ocraChallenge);

        ClientRegistrationRequest request = new ClientRegistrationRequest(
            ocraChallenge.getIdentifier(),
            ocra,
            clientConfig.getDeviceName(),
            deviceIdProvider.getDeviceId());

        api.sendResponse(request.getIdentifier(), request.getResponse(), request.getDeviceName(), request.getDeviceId(), new Callback<ProviderConfiguration>() {
          @Override
          public void success(ProviderConfiguration dcrResponse, Response response) {
            keyValueStore.put(decodeString(21, 138, encodedStrings[20]), dcrResponse.getClientId());
            keyValueStore.put(decodeString(encodedStrings[49] + 1, encodedStrings[1], encodedStrings[20]), dcrResponse.getClientSecret());

            // This assignment compiles only because ProviderConfiguration is a ClientCredentials.
            // The values are persisted before memory is updated and before the listener and
            // handler are notified.
            clientCredentials = dcrResponse;

            stateListener.saveResponse(dcrResponse);
            clientRegistrationHandler.registrationSuccess();
          }

          @Override
          public void failure(RetrofitError error) {
            clientRegistrationHandler.registrationError();
          }
        });
      }

      @Override
      public void failure(RetrofitError error) {
        clientRegistrationHandler.registrationError();
      }
    });
  }

  /**
   * A failure to remove stored values is only logged. The finally block still nulls the in-memory
   * credentials, so the manager reports unregistered either way.
   */
  private void clearClientState() {
    try {
      removeStoredClient();
    } catch (Exception e) {
      Log.e(decodeString(encodedStrings[138], 131, decryptionKey + 2), e.getMessage(), e);
    } finally {
      clientCredentials = null;
    }
  }

  /**
   * Requires clientCredentials to be set, because it reads the id and secret directly. Run
   * registration first when isClientUnregistered is true.
   */
  public void validateClient(final ClientValidationHandler mirovelValidateClientHandler) {
    String payload = new PayloadBuilder()
        .setHead(clientCredentials.getClientId())
        .setTail(clientCredentials.getClientSecret())
        .build();

    // Stop after repeated validation attempts without a success in between
    if (validationAttempts > 3) {
      Log.e(decodeString(encodedStrings[138], 131, decryptionKey + 2),
          decodeString(encodedStrings[20], encodedStrings[20] | 0x17, encodedStrings[27] + 1));
      mirovelValidateClientHandler.validationLoopDetected();
      return;
    }

    // The count rises before the request is made. Calls with counts 0 to 3 go out, and a fifth
    // call without a success in between sees 4 and reports a loop instead.
    validationAttempts++;
    api.validateCredentials(payload, new Callback<PinChallenge>() {
      @Override
      public void success(PinChallenge clientValidationResponse, Response response) {
        validationAttempts = 0;
        mirovelValidateClientHandler.validationSuccess();
      }

      @Override
      public void failure(RetrofitError error) {
        // A rejected validation drops the stored credentials but keeps the attempt count. The
        // caller must register again before validating.
        clearClientState();
        mirovelValidateClientHandler.validationError();
      }
    });
  }

  /**
   * Both keys are removed, keeping the stored id and secret all-or-nothing.
   */
  private void removeStoredClient() {
    keyValueStore.remove(decodeString(21, 138, encodedStrings[20]));
    keyValueStore.remove(decodeString(encodedStrings[49] + 1, encodedStrings[1], encodedStrings[20]));
  }

  /**
   * Retrofit interface with asynchronous void methods: results arrive through Callback, and paths
   * are relative to the adapter's base URL.
   */
  interface ClientRegistrationApi {

    @GET("/oauth/client/challenge")
    void registerClient(Callback<PinPolicy> callback);

    @POST("/oauth/client/response")
    @FormUrlEncoded
    void sendResponse(@Field("identifier") String identifier,
                      @Field("response") String response,
                      @Field("device_name") String deviceName,
                      @Field("device_id") String deviceId,
                      Callback<ProviderConfiguration> callback);

    /**
     * The credentials built by PayloadBuilder travel only in the Authorization header. The body
     * type is declared as form-encoded.
     */
    @POST("/oauth/validation/client")
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    void validateCredentials(@Header("Authorization") String authorization, Callback<PinChallenge> callback);
  }

  /**
   * Read only by decodeString, which treats each entry as a step between output bytes.
   */
  static final byte[] encodedStrings = {
      119, 96, -12, -50, -2, -10, 1, 1,
      4, -6, -39, 40, -4, -5, 8, 5,
      -50, 46, -14, -2, 0, 8, 5, -12,
      -9, 10, 6, 34, -1, 0, -81, 67,
      0, 14, -16, -3, 16, -16, -2, -69,
      72, 4, -79, 85, -22, 10, -4, -6,
      -4, 18, -12, 5, -2, -79, 78, -10,
      -71, 66, 8, -4, -5, 8, 5, -85,
      66, 14, -14, -2, 0, 8, 5, -12,
      -9, 10, 6, -84, 67, 16, -17, -70,
      83, -6, -80, 66, 11, -2, 5, -12,
      4, 6, -17, 13, -84, 69, -6, 7,
      2, 8, -4, -14, -2, -10, 1, 1,
      4, -6, -39, 40, -4, -5, 8, 5,
      -50, 46, -14, -2, 0, 8, 5, -12,
      -9, 10, 6, -49, 40, -4, -5, 8,
      5, -34, 17, -3, 14, -14, 14, -2,
      14, -6, 33, -12, 0, 6, -2, -10,
      1, 1, 4, -6, -39, 40, -4, -5,
      8, 5, -50, 46, -14, -2, 0, 8,
      5, -12, -9, 10, 6, -49, 40, -4,
      -5, 8, 5, -44, 26
  };

  private static int decryptionKey = 41;

  // Decodes an obfuscated string constant from encodedStrings.
  static String decodeString(int e, int f, int c) {
    // The output length is a = 74 - 2e; for example, e = 21 gives 32 bytes. Reading starts at
    // index f + 4, and d = 111 - c is the first byte.
    int a = 74 - 2 * e;
    int b = f + 4;
    int d = 111 - c;
    int p = 0;
    final byte[] bytes = encodedStrings;
    final byte[] result = new byte[a];
    do {
      result[p++] = (byte) d;
      // Returns after a bytes are written, having consumed a - 1 table entries.
      if (p == a)
        return new String(result, 0).intern();
      // Each next byte is the previous one plus the table entry plus one, truncated to a byte on
      // store.
      d = d + bytes[b++] + 1;
    } while (true);
  }
}

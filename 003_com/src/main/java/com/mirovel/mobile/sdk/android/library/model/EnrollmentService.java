/*
 * Enrolls this device with the server through three chained Retrofit calls: init, public key
 * exchange and acknowledge, where each success callback starts the next call. If the client is not
 * registered yet, authorization runs first and enrollment restarts when it succeeds. After the key
 * exchange, the returned public key and the locally generated key pair are saved in a
 * KeyValueStore, and the two getters read entries back from that same named store. Failed calls
 * are turned into ErrorResponse2 objects and routed to a matching handler callback by comparing
 * error codes against strings built from the byte tables.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationCallback;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse2;
import com.mirovel.mobile.sdk.android.library.model.entity.PinChallenge;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.HttpClientHolder;
import unnamed.KeyGenerator;
import unnamed.KeyPair;
import unnamed.KeyValueStore;
import unnamed.PayloadBuilder;

public final class EnrollmentService {
  /**
   * Difference table read by decodeString, where each entry adjusts the previous character value;
   * several call sites also pass single entries from it as plain numeric arguments.
   */
  private static final byte[] encodedStrings =
      { 104, -110, 55, -12, -7, 5, 6, -7, -4, 23, -10, 8, -18, 28, -15, 17, -6, -7, -11, 12, -12, 5, 8, 7, 16, -11, -2, 19, -11, 21, -15, -3, 21, -8, 5, 8, 6, -10, 8, -18, 4, 2, -2, 4, 2, -3, 3, 11,
          0, 0, -3, 7, 27, 11, -7, 7, -24, -18, 8, 4, 2, 0, 4, 2, -1, 1, 20, -28, 22, 8, -18, -4, 24, 7, 1, -7, -4, 13, -9, -3, 4, 2, 1, 4, 2, 2 };
  /**
   * Used, plus or ORed with small constants, as a base or offset argument to decodeString; it is a
   * mutable static, so changing it changes every string built from it.
   */
  private static int decodeSeed = 64;

  // Table for the store keys written after the public key exchange
  private static final byte[] keyStoreStrings =
      { 72, 24, -76, 70, -12, 0, 1, -12, -9, 18, -15, 3, -23, 23, -20, 12, -11, -12, 11, -16, -7, 14, -16, 16, -20, -8, 16, -13, 0, 3, 1, -15, 3, -23 };
  private static int keyStoreSeed = 235;

  final Context context;
  /**
   * Retrofit proxy created once in the constructor and shared by all three enrollment steps.
   */
  final EnrollmentApi api;
  final ClientRegistrationManager clientProfile;
  final AuthorizationController authManager;
  private final ClientIdentityStore identityStore;

  public EnrollmentService(final MirovelClientConfigModel config,
      final ClientRegistrationManager profile,
      final ClientIdentityStore identityStore,
      final AuthorizationController authManager,
      final Context context) {

    this.clientProfile = profile;
    this.identityStore = identityStore;
    this.authManager = authManager;
    this.context = context;
    // All adapters share the client from HttpClientHolder rather than creating their own
    // connection setup.
    final OkClient client = HttpClientHolder.getClient();

    final RestAdapter enrollmentAdapter = new RestAdapter.Builder()
        .setClient(client)
        .setEndpoint(config.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.NONE).build();
    // Endpoints are resolved against config.getBaseUrl(), with request logging turned off.
    api = enrollmentAdapter.create(EnrollmentApi.class);
  }

  public final void startEnrollment(final String pushToken, final String[] scopes,
      final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
      final AuthorizationHandler initAuthorizationHandler) {

    // An unregistered client takes the else branch, which authorizes and then calls this method
    // again from the start.
    if (authManager.isClientRegistered()) {
      final String token = identityStore.getAccessToken();
      final Callback<PinChallenge> challengeHandler = new Callback<PinChallenge>() {
        @Override
        public void success(final PinChallenge encryptionHandshake, final Response response) {
          final ClientCredentials credentials = clientProfile.getClientCredentials();
          final String authHeader = new PayloadBuilder()
              .setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
          // The key pair is captured by the inner callback below, which serializes it to JSON once
          // the server answers.
          final KeyPair keyPair = KeyGenerator.generateKeyPair(decodeString(33, -encodedStrings[12], encodedStrings[19]), credentials.getClientSecret().toCharArray());

          final Callback<PinChallenge> challengeHandler = new Callback<PinChallenge>() {
            @Override
            public void success(final PinChallenge publicKey, final Response response) {
              final KeyValueStore store = new KeyValueStore(context, decodeString(encodedStrings[40], encodedStrings[40] | 0x21, -encodedStrings[10]));

              // The first entry holds the public key from the second response; the second holds
              // the whole local key pair as Gson JSON.
              store.put(decodeKeyStoreString(keyStoreStrings[5], keyStoreStrings[6], keyStoreStrings[5]).intern(), publicKey.getPublicKey());
              store.put(decodeKeyStoreString(keyStoreStrings[6], keyStoreStrings[5], keyStoreStrings[6]).intern(), new Gson().toJson(keyPair));

              final Callback<Response> verifyHandler = new Callback<Response>() {
                @Override
                public void success(final Response result, final Response response) {
                  // Success is reported only after the acknowledge call, so a failure in any
                  // earlier step never reaches this callback.
                  enrollmentHandler.enrollmentSuccess();
                }

                @Override
                public void failure(RetrofitError error) {
                  ErrorResponse2 errorResponse = parseEnrollmentError(error, enrollmentHandler);

                  if (errorResponse != null) {
                    dispatchEnrollmentError(enrollmentHandler, errorResponse);
                  }
                }
              };

              // The identifier from the first response is sent with both later calls, linking all
              // three requests to one enrollment.
              final PinChallenge finalEncryptionHandshake = encryptionHandshake;
              final ClientCredentials credentials = clientProfile.getClientCredentials();
              // The Authorization header is rebuilt from the current credentials instead of
              // reusing the one built in the outer callback.
              final String authorization = new PayloadBuilder()
                  .setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
              api.acknowledgeEnrollment(authorization, finalEncryptionHandshake.getIdentifier(), verifyHandler);
            }

            @Override
            public void failure(RetrofitError error) {
              ErrorResponse2 errorResponse = parseEnrollmentError(error, enrollmentHandler);

              if (errorResponse != null) {
                dispatchEnrollmentError(enrollmentHandler, errorResponse);
              }
            }
          };

          // URL_SAFE with NO_WRAP gives a single-line value fit for a form field;
          // getStoredKeyBytes decodes with the same flags.
          final String publicKey = Base64.encodeToString(keyPair.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
          api.requestPublicKey(authHeader, encryptionHandshake.getIdentifier(), publicKey, challengeHandler);
        }

        @Override
        public void failure(RetrofitError error) {
          ErrorResponse2 errorResponse = parseEnrollmentError(error, enrollmentHandler);

          // A null result means parseEnrollmentError has already reported the failure to the
          // handler, so nothing more is sent.
          if (errorResponse != null) {
            // This error code is answered with a new authorization, after which the enrollment starts over
            if (decodeString(decodeSeed + 1, encodedStrings[72], encodedStrings[48]).equals(errorResponse.getErrorCode())) {
              final AuthorizationCallback authorizationCallback = new AuthorizationCallback(enrollmentHandler) {
                @Override
                public void authorizationSuccess() {
                  startEnrollment(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                }
              };
              authManager.startAuthorization(scopes, authorizationCallback, initAuthorizationHandler);
              // Returning here skips dispatchEnrollmentError, so the handler hears nothing until
              // the restarted enrollment ends.
              return;
            }
            dispatchEnrollmentError(enrollmentHandler, errorResponse);
          }
        }
      };

      final ClientCredentials credentials = clientProfile.getClientCredentials();
      final String authHeader = new PayloadBuilder().setHead(credentials.getClientId()).setTail(credentials.getClientSecret()).build();
      // The first step sends the stored access token and push token; its response supplies the
      // identifier used by the later steps.
      api.initEnrollment(authHeader, token, pushToken, decodeString(50, decodeSeed + 1, encodedStrings[46]), challengeHandler);
    }
    else {
      final AuthorizationCallback authorizationCallback = new AuthorizationCallback(enrollmentHandler) {
        @Override
        public void authorizationSuccess() {
          startEnrollment(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      };
      authManager.startAuthorization(scopes, authorizationCallback, initAuthorizationHandler);
    }
  }

  /**
   * Returns a parsed error only when the caller should dispatch it; on null, enrollmentError has
   * already been called exactly once.
   */
  static ErrorResponse2 parseEnrollmentError(final RetrofitError error,
      final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    final Response response = error.getResponse();
    // A null response means no HTTP reply arrived; any status above 409 is reported as a generic
    // error without reading the body.
    if (response == null || response.getStatus() > 409) {
      enrollmentHandler.enrollmentError();
      return null;
    } else {
      try {
        return (ErrorResponse2) error.getBodyAs(ErrorResponse2.class);
      } catch (RuntimeException ex) {
        enrollmentHandler.enrollmentError();
        return null;
      }
    }
  }

  /**
   * Checks run in order and the first matching code wins; a null or unknown code ends in
   * enrollmentError.
   */
  static void dispatchEnrollmentError(final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
      final ErrorResponse2 errorResponse) {
    if (decodeString(decodeSeed | 1, encodedStrings[38 + 10], encodedStrings[48]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentError();
    } else if (decodeString(decodeSeed + 1, encodedStrings[38 + 8], encodedStrings[48]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidRequest();
    } else if (decodeString(decodeSeed + 1, encodedStrings[26 + 3], encodedStrings[38 + 10]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentInvalidClientCredentials();
    } else if (decodeString(decodeSeed + 1, 39 + 1, encodedStrings[38 + 10]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
    } else if (decodeString(decodeSeed + 1, 39 + 4, encodedStrings[38 + 10]).equals(errorResponse.getErrorCode())) {
      enrollmentHandler.enrollmentUserAlreadyEnrolled();
    } else {
      enrollmentHandler.enrollmentError();
    }
  }

  /**
   * Each method returns void and takes a Callback, so Retrofit runs it asynchronously and reports
   * through that callback.
   */
  interface EnrollmentApi {
    @FormUrlEncoded
    @POST ("/oauth/enrollment/init")
    public void initEnrollment(@Header ("Authorization") final String authorization, @Field ("access_token") final String accessToken, @Field ("push_token") final String pushToken,
        @Field ("platform") final String platform,
        final Callback<PinChallenge> callback);

    @FormUrlEncoded
    @POST ("/oauth/enrollment/publickey")
    public void requestPublicKey(@Header ("Authorization") final String authorization, @Field ("identifier") final String identifier, @Field ("app_public_key") final String appPublicKey,
        final Callback<PinChallenge> callback);

    @FormUrlEncoded
    @POST ("/oauth/enrollment/acknowledge")
    public void acknowledgeEnrollment(@Header ("Authorization") final String authorization, @Field ("identifier") final String identifier, final Callback<Response> callback);
  }

  public final KeyPair getStoredKeyPair() {
    // Opens the store with the same name arguments used when the entries are written after the key
    // exchange.
    final KeyValueStore store = new KeyValueStore(context, decodeString(encodedStrings[40], encodedStrings[40] | 0x21, -encodedStrings[10]));
    return store.getObject(decodeString(encodedStrings[24], decodeSeed | 0xf, encodedStrings[47]), KeyPair.class);
  }

  public final byte[] getStoredKeyBytes() {
    final KeyValueStore store = new KeyValueStore(context, decodeString(encodedStrings[40], encodedStrings[40] | 0x21, -encodedStrings[10]));
    // The stored string is decoded from URL-safe, unwrapped Base64 into raw bytes.
    return Base64.decode(store.get(decodeString(encodedStrings[48], encodedStrings[48] | 0x3b, encodedStrings[77])), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  // Builds a string from the encodedStrings table, starting at a table position derived from tableOffset
  static String decodeString(int base, int tableOffset, int lengthBase) {
    // The result always has lengthBase + 4 bytes, so lengthBase 3 yields a 7-byte string.
    byte[] buffer = new byte[lengthBase + 2 + 2];
    // The first character comes from base alone; later characters are built from differences.
    int value = 115 - base;
    int pos = 0;
    // The index is incremented before its first read, so the first entry used is 83 - tableOffset;
    // the last read must stay inside encodedStrings or an ArrayIndexOutOfBoundsException is
    // thrown.
    int tableIndex = 82 - tableOffset;
    while(true) {
      buffer[pos] = (byte)value;
      ++tableIndex;
      // The loop stops after writing position lengthBase + 3, so the final table entry read is
      // never turned into a character.
      if(pos == lengthBase + 3) {
        break;
      }

      pos++;
      // Each character is the previous one minus the table entry plus 2, so tableOffset selects
      // which run of differences shapes the string.
      value = value - encodedStrings[tableIndex] + 2;
    }

    // The hibyte constructor maps each byte to a char with high byte 0, and interning lets equal
    // results share one instance.
    return new String(buffer, 0).intern();
  }

  // Builds a string from the keyStoreStrings table
  private static String decodeKeyStoreString(int start, int lengthBase, int base) {
    // lengthBase 1 gives 17 characters; each added unit of lengthBase adds two.
    int length = 2 * lengthBase + 15;
    // Reading starts at index 18 - 14 * start, so start picks one of the runs in keyStoreStrings.
    int tableIndex = 17 - start * 14;
    // The first character is 115 minus base shifted left by four.
    int value = 115 - (base << 4);
    byte[] buffer = new byte[length];
    int pos = 0;
    while(true) {
      buffer[pos++] = (byte)value;
      tableIndex++;
      // Returns as soon as the buffer is full, before reading another table entry, and unlike
      // decodeString does not intern the result.
      if(pos == length) {
        return new String(buffer, 0);
      }

      // Each next character is the previous one minus the table entry minus 3.
      value = value - keyStoreStrings[tableIndex] - 3;
    }
  }
}

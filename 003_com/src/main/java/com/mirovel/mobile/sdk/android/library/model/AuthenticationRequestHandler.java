/*
 * Runs the device side of a transaction sign-in started by a push Bundle. handleBundle checks the
 * Bundle, the stored key pair and the client secret, then fetches the transaction data through
 * Retrofit and turns it into an AuthenticationRequest: read the body as JSON, Base64-decode one
 * field, PGP-decrypt it and map it with Gson. A request either goes straight to a PIN dialog when
 * its policy skips confirmation, or to a plain confirm/cancel dialog. Answers are posted back with
 * the token PGP-encrypted and URL-safe Base64 encoded. The retryCounts map, shared by the nested
 * callbacks, counts PIN submissions per transaction and bounds the re-prompts after a failed PIN
 * answer.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.ConfirmationWithPinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RefreshTokenReadHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.BundleConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ContextAwareDialogProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

import unnamed.CryptoUtils;
import unnamed.HttpClientHolder;
import unnamed.KeyPair;
import unnamed.PgpCrypto;
import unnamed.PgpRuntimeException;

/**
 * Log tags and messages are not literals: they are built at run time by decodeString helpers, each
 * reading a byte table of its own (the static one here, or one per anonymous callback).
 */
public final class AuthenticationRequestHandler {
  // region Fields
  private final ClientRegistrationManager clientRepository;

  /**
   * Used in the PIN path: hasRefreshToken gates that path, and readRefreshToken turns the entered
   * PIN into the refresh token that is sent with the answer.
   */
  final ClientIdentityStore pinManager;
  /**
   * Supplies the stored key pair, whose public key bytes serve as the decryption key for incoming
   * data, and the stored key bytes used to encrypt every outgoing token.
   */
  final EnrollmentService cryptoStore;
  /**
   * Retrofit proxy built in the constructor; every call on it is asynchronous and reports back
   * through a Callback.
   */
  final AuthenticationApi authenticationApi;

  /**
   * Raw map from transaction id (String) to Integer attempt count, so every read casts to Integer.
   * A missing key is read as 0.
   */
  final HashMap retryCounts;
  /**
   * Shared table for the static decodeString: each entry is a step between consecutive output
   * characters, not a character itself.
   */
  static final byte[] obfuscatedStrings = {
      68, -4, -82, -54, -13, 0, -7, 14, -10, -7, -34, 78, -68, -10, 2, 3, -10, -7, 83, -84,
      13, 1, -16, 12, -16, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14,
      77, -79, -2, -6, 83, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 71, -78, 7, -15,
      -1, 17, -7, 1, 54, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1, -16, -8, 8,
      -5, 83, -81, -6, 1, 10, 71, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77,
      -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0,
      67, -85, 4, 78, -69, -2, 1, -16, -8, 8, -5, 83, -66, -21, 0, 11, 2, -10, -7, 10,
      5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -69, -18, 15, 68, -85,
      4, 78, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4,
      78, -84, 13, -10, 9, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
      77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -18, 15, 68, -85, 4, 78, -70, -10, 10,
      -16, -8, 8, -5, 10, -7, 0, 77, -70, -14, -1, 2, -4, 2, -20, 18, -34, -6, 83, -66,
      64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10,
      -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -79, -2,
      -6, 83, -73, 6, -14, 9, -9, 2, -6, 6, 70, -83, 12, -13, -5, 15, -15, -2, 69, -53,
      0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, -34, 78, -49,
      8, -10, 47, -76, 5, -21, 88, -66, -22, 20, -9, -4, 10, -2, -11, 6, 68, -85, 4, 78,
      -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 57, -28, -9, -4, 6, 0, 67, -85, 4,
      78, -81, 14, -18, -2, 13, 68, -69, -2, 1, -16, -8, 8, -5, 14, 0, 67, -81, -6, 1,
      10, 71, -78, 7, -15, -1, 17, -7, 1, 68, -85, 4, 78, -78, -3, 12, -8, -4, 6, 68,
      -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15,
      -15, -2, 83, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -34, 78,
      -83, 12, -2, -13, 12, -15, 10, 71, -85, 4, 3, 5, -10, 77, -66, -22, 20, -9, -4, 10,
      -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -83, 12, -15, 2, 0, 0, 9,
      67, -81, 6, -6, 77, -83, 12, -13, -5, 11, -10, 12, 0, 67, -66, -21, 0, 11, 2, -10,
      -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 69, -46, -1, 2,
      -4, 81, -80, 11, -1, -19, 2, -1, 12, 0, 67, -69, -18, 2, 8, -6, 6, 70, -66, -21,
      0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1,
      68, -81, 14, -18, -2, 9, -6, 6, 58, 11
  };
  private static int decodeSeed = 169;
  // endregion

  // region Constructors
  public AuthenticationRequestHandler(MirovelClientConfigModel configModel, ClientIdentityStore clientIdentityStore, ClientRegistrationManager clientRegistrationStore,
                                      EnrollmentService enrollmentService) {
    // The HTTP client comes from the shared holder, so connection settings are not configured in
    // this class.
    OkClient defaultClient = HttpClientHolder.getClient();

    // Log level NONE keeps Retrofit from logging these requests, whose fields carry encrypted
    // tokens.
    RestAdapter.Builder builder = new RestAdapter.Builder()
        .setClient(defaultClient)
        .setEndpoint(configModel.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.NONE);

    this.authenticationApi = builder.build().create(AuthenticationApi.class);
    this.pinManager = clientIdentityStore;
    this.cryptoStore = enrollmentService;
    this.clientRepository = clientRegistrationStore;

    // Counts live per handler instance, so a new handler starts every transaction from zero.
    this.retryCounts = new HashMap();
  }
  // endregion

  // region Public Methods
  public void handleBundle(Bundle receivedBundle) {
    AuthenticationRequest authRequest;
    BundleConfig bundleConfig;

    // A Bundle without the expected key is only logged; no request is made and nothing is sent
    // back.
    if (!receivedBundle.containsKey(decodeString(-obfuscatedStrings[10], 513, -obfuscatedStrings[522]))) {
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[20], 281, 23));
    } else {
      // BundleConfig reads the transaction identifier out of the Bundle; that identifier is the
      // transaction id used in the fetch URL.
      bundleConfig = new BundleConfig(receivedBundle);

      // A null or empty identifier is treated like a missing key: it is logged and dropped.
      if (bundleConfig.getIdentifier() == null || bundleConfig.getIdentifier().isEmpty()) {
        Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[20], 281, 23));
      } else {
        // Both the key pair and the client secret are checked here, before any network call,
        // because parseResponse needs them to decrypt the reply.
        KeyPair keyPair = this.cryptoStore.getStoredKeyPair();
        byte[] publicKey = keyPair == null ? null : keyPair.getPublicKey();

        if (publicKey == null) {
          Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[20], 200, 51));
        } else {
          // The client secret is later used as the PGP passphrase. Without it the request is
          // logged and dropped.
          ClientCredentials clientCredentials = this.clientRepository.getClientCredentials();
          String secret = clientCredentials == null ? null : clientCredentials.getClientSecret();

          if (secret == null) {
            Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[20], decodeSeed | 338, obfuscatedStrings[312] - 1));
          } else {
            String clientID = this.clientRepository.getClientCredentials().getClientId();
            final String transactionId = bundleConfig.getIdentifier();

            // Nothing is returned; everything that follows, dialogs included, happens inside this
            // callback once the server answers.
            this.authenticationApi.fetchAuthenticationMessage(transactionId, clientID, new Callback<Response>() {
              // Private table read only by this callback's decodeString, which produces its log
              // tag and messages.
              private final byte[] encodedBytes = { 106, 33, -59, -22, 53, 0, -11, -2, 10, 7,
                  -10, -5, -1, 20, -10, 7, 0, -77, 78, -7, 15, 1, -17, 7,
                  -1, -68, 84, 3, -17, 1, 3, 15, 1, -12, 16, -8, 1, 14,
                  -88, 71, 0, 16, -16, 6, -2, 0, -55, -11, 53, 0, -11, -2,
                  10, 7, -10, -5, -1, 20, -10, 7, 0, -32, 35, -10, 2, 8,
                  -25, 34, -1, 16, 8, -8, 5, -10, 6, -6, -70, 85, -11, -2,
                  -68, 75, 10, -3, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13,
                  -68, 69, 6, -4, -67, 79, 2, 6, -83, 83, -12, 15, 3, -8,
                  9, -83, 74, 6, -77, 66, -64, 87, -20, 12, -2, -4, -67, 78,
                  3, -12, 8, 4, -6, -68, 66, 21, 0, -11, -2, 10, 7, -10,
                  -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2,
                  -71, -11, 74, -1, 8, 2, 4, -8, 6, -6, -70, 85, -11, -2,
                  -68, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, 28,
                  9, 4, -6, 0, -67, 85, -4, -78, 71, 0, 16, -16, 6, -71,
                  66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0,
                  -77, 78, -7, 15, 1, -17, 7, -1, -56, -11
              };
              private int decodeSeed = 93;

              // The first parameter is ignored; the body comes from the raw Response.
              public void success(Response jsonResponse, Response response) {
                Log.d(decodeString(43, encodedBytes[72], -encodedBytes[22]), decodeString(encodedBytes[12], encodedBytes[72], 43) + transactionId);

                final AuthenticationRequest request;
                // parseResponse yields null for any failure along the way (reading, JSON, missing
                // field, decryption or Gson). In that case an error is logged and the server gets
                // no answer.
                if ((request = parseResponse(response.getBody())) == null) {
                  Log.e(decodeString(43, encodedBytes[72], -encodedBytes[22]), decodeString(62, encodedBytes[64], 109));
                } else {
                  // Skip-confirmation requests still need the PIN. The count is reset to 0 first,
                  // so the PIN dialog starts at zero attempts even if this transaction id was seen
                  // before.
                  if (request.getPolicy().isSkipConfirmation()) {
                    AuthenticationRequestHandler.this.retryCounts.put(request.getTransactionId(), 0);
                    handleAuthenticationRequest(request);
                  } else {
                    // Confirmation path: the user's choice is sent through
                    // sendAuthenticationAnswer as true or false, with no refresh token and no
                    // retry counting.
                    ContextAwareDialogProvider.getInstance().getConfirmationDialog().showDialog(request.getMessage(), request.getPolicy().getConfirmationType(), new ConfirmationDialogInterface.ConfirmationDialogHandler() {
                      public void confirmed() {
                        AuthenticationRequestHandler.this.sendAuthenticationAnswer(request.getTransactionId(), request.getToken(), true);
                      }

                      public void canceled() {
                        AuthenticationRequestHandler.this.sendAuthenticationAnswer(request.getTransactionId(), request.getToken(), false);
                      }
                    });
                  }
                }
              }

              // A failed fetch is logged with the transaction id and the error message; there is
              // no retry and no answer.
              public void failure(RetrofitError error) {
                Log.w(decodeString(43, encodedBytes[72], -encodedBytes[22]), decodeString(172, encodedBytes[5], encodedBytes[5] | 0x26) + transactionId + decodeString(61, encodedBytes[117], encodedBytes[5]) + error.getMessage());
              }

              // Output length is sumOffset + 2 and the first character is 70 - maxIterations. Each
              // next character adds encodedBytes[index] - 1, starting at index decodeOffset + 5.
              // For example, decodeString(62, …, 109) yields 111 characters and reads from index
              // 67. String(bytes, 0) gives each char a zero high byte, so negative bytes become
              // chars 128–255.
              private String decodeString(int decodeOffset, int maxIterations, int sumOffset) {
                int value = 70 - maxIterations;
                int pos = 0;
                int length = sumOffset + 2;
                int index = decodeOffset + 4;

                byte[] decoded = new byte[length];
                for (;;) {
                  decoded[pos] = (byte) value;
                  if (pos == length - 1) {
                    return new String(decoded, 0).intern();
                  }
                  index++;
                  value = value + encodedBytes[index] - 1;
                  pos++;
                }
              }
            });
          }
        }
      }
    }
  }
  // endregion

  // region Private Methods
  private AuthenticationRequest parseResponse(TypedInput body) {
    try {
      // Same lookups as in handleBundle; repeated here because this runs later, inside the
      // callback.
      KeyPair keyPair = this.cryptoStore.getStoredKeyPair();
      byte[] publicKey = keyPair == null ? null : keyPair.getPublicKey();
      ClientCredentials clientCredentials = this.clientRepository.getClientCredentials();

      // The body stream is cast to ByteArrayInputStream to match the helper signatures below.
      return decryptAuthenticationRequest((ByteArrayInputStream) body.in(), publicKey, clientCredentials == null ? null : clientCredentials.getClientSecret());
    } catch (IOException e) {
      // Only IOException from opening the body is caught here; it is logged and the method returns
      // null.
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[72], obfuscatedStrings[5], obfuscatedStrings[5] | 0x21), e);
    }
    return null;
  }

  /**
   * Each stage either hands on its result or logs and returns null: body text, then JSONObject,
   * then one string field, then Base64 bytes, then PGP plaintext, then Gson object. Only
   * JSONException, PgpRuntimeException and JsonParseException are caught.
   */
  private static AuthenticationRequest decryptAuthenticationRequest(ByteArrayInputStream body, byte[] key, String passphrase) {
    // The lines are joined with no separators. JSON does not depend on line breaks, so this parses
    // the same.
    String input = readStreamToString(body);
    JSONObject jsonObject;

    try {
      jsonObject = new JSONObject(input);
    } catch (JSONException e) {
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[93], 402, 29) + e.getMessage());
      return null;
    }

    String payload = null;
    try {
      // getString throws JSONException if the field is missing, so a reply without it ends in
      // null.
      payload = jsonObject.getString(decodeString(-obfuscatedStrings[313], 284, obfuscatedStrings[18]));
    } catch (JSONException e) {
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[93], 402, 29) + e.getMessage());
      return null;
    }

    // The payload uses standard Base64, while outgoing tokens use the URL-safe, no-wrap variant.
    byte[] decoded = Base64.decode(payload, Base64.DEFAULT);
    byte[] decrypted;

    try {
      // Decryption uses the public key bytes from the stored key pair plus the client secret as a
      // char array passphrase.
      decrypted = PgpCrypto.decrypt(decoded, key, passphrase.toCharArray());
    } catch (PgpRuntimeException e) {
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[93], 452, 36) + e.getMessage());
      return null;
    }

    // The one-argument String constructor uses the platform default charset, which is UTF-8 on
    // Android.
    String json = new String(decrypted);
    Gson gson = new Gson();

    try {
      // Gson returns null for empty input, which callers treat the same as a parse failure.
      AuthenticationRequest request = gson.fromJson(json, AuthenticationRequest.class);
      return request;
    } catch (JsonParseException e) {
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[93], obfuscatedStrings[93] | 0xa0, obfuscatedStrings[5]) + e.getMessage());
    }
    return null;
  }

  /**
   * Reads the whole stream line by line and returns it as one string, or null when reading fails.
   */
  private static String readStreamToString(ByteArrayInputStream body) {
    BufferedReader reader;
    StringBuilder builder = new StringBuilder();
    String line;
    try {
      reader = new BufferedReader(new InputStreamReader(body));
      // readLine strips the line terminators, which is why the joined text has no line breaks.
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    } catch (IOException e) {
      // The stack trace is printed and null is returned, which the caller passes straight to
      // JSONObject.
      e.printStackTrace();
      return null;
    }
    return builder.toString();
  }

  /**
   * PIN flow, entered from a skip-confirmation request and re-entered after a failed PIN answer.
   * It declines at once when no refresh token is stored; otherwise it shows the PIN dialog with
   * the attempts so far and the policy maximum.
   */
  private void handleAuthenticationRequest(final AuthenticationRequest request) {
    // Without a stored refresh token a PIN cannot unlock anything, so the transaction is declined
    // instead of prompting.
    if (!this.pinManager.hasRefreshToken()) {
      Log.d(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[20], -obfuscatedStrings[41], obfuscatedStrings[58]));
      AuthenticationRequestHandler.this.sendAuthenticationAnswer(request.getTransactionId(), request.getToken(), false);
    } else {
      ConfirmationWithPinDialogBase confirmationWithPinDialog;

      confirmationWithPinDialog = ContextAwareDialogProvider.getInstance().getConfirmationWithPinDialog();
      int attempts;

      // The count shown is the number of PIN submissions so far: 0 on the first prompt, 1 after
      // one failed answer, and so on.
      attempts = this.retryCounts.containsKey(request.getTransactionId()) ? (Integer) this.retryCounts.get(request.getTransactionId()) : 0;

      confirmationWithPinDialog.showDialog(request.getMessage(), attempts, request.getPolicy().getMaxAttempts(), new ConfirmationWithPinHandler() {
        // The PIN is passed to readRefreshToken, which reports either the decrypted refresh token
        // or an exception.
        public void confirmed(char[] pin) {
          final char[] pinCopy = pin;
          pinManager.readRefreshToken(pinCopy, new RefreshTokenReadHandler() {
            private final byte[] encodedBytes = {
                74, 70, -110, -96, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1,
                -33, 34, -11, 1, 7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15,
                -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5, -4, -6, 9, -64
            };
            private int decodeSeed = 146;

            // The count goes up before encryption and sending, so a submission counts even when
            // encryption fails. For example, with a count of 0 the entry becomes 1.
            public void readSuccess(String unencryptedRefreshToken) {
              // Always true: this path only accepts, and refusal goes through
              // sendAuthenticationAnswer.
              boolean success = true;
              final String encryptedToken;
              final String encryptedRefreshToken;
              int count = retryCounts.containsKey(request.getTransactionId()) ? (Integer) retryCounts.get(request.getTransactionId()) : 0;
              retryCounts.put(request.getTransactionId(), count + 1);

              try {
                // Both values are hex strings. Each is turned into bytes, PGP-encrypted with the
                // stored key bytes, and Base64 encoded URL-safe without line wrapping so it fits a
                // form field.
                encryptedToken = Base64.encodeToString(PgpCrypto.encrypt(CryptoUtils.fromHex(request.getToken()), cryptoStore.getStoredKeyBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
                encryptedRefreshToken = Base64.encodeToString(PgpCrypto.encrypt(CryptoUtils.fromHex(unencryptedRefreshToken), cryptoStore.getStoredKeyBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
              } catch (PgpRuntimeException e) {
                Log.e(AuthenticationRequestHandler.decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), AuthenticationRequestHandler.decodeString(obfuscatedStrings[93], 345, 25) + e.getMessage());
                // On encryption failure nothing is sent and the dialog is not shown again, even
                // though the attempt was already counted.
                return;
              }

              authenticationApi.answerAuthenticationRequestWithPin(request.getTransactionId(), encryptedToken, encryptedRefreshToken, success, new Callback<Response>() {
                private final byte[] encodedBytes = {
                    5, 75, -38, -9, 45, 5, 4, -18, 13, -82, 83, -14, 9,
                    -10, -68, 83, 2, -18, 0, 2, 14, 0, -13, 15, -9, 0,
                    13, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6,
                    -1, -33, 34, -11, 1, 7, 25, -13, 1, 10, -7, -69, 84,
                    -5, -79, 67, 12, -2, 3, -4, -7, 15, -15, -69, 65, 20,
                    -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78,
                    87, -14, 11, -12, -72, 80, -7, 5, -66, -12, 77, -12, 23,
                    -88, 65, 11, 0, 3, 8, -18, -1, -68, 65, 19, 0, -15,
                    8, 3, 4, -1, -83, 82, -13, -4, 2, 5, -3, -1, -54
                };
                private int decodeSeed = 16;

                // A successful answer is only logged; the count entry stays as it is.
                public void success(Response s, Response response) {
                  Log.d(decodeString(encodedBytes[43], encodedBytes[18], encodedBytes[18] | 0x16).intern(), decodeString(encodedBytes[43], encodedBytes[0], encodedBytes[28]).intern());
                }
                public void failure(RetrofitError error) {
                  // Example: with getMaxAttempts() == 3, a failure after the third submission
                  // (count 3) stops with a log, while counts 1 and 2 re-enter
                  // handleAuthenticationRequest. That re-checks the refresh token and shows the
                  // dialog with the new count.
                  int count = retryCounts.containsKey(request.getTransactionId()) ? (Integer) retryCounts.get(request.getTransactionId()) : 0;
                  if(count >= request.getPolicy().getMaxAttempts()) {
                    Log.d(decodeString(encodedBytes[43], encodedBytes[18], encodedBytes[18] | 0x16).intern(), decodeString(encodedBytes[18], -encodedBytes[116], 40).intern());
                  } else {
                    handleAuthenticationRequest(request);
                  }
                }

                // Output length is maxIterations + 19 and the first value is 85 - 20 *
                // decodeOffset. Each next value adds the raw byte (no -1), reading from index
                // sumOffset + 5, because sumOffset is raised by 4 and then incremented before each
                // read.
                private String decodeString(int decodeOffset, int maxIterations, int sumOffset) {
                  byte[] decoded;
                  int pos;
                  int value;

                  sumOffset += 4;
                  value = 85 - decodeOffset * 20;
                  pos = 0;
                  maxIterations += 19;

                  decoded = new byte[maxIterations];
                  for(;;) {
                    sumOffset++;
                    decoded[pos++] = ((byte) value);
                    if(pos == maxIterations) break;
                    value += encodedBytes[sumOffset];
                  }
                  return new String(decoded, 0);
                }
              });
            }

            // Failure to read the refresh token is logged and the transaction is declined. It does
            // not touch the retry count and does not prompt again.
            public void readException(Exception exception) {
              Log.d(this.decodeString(encodedBytes[20] - 1, encodedBytes[20], encodedBytes[20] - 1).intern(), decodeString(encodedBytes[20], encodedBytes[20] - 1, encodedBytes[20]).intern());

              AuthenticationRequestHandler.this.sendAuthenticationAnswer(request.getTransactionId(), request.getToken(), false);
            }

            // Output length is 9 * decodeOffset + 19 and the first value is 5 * sumOffset + 65.
            // Each next value adds the byte at 22 - 18 * maxIterations onward, because index is
            // incremented before each read.
            private String decodeString(int decodeOffset, int maxIterations, int sumOffset) {
              int index = 21 - maxIterations * 18;
              int length = decodeOffset * 9 + 19;
              int value = 5 * sumOffset + 65;
              int pos = 0;

              byte[] decoded = new byte[length];
              for (;;) {
                index++;
                decoded[pos] = (byte) value;
                if (pos == length - 1) {
                  return new String(decoded, 0);
                }
                pos++;
                value += encodedBytes[index];
              }
            }
          });
        }

        // Cancelling the PIN dialog declines the transaction with no refresh token.
        public void canceled() {
          AuthenticationRequestHandler.this.sendAuthenticationAnswer(request.getTransactionId(), request.getToken(), false);
        }
      });
    }
  }

  /**
   * Sends an accept or decline for a transaction without a refresh token. The hex token is
   * PGP-encrypted with the stored key bytes and sent URL-safe Base64 encoded; the server reply is
   * only logged.
   */
  private void sendAuthenticationAnswer(String transactionId, String token, final boolean accept) {
    String encryptedToken;
    try {
      encryptedToken = Base64.encodeToString(PgpCrypto.encrypt(CryptoUtils.fromHex(token), cryptoStore.getStoredKeyBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (PgpRuntimeException e) {
      Log.e(decodeString(obfuscatedStrings[5], obfuscatedStrings[5] | 0xda, obfuscatedStrings[0]), decodeString(obfuscatedStrings[93], 345, 25) + e.getMessage());
      // If encryption fails, the error is logged and the server receives no answer at all.
      return;
    }

    this.authenticationApi.answerAuthenticationRequest(transactionId, encryptedToken, accept, new Callback<Response>() {
      private final byte[] encodedBytes = 
      { 75, 97, -80, 90, 45, 5, 4, -18, 13, -82, 38, 27, 8, 3, -7, -1, -42, -26, 52, -1,
                    -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11, 1, 7, 45,
                    5, 4, -18, 13, -82, 51, 34, -18, 0, 2, 14, 0, -71, -12, 83, -14, 9,
                    -10, -68 };
      private int decodeSeed = 126;

      public void success(Response s, Response response) {
        // The accept flag is appended to the success message so the log shows which answer went
        // through.
        Log.d(decodeString(encodedBytes[45], encodedBytes[34], encodedBytes[35]).intern(), decodeString(encodedBytes[45], encodedBytes[45], encodedBytes[45] | 0x10).intern() + accept);
      }
      public void failure(RetrofitError error) {
        Log.e(decodeString(encodedBytes[45], encodedBytes[34], encodedBytes[35]).intern(), decodeString(encodedBytes[45], encodedBytes[13], encodedBytes[45]).intern() + error.getMessage());
      }

      // Output length is 21 - 2 * maxIterations and the first value is 2 * decodeOffset + 65,
      // masked to its low byte. Each next value adds bytes starting at index 2 * sumOffset + 4.
      private String decodeString(int decodeOffset, int maxIterations, int sumOffset) {
        int pos;
        byte[] decoded;

        pos = 0;
        maxIterations = 21 - 2*maxIterations;
        sumOffset = sumOffset*2 + 4;
        decodeOffset = decodeOffset*2 + 65;

        decoded = new byte[maxIterations];

        for(;;) {
          decoded[pos++] = ((byte) (decodeOffset & 0xff));
          if(pos == maxIterations) break;
          decodeOffset += encodedBytes[sumOffset++];
        }

        return new String(decoded, 0);
      }
    });
  }

  // Decodes an obfuscated string from the shared byte table
  private static String decodeString(int decodeOffset, int maxIterations, int sumOffset) {
    // Reads the static table, which every call on this handler shares.
    byte[] data = obfuscatedStrings;
    int pos = 0;

    decodeOffset += 65;
    // Output length is 87 - sumOffset. For example, sumOffset 23 gives 64 characters and 29 gives
    // 58.
    byte[] decoded = new byte[87 - sumOffset];
    int last = decoded.length - 1;
    // The start index counts down from 517. For example, maxIterations 281 starts at 236 and 402
    // starts at 115.
    int index = 517 - maxIterations;

    while (true) {
      decoded[pos] = (byte) decodeOffset;
      if (pos == last) {
        // Results are interned, so repeated decodes of the same tag share one String instance.
        return new String(decoded, 0).intern();
      }
      byte delta = data[index];
      pos++;
      index++;
      // Each step subtracts the table byte and then one more, the opposite direction to the
      // callback decoders that add.
      decodeOffset = decodeOffset - delta - 1;
    }
  }
  // endregion

  interface AuthenticationApi {
    /**
     * Fetches the encrypted transaction data by path id, with the client id as a query parameter.
     */
    @GET("/oauth/authenticate/transaction/{transaction_id}/data")
    void fetchAuthenticationMessage(@Path("transaction_id") String transactionId, @Query("client_id") String clientId, Callback<Response> callback);

    /**
     * Form-encoded answer carrying the encrypted token and the accept flag.
     */
    @FormUrlEncoded
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("token") String token, @Field("authenticated") boolean authenticated, Callback<Response> callback);

    /**
     * Same endpoint as the plain answer, with the encrypted refresh token added as an extra form
     * field.
     */
    @FormUrlEncoded
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    void answerAuthenticationRequestWithPin(@Path("transactionId") String transactionId, @Field("token") String token, @Field("refreshToken") String refreshToken, @Field("authenticated") boolean authenticated, Callback<Response> callback);
  }
}

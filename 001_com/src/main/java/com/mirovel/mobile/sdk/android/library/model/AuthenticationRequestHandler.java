/*
 * Runs a push-triggered transaction confirmation. handleAuthenticationRequest checks the incoming
 * Bundle, the stored key pair and the client credentials, then fetches the transaction data.
 * FetchMessageCallback hands the body to parseAuthenticationRequest, which decrypts it into a
 * TransactionResponse. The user then confirms in a plain dialog or a PIN dialog, and sendAnswer or
 * the PIN variant posts the encrypted transaction token with the answer. The attempts map is state
 * shared with the callback classes and counts PIN tries per transaction id.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.BundleParser;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.TransactionResponse;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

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
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

import unnamed.CryptoUtils;
import unnamed.HttpClientProvider;
import unnamed.PgpCrypto;
import unnamed.PgpKeyPairData;
import unnamed.SecurityWrapperException;

public final class AuthenticationRequestHandler {

  /**
   * A Retrofit proxy built once in the constructor; the callback classes in this package call it
   * through this field.
   */
  final AuthenticationService api;
  final AuthTokenManager authTokenManager;
  final EnrollmentManager enrollmentManager;
  private final ClientRegistrationManager clientRegistrationManager;
  /**
   * A raw map from transaction id to an Integer count of PIN answers. FetchMessageCallback resets
   * an entry to 0, PinReadHandler increments it, and AnswerWithPinCallback and showConfirmation
   * read it. No code here removes entries.
   */
  final HashMap attempts;

  public AuthenticationRequestHandler(final MirovelClientConfigModel configModel, final AuthTokenManager authTokenManager,
      final ClientRegistrationManager clientRegistrationManager, final EnrollmentManager enrollmentManager) {
    // The RestAdapter is built from the config model and the client that HttpClientProvider
    // returns, and AuthenticationService's annotated paths resolve against it.
    final RestAdapter restAdapter = ResourceRequestHandler.getRestAdapter(configModel, HttpClientProvider.getClient());
    api = restAdapter.create(AuthenticationService.class);
    this.authTokenManager = authTokenManager;
    this.enrollmentManager = enrollmentManager;
    this.clientRegistrationManager = clientRegistrationManager;
    attempts = new HashMap();
  }

  /**
   * Call authenticationService and retrieve authentication message
   *
   * @param bundle bundle with the callback notification
   */
  public final void handleAuthenticationRequest(final Bundle bundle) {
    // Each check below logs and returns early. The fetch is made only when the bundle carries the
    // expected key, a non-empty first value, a stored private key and a client secret.
    final byte keySeed = (byte) encodedBytes[34];
    if (!bundle.containsKey(decodeString(keySeed, (short) (keySeed | 0xde), (byte) -encodedBytes[9]))) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((byte) -encodedBytes[418], (short) 333, 23));
      return;
    }
    final BundleParser bundleParser = new BundleParser(bundle);
    // BundleParser's first value is taken as the transaction id; a null or empty value leaves
    // nothing to fetch.
    final String transactionId = bundleParser.getFirstValue();
    if (transactionId == null || transactionId.isEmpty()) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((byte) -encodedBytes[418], (short) 333, 23));
      return;
    }
    // The private key and client secret are not used in this method. They are checked now because
    // parseAuthenticationRequest reads the same two values to decrypt the reply.
    final PgpKeyPairData storedKeyPair = enrollmentManager.getStoredKeyPair();
    final byte[] privateKey = storedKeyPair == null ? null : storedKeyPair.getPrivateKey();
    if (privateKey == null) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((byte) -encodedBytes[418], (short) 530, 51));
      return;
    }
    final ClientCredentials clientCredentials = clientRegistrationManager.getClientCredentials();
    final String clientSecret = clientCredentials == null ? null : clientCredentials.getClientSecret();
    if (clientSecret == null) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((byte) -encodedBytes[418], (short) 475, (byte) (encodedBytes[247] - 1)));
      return;
    }
    final String clientId = clientRegistrationManager.getClientCredentials().getClientId();
    // The client id goes out as a query parameter. The reply is handled asynchronously by
    // FetchMessageCallback, which keeps this handler and the transaction id.
    api.fetchAuthenticationMessage(transactionId, clientId, new FetchMessageCallback(this, transactionId));
  }

  /**
   * Returns null when reading the body throws IOException or when decryptAuthenticationRequest
   * yields null. FetchMessageCallback treats null as an unusable request and shows no dialog.
   */
  TransactionResponse parseAuthenticationRequest(final TypedInput body) {
    try {
      final ByteArrayInputStream inputStream = (ByteArrayInputStream) body.in();
      final PgpKeyPairData storedKeyPair = enrollmentManager.getStoredKeyPair();
      final byte[] privateKey = storedKeyPair == null ? null : storedKeyPair.getPrivateKey();
      final ClientCredentials clientCredentials = clientRegistrationManager.getClientCredentials();
      final String clientSecret = clientCredentials == null ? null : clientCredentials.getClientSecret();
      return decryptAuthenticationRequest(inputStream, privateKey, clientSecret);
    } catch (IOException ex) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((byte) (encodedBytes[247] - 1), (short) encodedBytes[5], (byte) (encodedBytes[5] & 0x21)), ex);
    }
    return null;
  }

  /**
   * Four stages each log and return null on failure. The text is parsed as a JSON object and one
   * string field is read from it. That field is Base64-decoded and PGP-decrypted with the stored
   * private key, using the client secret as the passphrase. Gson then maps the plaintext to
   * TransactionResponse.
   */
  private static TransactionResponse decryptAuthenticationRequest(final ByteArrayInputStream messageStream,
      final byte[] privateKey, final String clientSecret) {
    String bundleString = readStream(messageStream);
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(bundleString);
    } catch (JSONException ex) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((short) 30, (short) (encodedBytes[426] - 1), 29) + ex.getMessage());
      return null;
    }
    String encodedData;
    try {
      encodedData = jsonObject.getString(decodeString((byte) encodedBytes[16], (short) (encodedBytes[16] | 0x34),
          (byte) encodedBytes[76]));
    } catch (JSONException ex) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((short) 30, (short) (encodedBytes[426] - 1), 29) + ex.getMessage());
      return null;
    }
    byte[] decodedData = Base64.decode(encodedData, Base64.DEFAULT);
    byte[] decryptedData;
    try {
      decryptedData = PgpCrypto.decrypt(decodedData, privateKey, clientSecret.toCharArray());
    } catch (SecurityWrapperException ex) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((short) 30, (short) 112, (byte) (seed & 111)) + ex.getMessage());
      return null;
    }
    // new String here uses the platform default charset to turn the decrypted bytes into JSON
    // text.
    bundleString = new String(decryptedData);
    Gson gson = new Gson();
    TransactionResponse transactionResponse;
    try {
      transactionResponse = gson.fromJson(bundleString, TransactionResponse.class);
    } catch (JsonParseException ex) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((short) 30, (short) (seed | 67), (byte) encodedBytes[16]) + ex.getMessage());
      return null;
    }
    return transactionResponse;
  }

  /**
   * Each readLine result is appended without a separator, so line breaks are dropped; in JSON
   * these are only whitespace between tokens. On IOException the stack trace is printed and null
   * is returned.
   */
  private static String readStream(final ByteArrayInputStream in) {
    BufferedReader reader = null;
    final StringBuilder stringBuilder = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      String line = "";
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return stringBuilder.toString();
  }

  /**
   * Without an authenticated session, the transaction is declined at once with a false answer.
   * Otherwise the PIN dialog shows the current attempt count and the type's maximum, and
   * ConfirmationWithPinHandler receives its result.
   */
  void showConfirmation(final TransactionResponse authenticationRequest) {
    if (!authTokenManager.isAuthenticated()) {
      Log.d(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((byte) -encodedBytes[418], (short) 396, (byte) encodedBytes[41]));
      sendAnswer(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
      return;
    }

    final ConfirmationWithPinDialogBase confirmationDialog = DialogProvider.getInstance().getConfirmationWithPinDialog();
    final String message = authenticationRequest.getMessage();
    final String transactionId = authenticationRequest.getTransactionId();
    final int attemptsSoFar = attempts.containsKey(transactionId) ? (Integer) attempts.get(transactionId) : 0;
    confirmationDialog.showDialog(message, attemptsSoFar, authenticationRequest.getType().getMaxAttempts(),
        new ConfirmationWithPinHandler(this, authenticationRequest));
  }

  /**
   * The token is decoded with CryptoUtils, encrypted with the enrollment manager's key and written
   * as URL-safe Base64 without line wraps. If encryption throws, an error is logged and no answer
   * is posted. The anonymous callback only logs the outcome, appending the answer on success or
   * the error message on failure.
   */
  void sendAnswer(final String transactionId, final String transactionToken, final boolean answer) {
    String encryptedToken;
    try {
      final byte[] decodedKey = enrollmentManager.getDecodedKey();
      final byte[] decodedTransactionToken = CryptoUtils.decode(transactionToken);
      final byte[] encryptedTransactionToken = PgpCrypto.encrypt(decodedTransactionToken, decodedKey);
      encryptedToken = Base64.encodeToString(encryptedTransactionToken, Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (SecurityWrapperException ex) {
      Log.e(decodeString((byte) -encodedBytes[248], (short) 229, (byte) encodedBytes[47]),
          decodeString((short) 30, (short) 162, 25) + ex.getMessage());
      return;
    }
    api.answerAuthenticationRequest(transactionId, encryptedToken, answer, new Callback<Response>() {
      // A table for the anonymous callback's own decodeString, which hides the outer static method
      // inside this class.
      private static final byte[] lookupData = new byte[] { 45, -76, -72, -79, -45, -5, -4, 18, -13, 82, -38, -27, -8, -3, 7, 1, 42, 26, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -45, -5, -4, 18, -13, 82, -51, -34, 18, 0, -2, -14, 0, 71, 12, -83, 14, -9, 10, 68 };
      private static int lookupSeed = 38;

      @Override
      public final void success(final Response o, final Response response) {
        final byte start = (byte) lookupData[45];
        Log.d(decodeString((byte) lookupData[45], (byte) lookupData[14], (byte) lookupData[26]).intern(),
            decodeString(start, (byte) (start | 0x10), (byte) lookupData[21]).intern() + answer);
      }

      @Override
      public final void failure(final RetrofitError error) {
        final byte start = (byte) lookupData[45];
        Log.e(decodeString((byte) lookupData[45], (byte) lookupData[14], (byte) lookupData[26]).intern(),
            decodeString(start, start, start).intern() + error.getMessage());
      }

      // Decodes a string from this callback's byte table.
      private static String decodeString(final short opcode, final int value, final short offset) {
        // The length is twice offset plus 15 and the first code is 65 minus twice opcode. Reading
        // starts at twice value plus 4, and one entry is subtracted per further character.
        final int size = 2 * offset + 15;
        int next_code = 65 - 2 * opcode;
        int lookup_index = 2 * value + 4;
        final byte[] result = new byte[size];
        int fill = 0;
        while (true) {
          result[fill++] = (byte) next_code;
          if (fill == size) {
            return new String(result, 0);
          }
          next_code -= lookupData[lookup_index++];
        }
      }
    });
  }

  // Decodes a string from the encoded byte table.
  static String decodeString(final short opcode, final short value, final int offset) {
    // The first character code is 100 minus opcode and the length is 87 minus offset. Each further
    // code subtracts the next entry plus 1, reading from index value plus 5. Results are interned,
    // so repeated calls return the same String instance; PinReadHandler calls this method too.
    int lookup_index = value + 4;
    final int size = 87 - offset;
    int next_code = 100 - opcode;
    final byte[] result = new byte[size];
    int fill = 0;
    while (true) {
      result[fill] = (byte) next_code;
      if (fill == size - 1) {
        return new String(result, 0).intern();
      }
      lookup_index++;
      fill++;
      next_code = next_code - encodedBytes[lookup_index] - 1;
    }
  }

  /**
   * In this Retrofit interface every method returns void and takes a Callback, so calls run
   * asynchronously and results arrive on the callback. Both answer methods post form fields to the
   * same answer path; the PIN variant adds a refresh token field.
   */
  interface AuthenticationService {

    @GET("/oauth/authenticate/transaction/{transaction_id}/data")
    void fetchAuthenticationMessage(@Path("transaction_id") String transactionId, @Query("client_id") String clientId,
        Callback<Response> callbacks);

    @FormUrlEncoded @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("token") String token,
        @Field("authenticated") boolean authenticated, Callback<Response> callback);

    @FormUrlEncoded @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    void answerAuthenticationRequestWithPin(@Path("transactionId") String transactionId, @Field("token") String token,
        @Field("refreshToken") String refreshToken, @Field("authenticated") boolean authenticated, Callback<Response> callback);
  }
  /**
   * A shared table for the static decodeString; PinReadHandler also reads it through this
   * package-visible field.
   */
  static final byte[] encodedBytes = new byte[] {108, 96, 5, 16, -46, -1, 2, -4, 81, -80, 11, -1, -19, 2, -1, 12, 0, 67, -69, -18, 2, 8, -6, 6, 70, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -81, 14, -18, -2, 9, -6, 6, 58, 11, 2, -20, 18, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1, -16, -8, 8, -5, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -69, -18, 15, 68, -85, 4, 78, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1, -16, -8, 8, -5, 83, -81, -6, 1, 10, 71, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4, 78, -84, 13, -10, 9, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -18, 15, 68, -85, 4, 78, -70, -10, 10, -16, -8, 8, -5, 10, -7, 0, 77, -70, -14, -1, 2, -4, -13, 0, -7, 14, -10, -7, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18, -2, 13, 68, -69, -2, 1, -16, -8, 8, -5, 14, 0, 67, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 68, -85, 4, 78, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 83, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -34, -6, 83, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -79, -2, -6, 83, -73, 6, -14, 9, -9, 2, -6, 6, 70, -83, 12, -13, -5, 15, -15, -2, 69, -34, 78, -83, 12, -2, -13, 12, -15, 10, 71, -85, 4, 3, 5, -10, 77, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -83, 12, -15, 2, 0, 0, 9, 67, -81, 6, -6, 77, -83, 12, -13, -5, 11, -10, 12, 0, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 69, -34, 78, -68, -10, 2, 3, -10, -7, 83, -84, 13, 1, -16, 12, -16, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 54, -34, 78, -49, 8, -10, 47, -76, 5, -21, 88, -66, -22, 20, -9, -4, 10, -2, -11, 6, 68, -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 57};
  /**
   * Combined bitwise into some decodeString arguments in decryptAuthenticationRequest.
   */
  private static int seed = 180;
}

/*
 * Handles a push-triggered authentication: a push carrying a transaction id leads to a GET of the
 * transaction data. That data is PGP-decrypted with the enrolled client private key and mapped
 * into a request. Requests that need a PIN go through a PIN dialog, a refresh-token lookup by PIN
 * and an answer carrying both tokens. Other requests go through a plain confirm dialog. In both
 * answer paths the token fields are PGP-encrypted to the server public key before posting. Keys
 * and credentials are read from the enrollment and DCR models at each use, and PIN attempts are
 * counted per transaction id in memory.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.ConfirmationWithPinDialogHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRetrieveTokenHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.MobileAuthenticationPushRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.MobileAuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.security.pgp.model.RSAKeyPair;
import com.mirovel.mobile.sdk.android.library.security.pgp.util.PGPEncryptionUtil;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
import com.mirovel.mobile.sdk.android.library.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.infinum.RetrofitClientProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public class AuthenticationModel {

  static final String TAG = "AuthenticationModel";
  /**
   * Number of PIN answers sent per transaction id: set to 0 when a PIN request is handled, raised
   * just before each PIN answer is posted, and compared with the notification type's maximum to
   * decide whether to show the dialog again.
   */
  private final Map<String, Integer> pinAttempts;
  private final AuthenticationClient authenticationClient;
  private final OAuthModel oAuthModel;
  private final EnrollmentModel enrollmentModel;
  private final DCRModel dcrModel;

  /**
   * The Retrofit client for AuthenticationClient comes from the REST adapter for the given config;
   * the other models are only read for keys, credentials and refresh tokens.
   */
  public AuthenticationModel(final MirovelClientConfigModel clientConfigModel, final OAuthModel oAuthModel, final DCRModel dcrModel, final EnrollmentModel enrollmentModel) {
    authenticationClient = RetrofitUtils.getRestAdapter(clientConfigModel, RetrofitClientProvider.getRetrofitClient())
        .create(AuthenticationClient.class);
    this.oAuthModel = oAuthModel;
    this.enrollmentModel = enrollmentModel;
    this.dcrModel = dcrModel;
    pinAttempts = new HashMap<>();
  }

  /**
   * Drops the push with only a log line when it has no "content" key, no usable transaction id, no
   * client private key or no client secret, so nothing is fetched before enrollment and
   * registration are done. Key and secret are only checked here; decryption reads them again once
   * the fetch returns.
   */
  public void handleAuthenticationRequest(final Bundle remoteMessage) {
    if (!remoteMessage.containsKey("content")) {
      Log.d(TAG, "Not a valid mobile authentication request, not handling request.");
      return;
    }

    MobileAuthenticationPushRequest mobileAuthenticationPushRequest = new MobileAuthenticationPushRequest(remoteMessage);
    if (isInvalidMobileAuthenticationRequest(mobileAuthenticationPushRequest)) {
      Log.d(TAG, "Not a valid mobile authentication request, not handling request.");
      return;
    }

    final byte[] privateKey = getPrivateKey();
    if (privateKey == null) {
      Log.d(TAG, "No PGP key available to handle push.");
      return;
    }

    final String clientSecret = getClientSecret();
    if (clientSecret == null) {
      Log.d(TAG, "No client secret available, can not handle push message.");
      return;
    }

    // The client id comes from the same credentials that just yielded a non-null secret, so they
    // exist here.
    fetchAuthenticationMessage(mobileAuthenticationPushRequest.getTransactionId(), dcrModel.getOAuthClientCredentials().getClientId());
  }

  /**
   * For PIN flows the counter is reset to 0, so each fetched message starts a fresh count even for
   * a transaction id seen before.
   */
  private void handleAuthenticationMessage(final MobileAuthenticationRequest mobileAuthenticationRequest) {
    if (mobileAuthenticationRequest.getNotificationType().isPinRequired()) {
      pinAttempts.put(mobileAuthenticationRequest.getTransactionId(), 0);
      handleMobileAuthenticationWithPin(mobileAuthenticationRequest);
    } else {
      handleConfirmation(mobileAuthenticationRequest);
    }
  }

  /**
   * Reads the response body as a ByteArrayInputStream and decrypts it with the current key and
   * secret; an IOException yields null, which the fetch callback treats as a push to ignore.
   */
  private MobileAuthenticationRequest decryptAuthenticationMessage(final TypedInput typedInput) {
    try {
      return decryptAuthenticationMessage((ByteArrayInputStream) typedInput.in(), getPrivateKey(), getClientSecret());
    } catch (IOException e) {
      Log.d(TAG, "Error occurred during authentication message parsing, ", e);
      return null;
    }
  }

  /**
   * Expects a JSON object whose "data" string holds Base64 PGP ciphertext. Each stage (JSON parse,
   * field lookup, decrypt, Gson mapping) logs and returns null on failure instead of throwing.
   */
  private MobileAuthenticationRequest decryptAuthenticationMessage(final ByteArrayInputStream inputStream, final byte[] privateKey, final String clientSecret) {
    final String json = readStringFromStream(inputStream);
    final JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(json);
    } catch (JSONException e) {
      Log.d(TAG, "Failed to decrypt authentication message due to exception " + e.getMessage());
      return null;
    }

    final String data;
    try {
      data = jsonObject.getString("data");
    } catch (JSONException e) {
      Log.d(TAG, "Failed to decrypt authentication message due to exception " + e.getMessage());
      return null;
    }

    // now decrypt with private key
    final byte[] decodedBody = Base64.decode(data, Base64.DEFAULT);
    final byte[] plainTextData;
    try {
      // The client secret's characters are handed to decryptData together with the enrolled
      // private key.
      plainTextData = PGPEncryptionUtil.decryptData(decodedBody, privateKey, clientSecret.toCharArray());
    } catch (MirovelPgpException e) {
      Log.d(TAG, "Failed to decrypt push notification with exception " + e.getMessage());
      return null;
    }

    // Bytes become text with the platform default charset before Gson maps them.
    final String message = new String(plainTextData);
    try {
      return new Gson().fromJson(message, MobileAuthenticationRequest.class);
    } catch (JsonParseException e) {
      Log.d(TAG, "Failed to parse decrypted push message to mobile authentication request with exception " + e.getMessage());
      return null;
    }
  }

  /**
   * Lines are joined without separators, so line breaks in the body are dropped; a read error
   * returns null.
   */
  private String readStringFromStream(final InputStream inputStream) {
    final StringBuilder builder = new StringBuilder();
    BufferedReader reader;

    try {
      reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return builder.toString();
  }

  /**
   * Null while DCR registration has produced no credentials.
   */
  private String getClientSecret() {
    final OAuthClientCredentials oAuthClientCredentials = dcrModel.getOAuthClientCredentials();
    if (oAuthClientCredentials == null) {
      return null;
    }

    return oAuthClientCredentials.getClientSecret();
  }

  /**
   * Null while enrollment has stored no client key pair.
   */
  private byte[] getPrivateKey() {
    final RSAKeyPair clientKeyPair = enrollmentModel.getClientKeyPair();
    if (clientKeyPair == null) {
      return null;
    }

    return clientKeyPair.getPrivateKey();
  }

  private byte[] getServerPublicKey() {
    return enrollmentModel.getServerPublicKey();
  }

  /**
   * Without a stored refresh token no PIN answer can be built, so the transaction is answered as
   * not authenticated instead. This method is also re-entered after a failed PIN answer to show
   * the dialog again.
   */
  private void handleMobileAuthenticationWithPin(final MobileAuthenticationRequest mobileAuthenticationRequest) {
    if (!oAuthModel.hasRefreshToken()) {
      Log.d(TAG, "No refresh token available, can not respond pin required authentication request.");
      rejectMobileAuthenticationRequest(mobileAuthenticationRequest);
      return;
    }

    showConfirmationWithPinDialog(mobileAuthenticationRequest);

  }

  /**
   * A rejection is a plain answer with authenticated=false and no refresh token.
   */
  private void rejectMobileAuthenticationRequest(final MobileAuthenticationRequest mobileAuthenticationRequest) {
    answerAuthenticationRequest(mobileAuthenticationRequest.getTransactionId(), mobileAuthenticationRequest.getToken(), false);
  }

  /**
   * The attempts used so far and the type's maximum go to the dialog; confirm starts the
   * refresh-token lookup with the entered PIN, cancel rejects.
   */
  private void showConfirmationWithPinDialog(final MobileAuthenticationRequest mobileAuthenticationRequest) {
    ConfirmationWithPinDialogBase confirmationWithPinDialog = DialogProvider.getInstance().getConfirmationWithPinDialog();
    confirmationWithPinDialog.showDialog(
        mobileAuthenticationRequest.getMessage(),
        getPinAttempts(mobileAuthenticationRequest.getTransactionId()),
        mobileAuthenticationRequest.getNotificationType().getMaxAllowedAttempts(),
        new ConfirmationWithPinDialogHandler() {
          @Override
          public void confirmed(final char[] password) {
            getRefreshTokenByPin(password, mobileAuthenticationRequest);
          }

          @Override
          public void canceled() {
            rejectMobileAuthenticationRequest(mobileAuthenticationRequest);
          }
        }
    );
  }

  /**
   * Any exception from the lookup rejects the transaction at once; this path neither counts an
   * attempt nor shows the dialog again.
   */
  private void getRefreshTokenByPin(final char[] password, final MobileAuthenticationRequest mobileAuthenticationRequest) {
    oAuthModel.getRefreshToken(password, new MirovelRetrieveTokenHandler() {
      @Override
      public void readSuccess(String refreshToken) {
        answerAuthenticationWithPinRequest(mobileAuthenticationRequest, refreshToken);
      }

      @Override
      public void readException(Exception exception) {
        Log.d(TAG, "Failed to get refresh token.");
        rejectMobileAuthenticationRequest(mobileAuthenticationRequest);
      }
    });
  }

  /**
   * Confirm answers authenticated=true, cancel answers false; the type's name is passed to the
   * dialog with the message.
   */
  private void handleConfirmation(final MobileAuthenticationRequest mobileAuthenticationRequest) {
    ConfirmationDialogBase confirmationDialog = DialogProvider.getInstance().getConfirmationDialog();
    confirmationDialog.showDialog(
        mobileAuthenticationRequest.getMessage(),
        mobileAuthenticationRequest.getNotificationType().getName(),
        new ConfirmationDialog.ConfirmationDialogHandler() {
          @Override
          public void confirmed() {
            answerAuthenticationRequest(mobileAuthenticationRequest.getTransactionId(), mobileAuthenticationRequest.getToken(), true);
          }

          @Override
          public void canceled() {
            rejectMobileAuthenticationRequest(mobileAuthenticationRequest);
          }
        }
    );
  }

  private boolean isInvalidMobileAuthenticationRequest(final MobileAuthenticationPushRequest mobileAuthenticationPushRequest) {
    return mobileAuthenticationPushRequest == null || mobileAuthenticationPushRequest.getTransactionId() == null || mobileAuthenticationPushRequest.getTransactionId().isEmpty();
  }

  /**
   * An undecryptable body ignores the push; a transport failure is only logged, so no answer is
   * sent for that transaction.
   */
  private void fetchAuthenticationMessage(final String transactionId, final String clientId) {
    authenticationClient.fetchAuthenticationMessage(transactionId, clientId, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        Log.d(TAG, "Authentication message successfully fetched, " + transactionId);
        MobileAuthenticationRequest mobileAuthenticationRequest = decryptAuthenticationMessage(response.getBody());
        if (mobileAuthenticationRequest == null) {
          Log.e(TAG, "Decrypting the json response did not result in a valid mobile authentication request, ignoring the push message");
          return;
        }

        handleAuthenticationMessage(mobileAuthenticationRequest);
      }

      @Override
      public void failure(final RetrofitError error) {
        Log.w(TAG, "Failed to fetch authentication message, " + transactionId + ": " + error.getMessage());
      }
    });
  }

  /**
   * The attempt is counted before encrypting, so an encryption failure still uses one up while
   * sending nothing. On a server failure the dialog returns until the count reaches the maximum:
   * with a maximum of 3, the third failed answer sets the count to 3, 3 >= 3 holds, and the flow
   * stops without sending a reject.
   */
  private void answerAuthenticationWithPinRequest(final MobileAuthenticationRequest mobileAuthenticationRequest, final String refreshToken) {
    increasePinAttempts(mobileAuthenticationRequest.getTransactionId());
    final String encryptedToken;
    final String encryptedRefreshToken;
    try {
      encryptedToken = encryptField(mobileAuthenticationRequest.getToken());
      encryptedRefreshToken = encryptField(refreshToken);
    } catch (MirovelPgpException e) {
      Log.e(TAG, "Failed to send authentication response due to encryption error" + e.getMessage());
      return;
    }

    authenticationClient.answerAuthenticationRequestWithPin(mobileAuthenticationRequest.getTransactionId(), encryptedToken, encryptedRefreshToken, true,
        new Callback<Response>() {
          @Override
          public void success(final Response object, final Response response) {
            Log.d(TAG, "Answer send successfully");
          }

          @Override
          public void failure(RetrofitError error) {
            if (isMaxPinAttemptsExceeded(mobileAuthenticationRequest)) {
              Log.d(TAG, "Unable to complete authentication with pin, max allowed attempts reached.");
              return;
            }
            handleMobileAuthenticationWithPin(mobileAuthenticationRequest);
          }
        }
    );
  }

  /**
   * Encryption and transport failures are only logged; the caller gets no signal either way.
   */
  private void answerAuthenticationRequest(final String transactionId, final String token, final boolean authenticated) {
    final String encryptedToken;
    try {
      encryptedToken = encryptField(token);
    } catch (MirovelPgpException e) {
      Log.e(TAG, "Failed to send authentication response due to encryption error" + e.getMessage());
      return;
    }

    authenticationClient.answerAuthenticationRequest(transactionId, encryptedToken, authenticated, new Callback<Response>() {
      @Override
      public void success(final Response object, final Response response) {
        Log.d(TAG, "Answer Success, send " + authenticated);
      }

      @Override
      public void failure(RetrofitError error) {
        Log.e(TAG, "Answer Failed: " + error.getMessage());
      }
    });
  }

  /**
   * The field is treated as hex text: fromHex makes bytes, which are PGP-encrypted to the server
   * public key and Base64-encoded URL-safe with no line wraps, so the value carries no newlines.
   */
  private String encryptField(final String field) throws MirovelPgpException {
    final byte[] serverPublicKey = getServerPublicKey();
    final byte[] encryptedData = PGPEncryptionUtil.encryptData(CipherUtils.fromHex(field), serverPublicKey, false);

    return Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
  }

  /**
   * Unknown transaction ids count as 0 attempts.
   */
  private int getPinAttempts(final String transactionId) {
    if (pinAttempts.containsKey(transactionId)) {
      return pinAttempts.get(transactionId);
    }

    return 0;
  }

  private void increasePinAttempts(final String transactionId) {
    int count = getPinAttempts(transactionId);
    count++;
    pinAttempts.put(transactionId, count);
  }

  /**
   * True once the count reaches the maximum, not only when it passes it.
   */
  private boolean isMaxPinAttemptsExceeded(final MobileAuthenticationRequest mobileAuthenticationRequest) {
    return getPinAttempts(mobileAuthenticationRequest.getTransactionId()) >= mobileAuthenticationRequest.getNotificationType().getMaxAllowedAttempts();
  }

  /**
   * Calls are asynchronous and report through the Callback. Both answer methods post to the same
   * endpoint; the PIN variant adds a refreshToken field, and the parameter named signature is sent
   * as the token field.
   */
  private interface AuthenticationClient {

    @GET("/oauth/authenticate/transaction/{transaction_id}/data")
    void fetchAuthenticationMessage(
        @Path("transaction_id") String transactionId,
        @Query("client_id") String clientId,
        Callback<Response> callback);

    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequest(
        @Path("transactionId") String transactionId, @Field("token") String signature, @Field("authenticated") boolean authenticated,
        Callback<Response> callback);

    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequestWithPin(
        @Path("transactionId") String transactionId, @Field("token") String signature, @Field("refreshToken") String refreshToken,
        @Field("authenticated") boolean authenticated, Callback<Response> callback);

  }

}

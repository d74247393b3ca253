/*
 * Runs a two-round J-PAKE handshake with the server over the current OkHttp interceptor chain and,
 * on success, stores the derived session key in the payload encryption model. createHandshake
 * delegates to performHandshake. That method builds a fresh session id and HandshakeClient, posts
 * the init round and then the finish round, and finally checks the server's second round and key
 * confirmation. Each HTTP reply is turned into a payload whose status decides whether to go on.
 * The handshakeClient field carries J-PAKE state from one round to the next, so its calls must
 * keep this order within a single performHandshake.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.internal.model.MirovelClientModelProvider;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.AbstractHandshakePayload;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeBody;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeErrorPayload;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeFinishRoundPayload;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeInitRoundPayload;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeStatus;
import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.spongycastle.crypto.CryptoException;

public class HandshakeService {

  private static final MediaType APP_JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  private final Gson gson;
  private final MirovelClientConfigModel configModel;

  /**
   * Replaced at the start of each performHandshake; the init, finish and finishHandshake steps all
   * read it, so concurrent handshakes on one instance would share and overwrite this state.
   */
  private HandshakeClient handshakeClient;

  public HandshakeService(MirovelClientConfigModel configModel) {
    this.configModel = configModel;
    this.gson = new Gson();
  }

  /**
   * CryptoException and IOException both become HandshakeStatus.FAILURE, so callers cannot tell
   * them apart; runtime exceptions such as a failed cast still propagate.
   */
  public HandshakeStatus createHandshake(Interceptor.Chain chain) {
    try {
      return performHandshake(chain);
    } catch (CryptoException e) {
      return HandshakeStatus.FAILURE;
    } catch (IOException e) {
      return HandshakeStatus.FAILURE;
    }
  }

  private HandshakeStatus performHandshake(Interceptor.Chain chain) throws IOException, CryptoException {
    // The same session id goes into both round bodies of this attempt, and a new one is made on
    // each call.
    String sessionId = MirovelClientModelProvider.getPayloadEncryptionModel().createSessionId();
    // The J-PAKE password is the binary hash from SecurityControls as chars, and the participant
    // id comes from the payload encryption model.
    handshakeClient = HandshakeClient.createFor(MirovelClientModelProvider.getPayloadEncryptionModel().getParticipantId(),
        SecurityControls.getInstance().getBinaryHash().toCharArray());

    final AbstractHandshakePayload serverInitRoundPayload = performHandshakeInitRoundWithServer(chain, sessionId);
    // A non-SUCCESS status, either from an error payload built for a non-200 reply or read from
    // the server's JSON, is returned as is, so the finish round is never sent.
    if (HandshakeStatus.SUCCESS != serverInitRoundPayload.getStatus()) {
      return serverInitRoundPayload.getStatus();
    }

    final AbstractHandshakePayload serverFinishRoundPayload =
        performHandshakeFinishRoundWithServer(chain, (HandshakeInitRoundPayload) serverInitRoundPayload, sessionId);
    if (HandshakeStatus.SUCCESS != serverFinishRoundPayload.getStatus()) {
      return serverFinishRoundPayload.getStatus();
    }

    // The session key is stored only after both the server's round-2 data and its confirmation tag
    // validate.
    finishHandshake((HandshakeFinishRoundPayload) serverFinishRoundPayload);
    return HandshakeStatus.SUCCESS;
  }

  private AbstractHandshakePayload performHandshakeInitRoundWithServer(Interceptor.Chain chain, String sessionId) throws IOException {
    // The session id and the client's round-1 payload are serialised together as the JSON body for
    // the init endpoint.
    final String handshakeBodyAsJson = gson.toJson(new HandshakeBody(sessionId, handshakeClient.prepareFirstHandshakeRound()));
    final Response response = chain.proceed(prepareHandshakeInitRequest(handshakeBodyAsJson));

    return handleServerResponse(response, HandshakeInitRoundPayload.class);
  }

  private AbstractHandshakePayload performHandshakeFinishRoundWithServer(Interceptor.Chain chain,
                                                                         HandshakeInitRoundPayload serverFirstRoundPayload,
                                                                         String sessionId) throws IOException, CryptoException {
    // validateFirstHandshakeRound checks the server's round-1 data and can throw CryptoException
    // before anything is sent; if it passes, its round-2 payload is posted to the finish endpoint.
    final String handshakeBodyJson = gson.toJson(new HandshakeBody(sessionId, handshakeClient.validateFirstHandshakeRound(serverFirstRoundPayload)));
    final Response response = chain.proceed(prepareHandshakeFinishRoundRequest(handshakeBodyJson));

    return handleServerResponse(response, HandshakeFinishRoundPayload.class);
  }

  /**
   * One server finish payload is used twice, first as J-PAKE round-2 data and then as the round-3
   * MAC tag; if the tag does not match, retrieveSessionKey throws and setSessionKey is never
   * called.
   */
  private void finishHandshake(HandshakeFinishRoundPayload serverSecondRoundPayload) throws CryptoException {
    handshakeClient.validateSecondHandshakeRound(serverSecondRoundPayload);
    MirovelClientModelProvider.getPayloadEncryptionModel().setSessionKey(handshakeClient.retrieveSessionKey(serverSecondRoundPayload));
  }

  private <T extends AbstractHandshakePayload> AbstractHandshakePayload handleServerResponse(Response serverResponse,
                                                                                             Class<T> responseClass) throws IOException {
    final int responseCode = serverResponse.code();
    // The body is read in full before the status check, so it is consumed even for error replies.
    final String responseBody = serverResponse.body().string();

    if (HttpURLConnection.HTTP_OK == responseCode) {
      // Only HTTP 200 is parsed, and the parsed payload's own status then decides success; a 201,
      // for example, goes to handleServerError and becomes a generic error payload.
      return gson.fromJson(responseBody, responseClass);
    }
    return handleServerError(responseCode);
  }

  private AbstractHandshakePayload handleServerError(int responseCode) {
    // A 409 maps to a conflicted-session payload, a 410 to an invalid-session payload, and any
    // other non-200 code, such as 500, to a generic error payload.
    if (HttpURLConnection.HTTP_CONFLICT == responseCode) {
      return HandshakeErrorPayload.createConflictedSessionHandshakePayload();
    }
    if (HttpURLConnection.HTTP_GONE == responseCode) {
      return HandshakeErrorPayload.createInvalidSessionHandshakePayload();
    }

    return HandshakeErrorPayload.createErrorHandshakePayload();
  }

  private Request prepareHandshakeInitRequest(String handshakeBodyJson) {
    return prepareHandshakeRequest(handshakeBodyJson, configModel.getBaseUrl() + "/secp/v1/handshake/init");
  }

  private Request prepareHandshakeFinishRoundRequest(String handshakeBodyJson) {
    return prepareHandshakeRequest(handshakeBodyJson, configModel.getBaseUrl() + "/secp/v1/handshake/finish");
  }

  /**
   * Both round requests share these three app headers and a JSON POST body, and differ only in the
   * path appended to the configured base URL.
   */
  private Request prepareHandshakeRequest(String handshakeBodyJson, String endpointUrl) {
    return new Request.Builder()
        .addHeader("X-Mirovel-App-Identifier", configModel.getAppIdentifier())
        .addHeader("X-Mirovel-App-Platform", configModel.getAppPlatform())
        .addHeader("X-Mirovel-App-Version", configModel.getAppVersion())
        .post(RequestBody.create(APP_JSON_MEDIA_TYPE, handshakeBodyJson))
        .url(endpointUrl)
        .build();
  }

}

/*
 * Encrypts a request, sends it and decrypts the reply, running a handshake first when the shared
 * session storage from ClientInstanceHolder is empty. intercept holds that storage's monitor for
 * the whole exchange. performEncryptedCall encrypts through EncryptingRequestHandler, and
 * decryptResponse either decrypts or routes to handleErrorResponse. A 410 reply clears the session
 * and re-enters intercept, which runs a new handshake; handshakeLoopGuard caps how many handshakes
 * one exchange may run.
 */
package com.mirovel.mobile.sdk.android.library.internal.interceptor;

import com.mirovel.mobile.sdk.android.library.internal.ClientInstanceHolder;
import com.mirovel.mobile.sdk.android.library.internal.EncryptingRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption.HandshakeController;
import com.mirovel.mobile.sdk.android.library.internal.utils.StringUtils;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PayloadEncryptionInterceptor implements Interceptor {

  static final int MAX_HANDSHAKE_ATTEMPTS = 3;

  private final EncryptingRequestHandler payloadEncryptionService;
  private final HandshakeController handshakeController;

  /**
   * Handshakes run in the current exchange; reset to zero on a successful decrypt or when the
   * limit throws.
   */
  private int handshakeLoopGuard = 0;

  public PayloadEncryptionInterceptor(MirovelClientConfigModel configModel) {
    this.handshakeController = new HandshakeController(configModel);
    this.payloadEncryptionService = new EncryptingRequestHandler(configModel.getBaseUrl());
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    // One encrypted call at a time over the shared session: a call that finds a handshake under
    // way waits for it and then uses that session, so each call is encrypted and decrypted under
    // one session id and its key.
    synchronized (ClientInstanceHolder.getStorage()) {
      if (ClientInstanceHolder.getStorage().isEmpty()) {
        // Only an empty storage triggers a handshake, and only a handshake counts toward the
        // limit.
        handshakeLoopGuard++;
        handshakeController.handleHandshake(chain);
      }

      return performEncryptedCall(chain);
    }
  }

  private Response performEncryptedCall(Chain chain) throws IOException {
    try {
      final Request encryptedRequest = encryptRequest(chain.request());

      final Response response = chain.proceed(encryptedRequest);

      return decryptResponse(response, chain);

    } catch (GeneralSecurityException e) {
      // Crypto failures are rethrown as IOException to fit the Interceptor signature.
      throw new IOException(e);
    }
  }

  private Request encryptRequest(Request originalRequest) throws GeneralSecurityException, IOException {
    return payloadEncryptionService.encryptRequest(originalRequest);
  }

  private Response decryptResponse(Response encryptedResponse, Chain chain) throws IOException, GeneralSecurityException {
    if (isErrorResponse(encryptedResponse)) {
      return handleErrorResponse(encryptedResponse, chain);
    }

    resetHandshakeLoopGuard();
    return payloadEncryptionService.decryptResponse(encryptedResponse, chain.request());
  }

  private Response handleErrorResponse(Response encryptedResponse, Chain chain) throws IOException {
    // The body is closed before any retry or throw so the connection is released.
    encryptedResponse.body().close();
    // Trace from empty storage: the first handshake makes the guard 1. A 410 clears and re-enters,
    // making it 2, another 410 makes it 3, and the next error throws here.
    if (handshakeLoopGuard >= MAX_HANDSHAKE_ATTEMPTS) {
      resetHandshakeLoopGuard();
      throw new IOException("Failed to create a handshake");
    }

    if (encryptedResponse.code() == 410) {
      ClientInstanceHolder.getStorage().clear();
      // The recursive call re-enters the storage monitor, which Java allows for the thread already
      // holding it.
      return intercept(chain);
    }

    // Any other error, including a success status with no IV header, fails without retry.
    throw new IOException("Failed to communicate with backend infrastructure");
  }

  private boolean isErrorResponse(Response response) {
    // A reply counts as an error when its status is 400 or above or it carries no IV header, so
    // decryption is attempted only on replies that have one.
    return response.code() >= 400 || StringUtils.isEmpty(payloadEncryptionService.ivHeader(response));
  }

  private void resetHandshakeLoopGuard() {
    handshakeLoopGuard = 0;
  }
}

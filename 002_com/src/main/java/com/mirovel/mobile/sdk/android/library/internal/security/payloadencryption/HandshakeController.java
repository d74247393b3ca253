/*
 * Runs a handshake through a ClientRequestInterceptor built from the client config and maps the
 * integer status it returns to a normal return, a single retry, or an IOException.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver.SessionCleaner;
import com.mirovel.mobile.sdk.android.library.internal.ClientRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.io.IOException;

import unnamed.StatusCode;

public class HandshakeController {

  private final ClientRequestInterceptor handshakeService;

  public HandshakeController(MirovelClientConfigModel configModel) {
    this.handshakeService = new ClientRequestInterceptor(configModel);
  }

  /**
   * This public entry allows exactly one retry, so a caller either gets a normal return or an
   * IOException.
   */
  public void handleHandshake(Interceptor.Chain chain) throws IOException {
    handleHandshake(chain, true);
  }

  /*
   * If handshake attempt failed, then it checks if it is possible to retry once with a new session id.
   */
  private void handleHandshake(Interceptor.Chain chain, boolean shouldRetry) throws IOException {
    final int handshakeStatus = handshakeService.execute(chain);

    if (StatusCode.CODE_ONE == handshakeStatus) {
      SessionCleaner.scheduleCleanAfterHour();
      return;
    }
    // On the first attempt, CODE_TWO or CODE_THREE recurses with shouldRetry false, so a repeated
    // status of either kind falls through to the exception and the recursion is never deeper than
    // two calls.
    if ((StatusCode.CODE_TWO == handshakeStatus || StatusCode.CODE_THREE == handshakeStatus) && shouldRetry) {
      handleHandshake(chain, false);
      return;
    }

    // Any other status, for example one not matching the three known codes, fails at once without
    // a retry.
    throw new IOException("Unable to perform a handshake");
  }

}

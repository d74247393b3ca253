package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver.SessionCleaner;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.HandshakeStatus;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.io.IOException;

public class HandshakeController {

  private final HandshakeService handshakeService;

  public HandshakeController(MirovelClientConfigModel configModel) {
    this.handshakeService = new HandshakeService(configModel);
  }

  /**
   * Public entry point; it allows exactly one retry.
   */
  public void handleHandshake(Interceptor.Chain chain) throws IOException {
    handleHandshake(chain, true);
  }

  /*
   * If handshake attempt failed, then it checks if it is possible to retry once with a new session id.
   */
  private void handleHandshake(Interceptor.Chain chain, boolean shouldRetry) throws IOException {
    final HandshakeStatus handshakeStatus = handshakeService.createHandshake(chain);

    if (HandshakeStatus.SUCCESS == handshakeStatus) {
      // Only a successful handshake schedules session cleanup; every failure path below returns
      // without scheduling.
      SessionCleaner.scheduleCleanAfterHour();
      return;
    }
    // Only session-id conflict (409) or invalid (410) is retried, and only once, because the flag
    // is false on the recursive call; a second conflict falls through to the exception.
    if ((HandshakeStatus.SESSION_ID_CONFLICT == handshakeStatus || HandshakeStatus.SESSION_ID_INVALID == handshakeStatus) && shouldRetry) {
      // The retry runs createHandshake again, which generates a new session id and a new J-PAKE
      // participant.
      handleHandshake(chain, false);
      return;
    }

    // Reached on plain failure or on a repeated session-id error.
    throw new IOException("Unable to perform a handshake");
  }

}

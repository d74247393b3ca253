/*
 * Factories for payloads that carry only a failure status and no participant id, one for each
 * non-success HandshakeStatus.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

public class HandshakeErrorPayload extends AbstractHandshakePayload {

  /**
   * Status is transient, so these outcomes exist only in memory; serializing one with Gson writes
   * no status at all.
   */
  public static HandshakeErrorPayload createConflictedSessionHandshakePayload() {
    HandshakeErrorPayload handshakeErrorPayload = new HandshakeErrorPayload();
    handshakeErrorPayload.status = HandshakeStatus.SESSION_ID_CONFLICT;
    return handshakeErrorPayload;
  }

  public static HandshakeErrorPayload createInvalidSessionHandshakePayload() {
    HandshakeErrorPayload handshakeErrorPayload = new HandshakeErrorPayload();
    handshakeErrorPayload.status = HandshakeStatus.SESSION_ID_INVALID;
    return handshakeErrorPayload;
  }

  /**
   * Generic FAILURE, distinct from the two session-id cases above.
   */
  public static HandshakeErrorPayload createErrorHandshakePayload() {
    HandshakeErrorPayload handshakeErrorPayload = new HandshakeErrorPayload();
    handshakeErrorPayload.status = HandshakeStatus.FAILURE;
    return handshakeErrorPayload;
  }
}

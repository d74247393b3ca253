/*
 * Envelope that sends a session_id with one typed handshake payload; T selects the round or error
 * payload class.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

public class HandshakeBody<T extends AbstractHandshakePayload> {

  @SerializedName("session_id")
  private String sessionId;

  /**
   * Because T is erased at runtime, Gson must be given the full parameterized type to rebuild this
   * as the right subclass.
   */
  @SerializedName("payload")
  private T payload;

  public HandshakeBody(final String sessionId, final T payload) {
    this.payload = payload;
    this.sessionId = sessionId;
  }

  public HandshakeBody() {
  }

  public T getPayload() {
    return payload;
  }

  public String getSessionId() {
    return sessionId;
  }
}

/*
 * A JSON message that pairs a session id with one participant payload, serialized as session_id
 * and payload. The no-argument constructor leaves both fields null.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

public final class SessionPayload<T extends Participant> {
  @SerializedName("session_id")
  private String sessionId;
  @SerializedName("payload")
  private T payload;

  public SessionPayload(String sessionId, T payload) {
    this.payload = payload;
    this.sessionId = sessionId;
  }

  public SessionPayload() {
  }
}

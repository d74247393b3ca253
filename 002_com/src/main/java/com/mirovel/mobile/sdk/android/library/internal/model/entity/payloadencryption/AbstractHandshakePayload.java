/*
 * Base for handshake payloads: participant_id is written to JSON, while status is a local outcome
 * that subclasses and factories set and that never goes on the wire.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

public abstract class AbstractHandshakePayload {

  @SerializedName("participant_id")
  private String participantId;

  /**
   * Transient, so Gson neither writes nor reads it; package access lets subclasses in this package
   * assign it directly.
   */
  transient HandshakeStatus status;

  public HandshakeStatus getStatus() {
    return status;
  }

  public AbstractHandshakePayload(final String participantId) {
    this.participantId = participantId;
  }

  public AbstractHandshakePayload() {
  }

  public String getParticipantId() {
    return participantId;
  }
}

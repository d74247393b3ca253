/*
 * Immutable pair of an identifier and a handshake value, which Gson reads and writes under the
 * JSON keys "identifier" and "random".
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

public class EncryptionHandshake {

  @SerializedName("identifier")
  private final String identifier;

  /**
   * The Java name differs from the JSON key, so changing the annotation changes the JSON without
   * any compile error.
   */
  @SerializedName("random")
  private final String handshake;

  public EncryptionHandshake(final String identifier, final String handshake) {
    this.identifier = identifier;
    this.handshake = handshake;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getHandshake() {
    return handshake;
  }
}

/*
 * Pairs an identifier with a handshake value; Gson writes and reads the handshake under the JSON
 * name "random", not "handshake".
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class EncryptionHandshake {

  @SerializedName("identifier")
  private final String identifier;
  @SerializedName("random")
  private final String handshake;

  public EncryptionHandshake(String identifier, String handshake) {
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

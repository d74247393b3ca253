/*
 * Holds one public key string, read from or written to JSON as "public_key".
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class PublicKey {

  @SerializedName("public_key")
  private final String publicKey;

  public PublicKey(String publicKey) {
    this.publicKey = publicKey;
  }

  public String getPublicKey() {
    return publicKey;
  }
}

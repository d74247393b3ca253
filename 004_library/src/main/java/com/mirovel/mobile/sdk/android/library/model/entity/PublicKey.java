/*
 * Wraps a public key string that Gson maps to and from the JSON field "public_key".
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class PublicKey {

  @SerializedName("public_key")
  private final String publicKey;

  public PublicKey(final String publicKey) {
    this.publicKey = publicKey;
  }

  public String getPublicKey() {
    return publicKey;
  }
}

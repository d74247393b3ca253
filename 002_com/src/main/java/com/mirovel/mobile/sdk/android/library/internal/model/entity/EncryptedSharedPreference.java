/*
 * Stored form of an encrypted preference value: ciphertext, IV and salt as Base64 text plus an
 * iteration count, laid out for Gson. The byte-array constructor encodes and the *Bytes getters
 * decode, both with NO_WRAP, so a round trip returns the original bytes.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public final class EncryptedSharedPreference {

  @SerializedName("value")
  private final String value;

  @SerializedName("iv")
  private final String iv;

  @SerializedName("salt")
  private final String salt;

  @SerializedName("iterations")
  private final int iterations;

  public EncryptedSharedPreference(final String value, final String iv, final String salt, final int iterations) {
    this.value = value;
    this.iv = iv;
    this.salt = salt;
    this.iterations = iterations;
  }

  public EncryptedSharedPreference(final byte[] value, final byte[] iv, final byte[] salt, final int iterations) {
    // NO_WRAP keeps each string on one line with no newline characters; for example, three bytes
    // become four characters.
    this.value = Base64.encodeToString(value, Base64.NO_WRAP);
    this.iv = Base64.encodeToString(iv, Base64.NO_WRAP);
    this.salt = Base64.encodeToString(salt, Base64.NO_WRAP);
    this.iterations = iterations;
  }

  public String getValue() {
    return value;
  }

  /**
   * Decodes on every call and returns a new array. Malformed Base64 makes Base64.decode throw
   * IllegalArgumentException.
   */
  public byte[] getValueBytes() {
    return Base64.decode(value, Base64.NO_WRAP);
  }

  public byte[] getIvBytes() {
    return Base64.decode(iv, Base64.NO_WRAP);
  }

  public byte[] getSaltBytes() {
    return Base64.decode(salt, Base64.NO_WRAP);
  }

  public int getIterations() {
    return iterations;
  }
}

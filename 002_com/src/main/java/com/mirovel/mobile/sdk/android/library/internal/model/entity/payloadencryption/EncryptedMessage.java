/*
 * Pairs encrypted bytes with their IV; the String factory Base64-decodes the IV and getIvAsBase64
 * encodes it again, so the two round-trip.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import org.spongycastle.util.encoders.Base64;

public class EncryptedMessage {

  private final byte[] body;
  private final byte[] iv;

  private EncryptedMessage(final byte[] body, final byte[] iv) {
    this.body = body;
    this.iv = iv;
  }

  public String getIvAsBase64() {
    return Base64.toBase64String(iv);
  }

  public byte[] getBody() {
    return body;
  }

  public byte[] getIv() {
    return iv;
  }

  /**
   * Stores the arrays as given without copying, so later changes by the caller show through the
   * getters.
   */
  public static EncryptedMessage from(final byte[] body, final byte[] iv) {
    return new EncryptedMessage(body, iv);
  }

  public static EncryptedMessage from(final byte[] body, final String iv) {
    return new EncryptedMessage(body, Base64.decode(iv));
  }
}

/*
 * Holds one secret as the decimal digit chars of a byte array read as a BigInteger, along with a
 * random per-instance id and an optional random UUID. The chars can be wiped and dropped through
 * clear.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import java.math.BigInteger;
import java.util.UUID;

public final class SecretHolder {
  private final String id;
  private char[] chars;
  private String uuid;

  public SecretHolder() {
    // The id is a hash of 32 fresh random bytes and stays fixed for the object's life.
    this.id = CipherUtils.hash(CipherUtils.randomBytes(32));
  }

  public final void set(final byte[] secret) {
    // The bytes are read as a signed two's-complement number, so a set top bit yields a leading
    // minus sign. An empty array throws NumberFormatException in the BigInteger constructor.
    this.chars = new BigInteger(secret).toString().toCharArray();
  }

  public final char[] get() {
    // Returns the internal array itself, so clear later wipes the chars a caller holds.
    return chars;
  }

  public final boolean isEmpty() {
    return this.chars == null || this.chars.length == 0;
  }

  public final void clear() {
    // A zero-length array counts as empty, so it is neither wiped nor set to null.
    if (!isEmpty()) {
      CipherUtils.wipe(chars);
      chars = null;
    }
  }

  public final String generateUuid() {
    // Each call replaces the stored UUID. getUuid returns null until the first call.
    uuid = UUID.randomUUID().toString();
    return uuid;
  }

  public final String getUuid() {
    return uuid;
  }

  public final String getId() {
    return id;
  }
}

/*
 * Persists a single boolean flag in SharedPreferencesStorage: the constructor opens the storage
 * under a name built by decode, hasFlag reads the flag with false as its default, and setFlag
 * writes true. Both methods build the preference key with identical decode arguments, so they
 * touch the same entry, and nothing here clears it.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import android.content.Context;

public final class FlagStorage {
  private final SharedPreferencesStorage storage;
  private static final byte[] SCRAMBLED_BYTES = {
      (byte) 0x23, (byte) 0x49, (byte) 0xac, (byte) 0x9c, (byte) 0x4, (byte) 0xc, (byte) 0x1,
      (byte) 0x1, (byte) 0xfe, (byte) 0x8, (byte) 0x25, (byte) 0x7, (byte) 0xf9, (byte) 0xb,
      (byte) 0xda, (byte) 0xff, (byte) 0x6, (byte) 0x6, (byte) 0x3, (byte) 0x2, (byte) 0xb,
      (byte) 0xfa, (byte) 0xfd, (byte) 0xf9, (byte) 0x17, (byte) 0xf2, (byte) 0xfe, (byte) 0x5,

      (byte) 0xe, (byte) 0xc, (byte) 0x1, (byte) 0xef, (byte) 0x4, (byte) 0xf, (byte) 0x6,
      (byte) 0xfa, (byte) 0xfd, (byte) 0xe, (byte) 0x9, (byte) 0x5, (byte) 0xf0, (byte) 0xe,
      (byte) 0xfd, (byte) 0x4, (byte) 0x12, (byte) 0xfd, (byte) 0xfa, (byte) 0x10, (byte) 0x2,
      (byte) 0xf9, (byte) 0xa, (byte) 0x4
  };

  public FlagStorage(final Context context) {
    this.storage = new SharedPreferencesStorage(context, decode(SCRAMBLED_BYTES[6], (byte) (SCRAMBLED_BYTES[6] - 1), SCRAMBLED_BYTES[6]).intern(), false);
  }

  public final boolean hasFlag() {
    return this.storage.loadBooleanFromStorage(decode((byte) (SCRAMBLED_BYTES[6] - 1), SCRAMBLED_BYTES[6], (byte) (SCRAMBLED_BYTES[6] - 1)).intern(), false);
  }

  public final void setFlag() {
    this.storage.addBooleanToStorage(decode((byte) (SCRAMBLED_BYTES[6] - 1), SCRAMBLED_BYTES[6], (byte) (SCRAMBLED_BYTES[6] - 1)).intern(), true);
  }

  // Decodes an obfuscated string from the scrambled table
  private static String decode(final byte length, final byte seed, final int start) {
    int index = 0;
    // Output length, table start and first byte all derive from the three arguments; each further
    // byte is the previous value minus the next table byte plus 3, so an n-byte result consumes n
    // - 1 table entries.
    final byte[] bytes = new byte[30 - 10 * length];
    int position = 23 - 19 * start;
    int value = 111 - 6 * seed;
    final int last = bytes.length - 1;
    while (true) {
      bytes[index] = (byte) value;
      if (index++ == last) {
        // The hibyte constructor with 0 maps each byte to the char with the same low 8 bits, with
        // no charset decoding.
        return new String(bytes, 0);
      }
      value = value - SCRAMBLED_BYTES[position++] + 3;
    }
  }
}

/*
 * Derives a SecretKeySpec from a password and a key name by calling
 * PasswordBasedKeyGenerator.createKeyFor through reflection. The call uses the key name's bytes as
 * salt, 100 iterations, a 128 size argument and a three-character string assembled in the loop.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class PasswordKeySpecFactory {

  public static SecretKeySpec createKeySpec(final char[] password, final String keyName)
      throws GeneralSecurityException {
    try {
      // getBytes uses the platform default charset, so the salt for non-ASCII names can differ
      // between devices.
      final byte[] keySalt = keyName.getBytes();
      int index = 3;
      final int n = 65;
      final byte[] array = new byte[3];
      int position = 0;
      int value = n;
      while (true) {
        array[position] = (byte) value;
        if (position == 2) {
          // key derivation is delegated to a helper class loaded by name
          try {
            return (SecretKeySpec) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.PasswordBasedKeyGenerator")
                .getMethod("createKeyFor", char[].class, byte[].class, int.class, String.class, int.class)
                .invoke(null, password, keySalt, 100, new String(array, 0).intern(), 128);
          } catch (final Throwable throwable) {
            // Reflection wraps failures of createKeyFor in InvocationTargetException, and throwing
            // its cause surfaces the underlying exception.
            throw throwable.getCause();
          }
        }
        value = value + ENCODED[++index] + 9;
        ++position;
      }
    } catch (final Throwable throwable) {
      // rethrow lets any Throwable, checked or not, leave the method unwrapped.
      throw rethrow(throwable);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final byte[] ENCODED = {110, 108, -9, 6, -5, 5};
}

package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.EncryptedSharedPreferencesProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

  private static final String TAG = CipherUtils.class.getSimpleName();

  public static String toHex(final byte[] bytes) {
    final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    final char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      final int b = bytes[i] & 0xFF;
      chars[i << 1] = hexArray[b >>> 4];
      chars[(i << 1) + 1] = hexArray[b & 0x0F];
    }
    return new String(chars);
  }

  public static byte[] fromHex(final String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  private static final byte[] STRING_DATA = new byte[] { 127, -41, -99, -120, -16, 13, 10, -12,
    0, 20, -1, -7, 13, 7, -36, 20, 17, 2, -9, 7, -5, 14, 1, -12, -23, 13, 6, 16, -34, 22, 1, 3,
    -18, 33, 3, 3, -13, 5, 2, 7, 7, -5, 19, 20, 2, -81, 82, -6, 12, -15, 20, -12, -67, 85, 4, -3,
    2, -2, -1, -2, 1, -66, 69, 0, 15, 2, 3, 7, -82, 68, 5, -67, 71, 10, 5, 6, 7, -86, 6, 16, -14,
    -9, -5, -18, 7, 5, 3
    };

  private static int stringSeed = 160;

  private static SecretKeySpec createKeySpec(final String s) {
    if (s != null && !s.isEmpty()) {
      return new SecretKeySpec(fromHex(s),decode(50, (byte)-STRING_DATA[28], (byte)74));
    }
    throw new IllegalArgumentException(decode(35, (byte)STRING_DATA[8], (byte)38));
  }

  private static Cipher createCipher() throws GeneralSecurityException {
    return Cipher.getInstance(decode(50, (byte)STRING_DATA[9], (byte)STRING_DATA[29]),
        decode((byte)(stringSeed & 120), (byte)((byte)(stringSeed & 120) + 3), (byte)76));
  }

  public static byte[] encrypt(final String key, final byte[] data) throws GeneralSecurityException {
    final SecretKeySpec skeySpec = createKeySpec(key);
    final Cipher cipher = createCipher();
    final IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
    final Object randomSource;
    try {
      randomSource = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
          .getMethod("getInstance").invoke(null);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause());
    }
    final SecureRandom random;
    try {
      random = (SecureRandom) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
          .getMethod("get").invoke(randomSource);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause());
    }
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec, random);
    return cipher.doFinal(data);
  }

  public static byte[] decrypt(final String key, final byte[] data) throws GeneralSecurityException {
    final SecretKeySpec skeySpec = createKeySpec(key);
    final Cipher cipher = createCipher();
    final IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
    final Object randomSource;
    try {
      randomSource = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
          .getMethod("getInstance").invoke(null);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause());
    }
    final SecureRandom random;
    try {
      random = (SecureRandom) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
          .getMethod("get").invoke(randomSource);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause());
    }
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec, random);
    return cipher.doFinal(data);
  }

  public static String hashStream(final InputStream stream) {
    try {
      final MessageDigest digest = MessageDigest.getInstance(decode((byte)(stringSeed & 120), (byte)((byte)(stringSeed & 120) - 2), (byte)77));
      int n;
      byte[] buffer = new byte[1024];
      while ((n = stream.read(buffer)) != -1) {
        digest.update(buffer, 0, n);
      }
      return toHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, e.getMessage());
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
    return null;
  }

  public static String hash(final byte[] bytes) {
    return hash(bytes, decode((byte)(stringSeed & 120), (byte)((byte)(stringSeed & 120) - 2), (byte)77));
  }

  private static String hash(final byte[] bytes, final String algorithm) {
    try {
      final MessageDigest md = MessageDigest.getInstance(algorithm);
      md.update(bytes);

      final byte[] mdbytes = md.digest();
      final StringBuilder sb = new StringBuilder();
      for (byte mdbyte : mdbytes) {
        String hex = Integer.toHexString(0xFF & mdbyte);
        while (hex.length() < 2) {
          hex = decode((byte)-STRING_DATA[52], (byte)-STRING_DATA[14], (byte)77) + hex;
        }
        sb.append(hex);
      }

      // leave memory clean
      java.util.Arrays.fill(mdbytes, (byte) 0);

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, e.getMessage());
      return "";
    }
  }

  public static String deriveKey(final char[] userPin, final Context context) {
    SharedPreferences pt = EncryptedSharedPreferencesProvider.getEncryptedSharedPreferences(context, decode((byte)STRING_DATA[8], (byte) (STRING_DATA[8] | 21),
        (byte)STRING_DATA[31]));
    String salt = pt.getString(decode((byte)STRING_DATA[8], (byte)STRING_DATA[33],
        (byte)STRING_DATA[8]), null);
    if(salt == null) {
      // generate and store a new salt
      final Object randomSource;
      try {
        randomSource = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
            .getMethod("getInstance").invoke(null);
      } catch (Throwable t) {
        throw sneakyThrow(t.getCause());
      }
      final byte[] saltBytes;
      try {
        saltBytes = (byte[]) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
            .getMethod("nextByte", int.class).invoke(randomSource, 20);
      } catch (Throwable t) {
        throw sneakyThrow(t.getCause());
      }
      salt = new String(Base64.encode(saltBytes, Base64.NO_WRAP), Charset.forName(decode(30, (byte)32,
          (byte)-STRING_DATA[32])));
      final SharedPreferences.Editor editor = pt.edit();
      editor.putString(decode((byte)STRING_DATA[8], (byte)STRING_DATA[33],
          (byte)STRING_DATA[8]), salt);
      editor.commit();
      // leave memory clean
      java.util.Arrays.fill(saltBytes, (byte) 0);
    }

    char[] saltChars = salt.toCharArray();
    final byte[] userPinBytes = new byte[userPin.length + saltChars.length];
    for (int i = 0; i < userPin.length; i++) {
      userPinBytes[i] = (byte) userPin[i];
    }

    for (int i = 0; i < saltChars.length; i++) {
      userPinBytes[i + userPin.length] = (byte) saltChars[i];
    }

    final String hash = hash(userPinBytes);

    // leave memory clean
    java.util.Arrays.fill(userPinBytes, (byte) 0);

    return hash;
  }

  public static void wipe(final byte[] bytes) {
    java.util.Arrays.fill(bytes, (byte) 0);
  }

  public static void wipe(final char[] chars) {
    java.util.Arrays.fill(chars, '\u0000');
  }

  public static byte[] randomBytes(final int length) {
    final Object randomSource;
    try {
      randomSource = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
          .getMethod("getInstance").invoke(null);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause());
    }
    try {
      return (byte[]) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
          .getMethod("nextByte", int.class).invoke(randomSource, length);
    } catch (Throwable t) {
      throw sneakyThrow(t.getCause());
    }
  }

  // Rebuilds a string from the running offsets stored in STRING_DATA.
  private static String decode(int start, byte lengthOffset, byte dataOffset) {
    int index = dataOffset + 4;
    int position = -1;
    int last = 37 - lengthOffset;
    int value = 115 - start;
    final byte[] data = STRING_DATA;
    final byte[] chars = new byte[last];
    last--;
    while (true) {
      position++;
      chars[position] = (byte) value;
      if (position == last) {
        return new String(chars, 0).intern();
      }
      final byte step = data[index];
      index++;
      value = value + step - 2;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}

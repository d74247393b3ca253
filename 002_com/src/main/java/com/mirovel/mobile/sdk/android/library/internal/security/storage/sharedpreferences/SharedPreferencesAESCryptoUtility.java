/*
 * Encrypts a string value with AES in CBC mode under a key derived from a password built from
 * config values and a device identifier, with a fresh random salt and IV for each value. encrypt
 * packs the ciphertext, IV, salt and iteration count into an EncryptedSharedPreference, and
 * decrypt rebuilds the same key from the stored salt and count. The typed decrypt methods parse
 * the text and return the caller's default when the crypto step fails.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.EncryptedSharedPreference;
import com.mirovel.mobile.sdk.android.library.internal.security.PasswordBasedKeyGenerator;
import com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider;
import com.mirovel.mobile.sdk.android.library.internal.utils.DeviceUniqueIdGenerator;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility class for encrypting and decrypting SharedPreferences entries
 */
public class SharedPreferencesAESCryptoUtility {

  private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
  private static final String KEY_ALGORITHM = "AES";
  private static final String ENCODING_UTF8 = "UTF-8";
  /**
   * The key is 128 bits, which is 16 bytes of AES key.
   */
  private static final int KEY_LENGTH = 128;
  private static final int SALT_LENGTH = 16;
  /**
   * The count is written into every entry, and decrypt uses the stored count, so older entries
   * still decrypt if this value changes.
   */
  private static int ITERATIONS_COUNT = 1000;

  private final MirovelClientConfigModel configModel;
  private final Context context;

  public SharedPreferencesAESCryptoUtility(final MirovelClientConfigModel configModel, final Context context) {
    this.configModel = configModel;
    this.context = context;
  }

  /**
   * Encrypts value with AES and wraps everything in EncryptedSharedPreference
   *
   * @param value value to encrypt
   *
   * @return instance of EncryptedSharedPreference
   *
   * @throws GeneralSecurityException
   */
  public EncryptedSharedPreference encrypt(final String value) throws GeneralSecurityException {
    byte[] valueToEncrypt = valueToBytes(value);
    byte[] salt = generateSalt();
    // A new salt on each call gives each value its own key even though the password stays the
    // same.
    SecretKey key = PasswordBasedKeyGenerator.createKeyFor(getEncryptionPassword(), salt, ITERATIONS_COUNT, KEY_ALGORITHM, KEY_LENGTH);
    final Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
    // AES has a 16-byte block, so the IV is 16 random bytes. PKCS5 padding rounds the plaintext up
    // to the next multiple of 16: "true" (4 bytes) gives 16 bytes of ciphertext, and a 16-byte
    // value gives 32.
    final IvParameterSpec iv = generateIv(cipher.getBlockSize());
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    return new EncryptedSharedPreference(cipher.doFinal(valueToEncrypt), iv.getIV(), salt, ITERATIONS_COUNT);
  }

  public String decryptString(final EncryptedSharedPreference encryptedValue, final String defValue) {
    try {
      return decrypt(encryptedValue);
    }
    catch (GeneralSecurityException e) {
      return defValue;
    }
  }

  /**
   * Only crypto failures return defValue. A decrypted text that is not a number throws
   * NumberFormatException to the caller, and the long and float variants behave the same way.
   */
  public int decryptInt(final EncryptedSharedPreference encryptedValue, final int defValue) {
    try {
      return Integer.parseInt(decrypt(encryptedValue));
    }
    catch (GeneralSecurityException e) {
      return defValue;
    }

  }

  public long decryptLong(final EncryptedSharedPreference encryptedValue, final long defValue) {
    try {
      return Long.parseLong(decrypt(encryptedValue));
    }
    catch (GeneralSecurityException e) {
      return defValue;
    }

  }

  public float decryptFloat(final EncryptedSharedPreference encryptedValue, final float defValue) {
    try {
      return Float.parseFloat(decrypt(encryptedValue));
    }
    catch (GeneralSecurityException e) {
      return defValue;
    }

  }

  public boolean decryptBoolean(final EncryptedSharedPreference encryptedValue, final boolean defValue) {
    try {
      // parseBoolean never throws: any text other than "true", in any letter case, gives false.
      return Boolean.parseBoolean(decrypt(encryptedValue));
    }
    catch (GeneralSecurityException e) {
      return defValue;
    }
  }

  /**
   * Decrypt value from EncryptedSharedPreference and hydrates it back to String
   *
   * @param preference instance of EncryptedSharedPreference
   *
   * @return decrypted value
   *
   * @throws GeneralSecurityException
   */
  private String decrypt(final EncryptedSharedPreference preference) throws GeneralSecurityException {
    // The stored salt and iteration count rebuild the exact key that encrypt derived for this
    // entry.
    SecretKey key = PasswordBasedKeyGenerator.createKeyFor(getEncryptionPassword(), preference.getSaltBytes(), preference.getIterations(), KEY_ALGORITHM,
        KEY_LENGTH);
    final Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
    final IvParameterSpec iv = new IvParameterSpec(preference.getIvBytes());
    cipher.init(Cipher.DECRYPT_MODE, key, iv);
    return valueToString(cipher.doFinal(preference.getValueBytes()));
  }

  /**
   * Concatenates app and device related values, to be used as password for the password based key generation.
   * Provides repeatable values without user interaction
   *
   * @return password for the password based key generation
   */
  public char[] getEncryptionPassword() {
    // The password depends on all four values. If any of them changes, keys derived afterwards no
    // longer match those of the stored entries.
    return (configModel.getAppIdentifier()
        + configModel.getAppPlatform()
        + configModel.getDeviceName()
        + DeviceUniqueIdGenerator.getDeviceUniqueIdentifier(context)).toCharArray();
  }

  private byte[] generateSalt() {
    return SecureRandomProvider.getInstance().nextByte(SALT_LENGTH);
  }

  private IvParameterSpec generateIv(final int blockSize) {
    return new IvParameterSpec(SecureRandomProvider.getInstance().nextByte(blockSize));
  }

  private byte[] valueToBytes(final String value) throws GeneralSecurityException {
    try {
      return value.getBytes(ENCODING_UTF8);
    }
    catch (UnsupportedEncodingException e) {
      throw new GeneralSecurityException(e);
    }
  }

  private String valueToString(final byte[] value) throws GeneralSecurityException {
    try {
      return new String(value, ENCODING_UTF8);
    }
    catch (UnsupportedEncodingException e) {
      throw new GeneralSecurityException(e);
    }
  }
}

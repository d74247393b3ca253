package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.EncryptedMessage;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Crypt methods used for exchanging payload messages with server.
 * <p>
 * Methods perform crypting data using AES Galois/Counter Mode engine with no padding.
 * <p>
 * During encryption operation method is returning encrypted data and IvParameter from crypter engine.
 */
public class PayloadCryptor {

  /**
   * With GCM, doFinal on decrypt checks the authentication tag and throws AEADBadTagException if
   * the body or IV has been altered.
   */
  private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";

  /**
   * Method encodes message with information data.
   *
   * @return {@link EncryptedMessage} encoded data and Initial vector.
   */
  public EncryptedMessage encrypt(String text, SecretKey secretKey) throws GeneralSecurityException {
    final Cipher cipher = getCipher();

    return tryEncrypt(text, cipher, secretKey);
  }

  /**
   * Method decodes a payload message.
   *
   * @param encryptionResult - {@link EncryptedMessage} information about encrypted data: body and initial vector.
   * @return string decrypted body
   */
  public String decrypt(EncryptedMessage encryptionResult, SecretKey secretKey)
      throws GeneralSecurityException {
    final Cipher cipher = getCipher();

    return tryDecrypt(encryptionResult, cipher, secretKey);
  }

  private EncryptedMessage tryEncrypt(String text, Cipher cipher, SecretKey secretKey) throws GeneralSecurityException {
    // No IV is passed, so the provider generates a random one; it must be read back from the
    // cipher and sent with the message.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    // getBytes uses the platform default charset, and decryption's new String must use the same
    // one.
    final byte[] encryptedText = cipher.doFinal(text.getBytes());
    final byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

    return EncryptedMessage.from(encryptedText, iv);
  }

  /**
   * The IV must be the one produced at encryption time; the same key with a different IV fails the
   * tag check.
   */
  private String tryDecrypt(EncryptedMessage encryptionResult, Cipher cipher, SecretKey secretKey) throws GeneralSecurityException {

    final byte[] iv = encryptionResult.getIv();
    final IvParameterSpec iVParameterSpec = new IvParameterSpec(iv);
    cipher.init(Cipher.DECRYPT_MODE, secretKey, iVParameterSpec);
    final byte[] decryptedBytes = cipher.doFinal(encryptionResult.getBody());
    return new String(decryptedBytes);
  }

  private Cipher getCipher() throws GeneralSecurityException {
    return Cipher.getInstance(ENCRYPTION_ALGORITHM);
  }
}

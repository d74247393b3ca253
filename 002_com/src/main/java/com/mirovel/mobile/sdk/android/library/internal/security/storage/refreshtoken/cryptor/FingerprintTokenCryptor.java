/*
 * Encrypts a refresh token with the public half of an RSA key pair kept in the Android keystore,
 * and decrypts it only after the user passes a fingerprint check. encrypt runs synchronously: it
 * builds a cipher, opens the keystore, generates the key pair and reports the ciphertext. decrypt
 * prepares the cipher with the private key and hands it to FingerprintManager. The result arrives
 * later through the inner callback, which shares the cipher field, the cancellation signal and the
 * listening flag with the outer class. stopListeningForFingerprint ends a pending check.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.exception.WrongFingerprintException;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintTokenCryptor {

  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String ALIAS = "fingerprintRefreshToken";
  /**
   * PKCS#1 v1.5 padding limits RSA plaintext to the key size in bytes minus 11, so a 2048-bit key
   * takes at most 245 bytes.
   */
  private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

  private final FingerprintManager fingerprintManager;
  /**
   * A new signal is created by each decrypt, and stopListeningForFingerprint cancels it to abort
   * the pending authentication.
   */
  private CancellationSignal cancellationSignal;
  /**
   * This flag is true from a successful authenticate call until success, a reported error or a
   * stop. While it is set, a second decrypt does nothing, and the callback uses it to drop the
   * error that a cancellation raises.
   */
  private boolean isListeningForFingerprint = false;
  /**
   * Every encrypt and decrypt replaces this field. The callback calls doFinal on it, so it must
   * still hold the cipher given to authenticate when the fingerprint is accepted.
   */
  private Cipher cipher;
  private KeyStore androidKeystore;

  public FingerprintTokenCryptor(final FingerprintManager fingerprintManager) {
    this.fingerprintManager = fingerprintManager;
  }

  /**
   * The flag is cleared here so that the error callback caused by the cancellation checks it,
   * finds it false and reports nothing.
   */
  public void stopListeningForFingerprint() {
    if (cancellationSignal != null) {
      cancellationSignal.cancel();
      cancellationSignal = null;
    }

    isListeningForFingerprint = false;
  }

  /**
   * Encryption needs no fingerprint because only the keystore's private key is bound to user
   * authentication. Any checked crypto failure ends in encryptionError with no detail, including a
   * token longer than the RSA limit after CipherUtils.fromHex, which makes doFinal throw.
   */
  public void encrypt(final String refreshToken, final RefreshTokenEncryptionHandler encryptionHandler) {
    try {
      initCipher();
      initAndroidKeystore();
      // createKeyPair runs on every call, so the key pair stored under ALIAS is replaced each
      // time.
      initEncryption();

      byte[] encrypted = cipher.doFinal(CipherUtils.fromHex(refreshToken));

      encryptionHandler.encryptionSuccess(encrypted);
    }
    catch (GeneralSecurityException e) {
      encryptionHandler.encryptionError();
    }
  }

  /**
   * decrypt returns at once and delivers its result through the handler later. The ciphertext is
   * taken from the argument's getEncoded bytes. A call made while a check is pending returns
   * without calling the handler.
   */
  public void decrypt(final SecretKey encryptedRefreshToken, final RefreshTokenDecryptionHandler decryptionHandler) {
    try {
      if (isListeningForFingerprint) {
        return;
      }

      cancellationSignal = new CancellationSignal();
      initCipher();
      initAndroidKeystore();
      initDecryption();

      FingerprintAuthenticationCallback callback = new FingerprintAuthenticationCallback(encryptedRefreshToken.getEncoded(), decryptionHandler);
      // Wrapping the cipher in a CryptoObject ties it to this check: doFinal with the private key
      // only works once the fingerprint is accepted.
      fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0, callback, null);
      // The flag is set only after authenticate returns, so an exception thrown earlier leaves it
      // false and a later decrypt can try again.
      isListeningForFingerprint = true;
    }
    catch (GeneralSecurityException e) {
      decryptionHandler.decryptionError(e);
    }
  }

  private void initCipher() throws GeneralSecurityException {
    try {
      cipher = Cipher.getInstance(CIPHER_ALGORITHM);
    }
    catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new GeneralSecurityException("Failed to get an instance of Cipher", e);
    }
  }

  private void initAndroidKeystore() throws GeneralSecurityException {
    try {
      androidKeystore = KeyStore.getInstance(ANDROID_KEYSTORE);
      // The Android keystore is opened with load(null), which takes no stream or password.
      androidKeystore.load(null);
    }
    catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
      throw new GeneralSecurityException("Failed to get an instance of AndroidKeyStore", e);
    }
  }

  private void initEncryption() throws GeneralSecurityException {
    createKeyPair();

    try {
      cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
    }
    catch (NoSuchAlgorithmException | CertificateException | InvalidKeyException e) {
      throw new GeneralSecurityException("Failed to init fingerprint encryption", e);
    }
  }

  private void initDecryption() throws GeneralSecurityException {
    try {
      // getKey returns the pair's private key. init works before authentication, and the
      // fingerprint is needed only for doFinal. A key the system has invalidated throws here, and
      // decryptionError reports it.
      cipher.init(Cipher.DECRYPT_MODE, androidKeystore.getKey(ALIAS, null));
    }
    catch (NoSuchAlgorithmException | InvalidKeyException | KeyStoreException | UnrecoverableKeyException e) {
      throw new GeneralSecurityException("Failed to init fingerprint decryption", e);
    }
  }

  /**
   * The pair's purpose is decrypt only, and the private key requires user authentication on each
   * use. The keystore holds the public half as a certificate, which getPublicKey reads back.
   */
  private void createKeyPair() throws GeneralSecurityException {
    try {
      final KeyGenParameterSpec.Builder builder =
          new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
              .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
              .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
              .setUserAuthenticationRequired(true);

      final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
      keyPairGenerator.initialize(builder.build());
      keyPairGenerator.generateKeyPair();
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
      throw new GeneralSecurityException("Unable to generate KeyPair", e);
    }
  }

  private PublicKey getPublicKey() throws GeneralSecurityException {
    try {
      androidKeystore.load(null);
      final PublicKey publicKey = androidKeystore.getCertificate(ALIAS).getPublicKey();

      // Rebuilding the public key from its X.509 encoding gives a key object from a standard
      // provider, so the keystore's restrictions on the pair do not apply to encryption.
      KeyFactory factory = KeyFactory.getInstance(publicKey.getAlgorithm());
      X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey.getEncoded());

      return factory.generatePublic(spec);
    }
    catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
      throw new GeneralSecurityException("Failed to get generated PublicKey for AndroidKeyStore", e);
    }
  }

  /**
   * Receives FingerprintManager events for one decrypt call and turns them into handler calls,
   * using the ciphertext bytes and the handler passed to decrypt.
   */
  private class FingerprintAuthenticationCallback extends FingerprintManager.AuthenticationCallback {

    private final byte[] encryptedRefreshToken;
    private final RefreshTokenDecryptionHandler decryptionHandler;

    public FingerprintAuthenticationCallback(final byte[] encryptedRefreshToken, final RefreshTokenDecryptionHandler decryptionHandler) {
      this.encryptedRefreshToken = encryptedRefreshToken;
      this.decryptionHandler = decryptionHandler;
    }

    @Override
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
      // The flag is cleared before doFinal, so a later decrypt can start even if doFinal fails.
      isListeningForFingerprint = false;

      try {
        // doFinal works now because the authentication unlocked the private key. The plaintext
        // bytes are passed through CipherUtils.toHex before they reach the handler.
        decryptionHandler.decryptionSuccess(CipherUtils.toHex(cipher.doFinal(encryptedRefreshToken)));

      }
      catch (BadPaddingException | IllegalBlockSizeException e) {
        decryptionHandler.decryptionError(new GeneralSecurityException(e));
      }
    }

    @Override
    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
      // An error that comes after stopListeningForFingerprint or after success finds the flag
      // false and is dropped. Otherwise the flag is cleared and the system message is reported
      // once.
      if (isListeningForFingerprint) {
        isListeningForFingerprint = false;
        decryptionHandler.decryptionError(new GeneralSecurityException(errString.toString()));
      }
    }

    @Override
    public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
      // Help and failed events leave the flag set and the check running, so one decrypt can report
      // several errors and still succeed later.
      decryptionHandler.decryptionError(new WrongFingerprintException(helpString.toString()));
    }

    @Override
    public void onAuthenticationFailed() {
      // A rejected finger is reported as a WrongFingerprintException, and listening goes on.
      decryptionHandler.decryptionError(new WrongFingerprintException());
    }
  }
}

/*
 * Encrypts data with the public half of a keystore key pair that requires user authentication, and
 * decrypts it only after a fingerprint scan unlocks the private half. encrypt generates a new key
 * pair under a per-profile alias, encrypts hex-decoded input and reports the result through
 * EncryptionCallback. decrypt starts a fingerprint request with the cipher wrapped in a
 * CryptoObject, and the inner callback finishes decryption once the sensor accepts a finger. The
 * cipher, keystore, cancellation signal and authenticating flag are shared between the outer class
 * and that callback. A profile's key only exists after encrypt has run for that profile.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.exception.WrongFingerprintException;
import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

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
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

@TargetApi(23)
public final class FingerprintCipher {

  /**
   * Built once and used for both encrypt and decrypt; the digest names come from decode, the mask
   * function uses SHA-1, and PSource.PSpecified.DEFAULT gives an empty label.
   */
  private final OAEPParameterSpec oaepParameterSpec;
  private final FingerprintManager fingerprintManager;

  /**
   * True from a started fingerprint request until it succeeds, fails with an error, or cancel
   * runs; while set, decrypt returns at once.
   */
  private boolean         authenticating = false;
  /**
   * Recreated by initCipher on every encrypt and decrypt; the fingerprint callback reads this
   * field on success, so it uses whichever instance was assigned last.
   */
  private Cipher          cipher;
  private KeyStore        keyStore;
  private CancellationSignal cancellationSignal;

  public FingerprintCipher(final FingerprintManager fingerprintManager) {
    this.fingerprintManager = fingerprintManager;
    this.oaepParameterSpec = new OAEPParameterSpec(decode((short) (stringSeed << 1), (byte)(STRING_DATA[94] - 1),
        (byte)-STRING_DATA[126]), decode(293, (byte)(STRING_DATA[79] - 1),
        (byte)STRING_DATA[82]), MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
  }

  /**
   * Stops a pending fingerprint request and clears the flag so that a new decrypt can start; it is
   * harmless when nothing is pending.
   */
  public final void cancel() {
    if (null != cancellationSignal) {
      cancellationSignal.cancel();
      cancellationSignal = null;
    }
    authenticating = false;
  }

  /**
   * Every call generates a new key pair under the profile's alias before encrypting; all security
   * failures are reported through encryptionError with no exception attached.
   */
  public final void encrypt(final UserProfile userProfile, final String rawData,
                            final EncryptionCallback encryptionHandler) {
    try {
      initCipher();
      initKeyStore();

      try {
        // The key is declared for decryption only and requires user authentication; encryption
        // below uses the public key read back from the keystore certificate.
        final KeyGenParameterSpec.Builder builder =
            new KeyGenParameterSpec.Builder(getKeyAlias(userProfile),
                android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setDigests( decode((short) (stringSeed << 1), (byte)(STRING_DATA[94] - 1),
                    (byte)-STRING_DATA[126]) ,decode(31, (byte)(STRING_DATA[94] - 1),
                    (byte)-STRING_DATA[126]))
                .setBlockModes(decode(252, (byte)STRING_DATA[79],
                    (byte)STRING_DATA[29]))
                .setEncryptionPaddings(decode(250, (short)42,
                    (byte)STRING_DATA[256]))
                .setUserAuthenticationRequired(true);


        // The algorithm and provider names come from decode; generateKeyPair stores the new pair
        // in the keystore under the alias in the spec.
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance(decode(290, (byte)STRING_DATA[79],
                (byte)STRING_DATA[37]),
        decode(152, (short)38,
            (byte)STRING_DATA[26]));
        kpg.initialize(builder.build());
        kpg.generateKeyPair();
      } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
        throw new GeneralSecurityException(
            decode((short) (STRING_DATA[111] + 1),
                (byte)STRING_DATA[271],
                (byte)STRING_DATA[120]), e);
      }

      try {
        cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(userProfile), oaepParameterSpec);
      } catch (NoSuchAlgorithmException | CertificateException | InvalidKeyException e) {
        throw new GeneralSecurityException(decode(89, (byte)STRING_DATA[96],
            (byte)STRING_DATA[10]), e);
      }

      // rawData must be hex: "0A1B" becomes the bytes {0x0A, 0x1B}. With an odd length, fromHex
      // reads past the end and throws StringIndexOutOfBoundsException, which this catch does not
      // handle.
      final byte[] rawBytes = CipherUtils.fromHex(rawData);
      final byte[] encryptedData = cipher.doFinal(rawBytes);
      encryptionHandler.encryptionSuccess(encryptedData);
    } catch (GeneralSecurityException e) {
      encryptionHandler.encryptionError();
    }
  }

  /**
   * The encoded bytes of refreshToken are treated as ciphertext; the plaintext arrives later, as
   * uppercase hex, through decryptionHandler.
   */
  public final void decrypt(final UserProfile userProfile, final SecretKey refreshToken,
                            final DecryptionCallback decryptionHandler) {
    try {
      // ignore if already waiting for callback
      if(authenticating) {
        // The duplicate call returns silently; the handler gets no callback for it.
        return;
      }

      // A fresh signal for each request lets cancel stop exactly this one.
      cancellationSignal = new CancellationSignal();

      initCipher();
      initKeyStore();

      // The private key is fetched with a null password, and the cipher is initialised before
      // authentication; the keystore only allows doFinal once the fingerprint check passes.
      try {
        cipher.init(Cipher.DECRYPT_MODE,
            keyStore.getKey(getKeyAlias(userProfile), null), oaepParameterSpec);
      } catch (NoSuchAlgorithmException | InvalidKeyException | KeyStoreException | UnrecoverableKeyException e) {
        throw new GeneralSecurityException(decode(288, (byte)STRING_DATA[96],
            (byte)STRING_DATA[10]), e);
      }

      final FingerprintCallback authCallback =
          new FingerprintCallback(refreshToken.getEncoded(), decryptionHandler);

      // Flags are 0, and the null handler makes the framework deliver the callbacks on the main
      // thread.
      this.fingerprintManager.authenticate(new FingerprintManager.CryptoObject(this.cipher),
          this.cancellationSignal, 0, authCallback, null);

      // Set only after authenticate returns; any exception thrown earlier leaves the flag false,
      // so a later decrypt can retry.
      authenticating = true;
    } catch (GeneralSecurityException e) {
      // Failures before the scan starts reach the handler synchronously, in the same call.
      decryptionHandler.decryptionError(e);
    }
  }

  private void initCipher() throws GeneralSecurityException {
    try {
      // The transformation name comes from decode; a new Cipher object replaces the one shared
      // with the callback.
      this.cipher = Cipher.getInstance(decode(188, (byte)STRING_DATA[96],
          (byte)STRING_DATA[37]));
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new GeneralSecurityException(decode((short)STRING_DATA[26],
          (byte)-STRING_DATA[126],
          (byte)STRING_DATA[10]), e);
    }
  }

  private void initKeyStore() throws GeneralSecurityException {
    try {
      this.keyStore = KeyStore.getInstance(decode(152, (short)38,
          (byte)STRING_DATA[26]));
      // A keystore must be loaded before use; load(null) needs no input stream or password.
      this.keyStore.load(null);
    } catch (CertificateException | NoSuchAlgorithmException e) {
      throw new GeneralSecurityException(decode(132, (byte)STRING_DATA[38],
          (byte)STRING_DATA[10]), e);
    } catch (KeyStoreException | IOException e) {
      throw new GeneralSecurityException(decode(132, (byte)STRING_DATA[38],
          (byte)STRING_DATA[10]), e);
    }
  }

  /**
   * Reloads the keystore, reads the certificate's public key, and rebuilds it from its X.509
   * encoding through a KeyFactory for the same algorithm. If the alias has no entry,
   * getCertificate returns null and the chained call throws NullPointerException, which the catch
   * does not cover.
   */
  private PublicKey getPublicKey(final UserProfile userProfile) throws GeneralSecurityException {
    try {
      this.keyStore.load(null);
      final PublicKey publicKey = this.keyStore.getCertificate(getKeyAlias(userProfile)).getPublicKey();
      final X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
      final KeyFactory factory = KeyFactory.getInstance(publicKey.getAlgorithm());
      return factory.generatePublic(x509EncodedKeySpec);
    } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
      throw new GeneralSecurityException(decode(240, (byte)STRING_DATA[26],
          (byte)STRING_DATA[10]), e);
    }
  }

  /**
   * A null or default profile gets the fixed prefix alone; any other profile gets the prefix
   * followed by its profile id, so the profile id "42" gives the prefix plus "42".
   */
  private static String getKeyAlias(final UserProfile userProfile) {
    if(userProfile == null || userProfile.isDefault()) {
      return decode( 53, (byte)(STRING_DATA[8] + 1),
          (byte)STRING_DATA[324]);
    } else {
      return decode( 53, (byte)(STRING_DATA[8]+ 1),
          (byte)STRING_DATA[324]).concat(userProfile.getProfileId());
    }
  }
  /**
   * Handles one fingerprint request; it shares the outer cipher and authenticating flag.
   */
  final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    private final DecryptionCallback decryptionHandler;
    private final byte[]                                encryptedRefreshToken;

    public FingerprintCallback(final byte[] encryptedRefreshToken, final DecryptionCallback decryptionHandler) {
      this.encryptedRefreshToken = encryptedRefreshToken;
      this.decryptionHandler = decryptionHandler;
    }

    @Override
    public final void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
      // Cleared before doFinal, so a later decrypt can start even if decryption fails.
      authenticating = false;
      try {
        byte[] decryptedRefreshToken = cipher.doFinal(encryptedRefreshToken);
        // toHex writes two uppercase digits per byte: {0x0A, 0xFF} becomes "0AFF".
        this.decryptionHandler.decryptionSuccess(CipherUtils.toHex(decryptedRefreshToken));
      } catch (BadPaddingException | IllegalBlockSizeException e) {
        this.decryptionHandler.decryptionError(new GeneralSecurityException(e));
      }
    }

    @Override
    public final void onAuthenticationError(final int errorCode, final CharSequence errString) {
      // Errors are forwarded only while a request is marked active, so an error arriving after
      // cancel or after success is dropped.
      if(authenticating) {
        authenticating = false;
        this.decryptionHandler.decryptionError(new GeneralSecurityException(errString.toString()));
      }
    }

    @Override
    public final void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
      // Help and failed attempts leave the flag set; the request keeps running, so one decrypt can
      // report several errors before a final result.
      this.decryptionHandler.decryptionError(new WrongFingerprintException(helpString.toString()));
    }

    @Override
    public final void onAuthenticationFailed() {
      this.decryptionHandler.decryptionError(new WrongFingerprintException());
    }
  }

  private static final byte[] STRING_DATA = new byte[] { 
    69, 93, -73, -4, 1, -19, 3, -16, 29, 10, 5, -5, 1, -66, 86, -3, -77, 75, 7, -3,
    13, -82, 72, 5, 7, -5, 0, 15, 0, 4, -7, 7, 8, -82, 70, 3, 0, 17,
    9, -7, 6, -9, 8, 1, 0, 1, -12, 6, 13, 2, 19, 5, 2, 7, 7, -5,
    29, 10, 5, -5, 1, -66, 86, -3, -77, 73, 0, 17, -82, 73, 0, 11,
    -7, 15, -15, 21, -13, 1, -66, 50, 39, -17, 12, -1, -4, -22, 28, 22,
    -87, 72, 11, 5, -80, 35, 47, -8, 16, -1, -4, -3, -23, 28, 22, -36,
    35, -3, 5, -11, 3, -16, -16, 24, 0, 1, -17, 34, -12, 6, 13, 9,
    20, 13, -10, -19, -9, -5, -18, 7, 5, 3, 13, 47, -8, -21, -4, 1,
    -19, 33, 19, 5, 2, 7, 7, -5, 47, -8, 16, -1, -4, -3, -23, 28,
    22, -36, 35, -3, 5, -11, -9, -5, -18, 7, 5, 3, 29, 10, 5, -5,
    1, -66, 86, -3, -77, 73, 0, 17, -82, 67, 15, -76, 75, 7, 7, 3,
    -17, 15, -9, 4, -67, 81, -7, -68, 35, 47, -8, 16, -1, -4, -3, -23,
    28, 22, -36, 35, -3, 5, -11, 29, 10, 5, -5, 1, -66, 86, -3, -77,
    75, 7, -3, 13, -82, 72, 5, 7, -5, 0, 15, 0, 4, -7, 7, 8,
    -82, 71, 11, -9, 17, 9, -7, 6, -9, 8, 1, 5, 7, -5, 0, 15,
    0, 4, -7, 7, 8, -32, 21, 3, 14, -11, 16, -9, -18, 29, -2, -4,
    11, -9, -5, -18, 10, -2, 3, 27, -11, 3, 12, -5, -67, 86, -3, -77,
    73, 0, 11, -7, 15, -15, 21, -13, -67, 45, 28, 22, -39, 19, 10, 11,
    29, 10, 5, -5, 1, -66, 86, -3, -77, 73, 0, 17, -82, 67, 15, -76,
    75, 7, 7, 3, -17, 15, -9, 4, -67, 81, -7, -68, 37, 40, 9, -6,
    -1, 15
 };
/**
 * Used only as an argument source for decode calls in this class.
 */
private static int stringSeed = 69;

// Rebuilds a string from the running offsets stored in STRING_DATA.
private static String decode(int start, short lengthOffset, int value)
{
  final byte[] data = STRING_DATA;
  // Reading starts one past this index: with start 290, the first step comes from STRING_DATA[6].
  int index = 295 - start;
  // The first character's code is the value argument plus 65.
  value += 65;
  // The output length is 53 minus lengthOffset; a length of 0 makes the write to chars[0] throw,
  // and a negative one fails the allocation.
  int last = 53 - lengthOffset;
  int position = 0;
  final byte[] chars = new byte[last];
  last--;
  while (true)
  {
    chars[position] = (byte) value;
    // The post-increment compares the old position, so the loop returns right after writing the
    // last slot.
    if (position++ == last)
    {
      // This constructor sets each char to the byte's unsigned value with a zero high byte.
      return new String(chars, 0).intern();
    }
    index++;
    // Each next code is the previous one plus the step minus 2, so a step of 3 raises the code by
    // 1.
    value = value + data[index] - 2;
  }
}

}

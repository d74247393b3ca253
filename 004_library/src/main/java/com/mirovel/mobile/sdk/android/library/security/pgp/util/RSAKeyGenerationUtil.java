/*
 * Creates a passphrase-protected PGP key from a freshly generated RSA pair and returns it in
 * encoded form. A 2048-bit RSA pair from the registered provider is converted into a PGP public
 * key and a PGP private key bound to that public key's ID, then certified for the given identity
 * with a SHA-256 self-signature. The secret part is encrypted with CAST5 under the passphrase,
 * using a SHA-1 digest calculator, and the encoded secret key and public key bytes are packed into
 * an RSAKeyPair. Each checked failure along the way becomes MirovelPgpException.
 */
package com.mirovel.mobile.sdk.android.library.security.pgp.util;

import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.ALGORITHM_RSA;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_DECODING_PUB_KEY_FAILED;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_KEY_PAIR_GENERATION_FAILED;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.PROVIDER_BOUNCY_CASTLE;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.security.pgp.model.RSAKeyPair;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public class RSAKeyGenerationUtil {
  /**
   * Modulus length in bits for every generated RSA pair.
   */
  public static final int KEY_SIZE = 2048;

  static {
    // Same provider registration as the encryption utility, so key generation works even if that
    // class has never been loaded.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  /**
   * The identity becomes the certified user ID and the passphrase protects the secret key material
   * in the returned bytes.
   */
  public static RSAKeyPair generateKeyPair(String identity, char[] passphrase) {

    try {
      // The RSA pair is generated first, then converted and certified; both encodings come from
      // the one resulting secret key, so they always describe the same key.
      PGPSecretKey keyRing = generateSecretKey(identity, passphrase, generateKeyPair());
      return new RSAKeyPair(
          keyRing.getEncoded(),
          keyRing.getPublicKey().getEncoded()
      );
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, exception);
    }
  }

  private static KeyPair generateKeyPair() {
    KeyPairGenerator keyPairGenerator;
    try {
      // Fails if no provider is registered under the configured name or it lacks RSA.
      keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM_RSA, PROVIDER_BOUNCY_CASTLE);
    } catch (NoSuchAlgorithmException exception) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, exception);
    } catch (NoSuchProviderException exception) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, exception);
    }

    keyPairGenerator.initialize(KEY_SIZE);

    return keyPairGenerator.generateKeyPair();
  }

  private static PBESecretKeyEncryptor buildSecretKeyEncryptor(char[] passphrase, PGPDigestCalculator sha1Calculator) {
    return new JcePBESecretKeyEncryptorBuilder(
          PGPEncryptedData.CAST5, sha1Calculator)
          .setProvider(PROVIDER_BOUNCY_CASTLE)
          .build(passphrase);
  }

  private static PGPSecretKey generateSecretKey(String identity, char[] passPhrase, KeyPair keyPair) {
    PGPPublicKey pgpPublicKey = generatePGPPublicKey(keyPair);
    PGPPrivateKey pgpPrivateKey = generatePGPPrivateKey(keyPair, pgpPublicKey);
    PGPKeyPair pgpKeyPair = new PGPKeyPair(pgpPublicKey, pgpPrivateKey);

    try {
      // Built without a provider name, so it resolves through the default JCA provider order; the
      // same calculator is used for the secret key checksum and the passphrase key derivation.
      PGPDigestCalculator sha1Calculator = new JcaPGPDigestCalculatorProviderBuilder()
          .build()
          .get(HashAlgorithmTags.SHA1);

      // The DEFAULT_CERTIFICATION self-signature binds identity to the key; the two nulls leave
      // the hashed and unhashed signature subpackets empty.
      return new PGPSecretKey(
          PGPSignature.DEFAULT_CERTIFICATION,
          pgpKeyPair,
          identity,
          sha1Calculator,
          null,
          null,
          new JcaPGPContentSignerBuilder(pgpKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
          buildSecretKeyEncryptor(passPhrase, sha1Calculator));
    } catch (PGPException exception) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, exception);
    }
  }

  private static PGPPrivateKey generatePGPPrivateKey(KeyPair keyPair, PGPPublicKey pgpPublicKey) {
    // Requires the provider's RSA generator to return a CRT-form private key, since p and q are
    // read from it.
    RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) keyPair.getPrivate();
    RSASecretBCPGKey secretKey = new RSASecretBCPGKey(privateCrtKey.getPrivateExponent(),
        privateCrtKey.getPrimeP(), privateCrtKey.getPrimeQ());

    // Reusing the public key's ID and packet ties this private key to that exact public key, which
    // PGPKeyPair needs to pair them.
    return new PGPPrivateKey(pgpPublicKey.getKeyID(), pgpPublicKey.getPublicKeyPacket(), secretKey);
  }

  private static PGPPublicKey generatePGPPublicKey(KeyPair keyPair) {
    try {
      return new JcaPGPKeyConverter()
          .getPGPPublicKey(PGPPublicKey.RSA_GENERAL, keyPair.getPublic(), new Date());
    } catch (PGPException exception) {
      throw new MirovelPgpException(MESSAGE_DECODING_PUB_KEY_FAILED, exception);
    }
  }
}

/*
 * Creates a 2048-bit RSA key pair and packages it as an OpenPGP secret key. The key carries a
 * self-certification for the given identifier and is protected by a passphrase. The JCA key pair
 * is converted to OpenPGP public and private key objects that share one key ID. These are combined
 * into a PGPSecretKey whose encoded secret and public forms are returned together in an
 * RSAKeyPair.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.pgp.util;

import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.ALGORITHM_RSA;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_DECODING_PUB_KEY_FAILED;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_KEY_PAIR_GENERATION_FAILED;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.PROVIDER_BOUNCY_CASTLE;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.internal.security.pgp.model.RSAKeyPair;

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

  static {
    // Same provider registration as in the encryption utility; the later insertion leaves the
    // already installed provider unchanged.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  public static final int KEY_SIZE = 2048;

  /**
   * Returns the encoded secret key, then the encoded public key, in the order the RSAKeyPair
   * constructor receives them; keyIdentifier becomes the user ID and passPhrase encrypts the
   * secret part.
   */
  public static RSAKeyPair generateKeyPair(final String keyIdentifier, final char[] passPhrase) {
    try {
      final PGPSecretKey pgpSecretKey = generateSecretKey(keyIdentifier, passPhrase, generateKeyPair());
      return new RSAKeyPair(pgpSecretKey.getEncoded(), pgpSecretKey.getPublicKey().getEncoded());
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, exception);
    }
  }

  private static KeyPair generateKeyPair() {
    KeyPairGenerator keyPairGenerator;
    try {
      keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM_RSA, PROVIDER_BOUNCY_CASTLE);
    } catch (NoSuchAlgorithmException e) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, e);
    } catch (NoSuchProviderException e) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, e);
    }
    // Uses the provider's default public exponent, since only the modulus size is given.
    keyPairGenerator.initialize(KEY_SIZE);
    return keyPairGenerator.generateKeyPair();
  }

  private static PGPSecretKey generateSecretKey(final String keyIdentifier, final char[] passPhrase, final KeyPair keyPair) {
    final PGPPublicKey publicKey = generatePGPPublicKey(keyPair);
    final PGPPrivateKey privateKey = generatePGPPrivateKey(keyPair, publicKey);
    final PGPKeyPair keyPairPGP = new PGPKeyPair(publicKey, privateKey);

    try {
      final PGPDigestCalculator sha1Calculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
      // The private key self-signs keyIdentifier with a SHA-256 default certification, with no
      // extra subpackets. SHA-1 serves as the checksum for the encrypted secret material, and the
      // encryptor from buildSecretKeyEncryptor protects that material.
      return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPairPGP, keyIdentifier, sha1Calculator, null, null,
          new JcaPGPContentSignerBuilder(keyPairPGP.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
          buildSecretKeyEncryptor(passPhrase, sha1Calculator));
    } catch (PGPException e) {
      throw new MirovelPgpException(MESSAGE_KEY_PAIR_GENERATION_FAILED, e);
    }
  }

  /**
   * CAST5 with a passphrase-derived key protects the secret material; decryptData's findSecretKey
   * needs the same passphrase to unlock it.
   */
  private static PBESecretKeyEncryptor buildSecretKeyEncryptor(final char[] passPhrase, final PGPDigestCalculator sha1Calculator) {
    return new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1Calculator)
        .setProvider(PROVIDER_BOUNCY_CASTLE)
        .build(passPhrase);
  }

  /**
   * The cast needs the provider to return an RSA private key with CRT parameters; only d, p and q
   * are copied, and the key ID comes from the public key so both halves match.
   */
  private static PGPPrivateKey generatePGPPrivateKey(final KeyPair keyPair, final PGPPublicKey publicKey) {
    final RSAPrivateCrtKey rsk = (RSAPrivateCrtKey) keyPair.getPrivate();
    final RSASecretBCPGKey keyBC = new RSASecretBCPGKey(rsk.getPrivateExponent(), rsk.getPrimeP(), rsk.getPrimeQ());
    return new PGPPrivateKey(publicKey.getKeyID(), publicKey.getPublicKeyPacket(), keyBC);
  }

  private static PGPPublicKey generatePGPPublicKey(final KeyPair keyPair) {
    try {
      // RSA_GENERAL marks the key as usable for both signing and encryption, so decodePublicKey
      // accepts it. The current time becomes the creation time, which feeds into the key ID.
      return new JcaPGPKeyConverter().getPGPPublicKey(PGPPublicKey.RSA_GENERAL, keyPair.getPublic(), new Date());
    } catch (PGPException e) {
      throw new MirovelPgpException(MESSAGE_DECODING_PUB_KEY_FAILED, e);
    }
  }
}

/*
 * Encrypts a byte array to one OpenPGP public key and, when a secret key ring is given, signs it
 * with the first signing key found there. Three layers are nested: AES-256 encryption wraps ZIP
 * compression, which wraps a binary literal data packet. The one-pass signature header and the
 * trailing signature are written into the compression layer on either side of the literal data.
 * The message is built in memory and returned as binary bytes, and IO or PGP failures are wrapped
 * in MirovelPgpException. decodeString builds the provider name and message strings from a byte
 * table at run time.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider;
import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.security.pgp.util.PGPEncryptionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.bcpg.CompressionAlgorithmTags;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.jcajce.JcaPGPSecretKeyRingCollection;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public final class PgpEncryptor {

  /**
   * Delta table read by decodeString: each entry is added to the previous character's code, so a
   * string of length n reads n-1 consecutive entries starting at index 26 minus offset.
   */
  private static final byte[] ENCODED_BYTES = {53, 26, -47, -37, 27, 8, 3, -7, -1, -68, 84, -5, -79, 69, 9, -11, 15, 7, -9, 4,
    -84, 68, -3, 19, -19, -16, 37, 8, -21, 11, -3, -5, -68, 77, -8, 14, 0, -18, 6, -2, -69, 70, 9, 3, -5, -12,
    19};

  /**
   * Returns a binary OpenPGP message for the public key decoded from publicKeyRing; when
   * privateKeyRing is null the output is unsigned and privateKeyPassword is never read.
   */
  public static byte[] encrypt(
    final byte[] data,
    final byte[] publicKeyRing,
    final byte[] privateKeyRing,
    final char[] privateKeyPassword) {

    final byte[] result;

    try {
      final PGPPublicKey publicKey = PGPEncryptionUtil.decodePublicKey(publicKeyRing);
      final SecureRandomProvider randomSource = SecureRandomProvider.getInstance();

      // The integrity packet makes the closing encryption layer append a modification detection
      // code.
      final JcePGPDataEncryptorBuilder encryptorBuilder = new JcePGPDataEncryptorBuilder( SymmetricKeyAlgorithmTags.AES_256 ).setWithIntegrityPacket( true );
      encryptorBuilder.setSecureRandom(randomSource.get());
      // With lengthFactor 0 the name is 0*20+2 = 2 characters; every JCE builder here makes the
      // same call, so all of them use one provider.
      encryptorBuilder.setProvider(
        decodeString( (byte) 1, (byte) 0, (byte) 13 ).intern()
      );

      final JcePublicKeyKeyEncryptionMethodGenerator encryptionMethodGenerator = new JcePublicKeyKeyEncryptionMethodGenerator(publicKey);
      encryptionMethodGenerator.setProvider(
        decodeString( (byte) 1, (byte) 0, (byte) 13 ).intern()
      );
      // Session-key generation and key wrapping draw from the same random source.
      encryptionMethodGenerator.setSecureRandom(randomSource.get());

      final PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(encryptorBuilder);
      encryptedDataGenerator.addMethod(encryptionMethodGenerator);


      // construct compressor
      final PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);

      // construct literal data generator
      final PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();

      final ByteArrayOutputStream encryptedDataOutputStream = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];

      // open encryption layer
      final OutputStream encryptionLayer = encryptedDataGenerator.open( encryptedDataOutputStream, buffer);
      // open compression layer
      final OutputStream compressionLayer = compressedDataGenerator.open(encryptionLayer);

      // prepare signing
      PGPSignatureGenerator signatureGenerator = null;

      if (privateKeyRing != null) {
        final PGPSecretKey privateSecretKey = findSigningKey(privateKeyRing);

        signatureGenerator = new PGPSignatureGenerator(
          new JcaPGPContentSignerBuilder(
            PublicKeyAlgorithmTags.RSA_GENERAL,
            HashAlgorithmTags.SHA256
          ));
        // The password decrypts the secret key; a wrong password surfaces as PGPException and is
        // wrapped by the catch below.
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT,
          privateSecretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider(decodeString( (byte) 1, (byte) 0, (byte) 13 ).intern())
                          .build(privateKeyPassword))
        );

        final Iterator<?> nameIterator = privateSecretKey.getPublicKey()
                                                         .getUserIDs();
        final PGPSignatureSubpacketGenerator signatureSubpacketGenerator = new PGPSignatureSubpacketGenerator();
        // The signing key's first user ID goes into the hashed subpackets as a non-critical signer
        // user ID, so the signature covers it.
        signatureSubpacketGenerator.setSignerUserID(false, (String) nameIterator.next());
        signatureGenerator.setHashedSubpackets(signatureSubpacketGenerator.generate());
        // Start signature
        signatureGenerator.generateOnePassVersion(false).encode(compressionLayer);
      }

      // design a file name
      final String filename = "";
      // Binary mode, an empty filename, the current time and a definite length of data.length
      // describe the literal packet.
      final char fileMode = PGPLiteralData.BINARY;

      //create literal data
      final OutputStream literalOutputStream = literalDataGenerator.open(
        compressionLayer,
        fileMode,
        filename,
        data.length,
        new Date());
      // write plain data
      literalOutputStream.write(data);

      // create signatures
      if (signatureGenerator != null) {
        // The signature is computed over the same bytes written to the literal packet and encoded
        // after them, matching the earlier one-pass header.
        signatureGenerator.update(data);
        signatureGenerator.generate()
                          .encode(compressionLayer);
      }
      // close all layers
      literalDataGenerator.close();
      compressionLayer.close();
      encryptionLayer.close();

      // Getting encrypted data
      result = encryptedDataOutputStream.toByteArray();
    }
    catch (IOException | PGPException e) {
      // Only IOException and PGPException are wrapped here, with a 22-character message (1*20+2);
      // a MirovelPgpException from findSigningKey passes through unchanged.
      throw new MirovelPgpException(decodeString( (short) 22, (byte) 1, (byte) 0 ).intern(), e);
    }

    return result;
  }

  /**
   * Scans the rings and then each ring's keys in collection order and keeps the first key whose
   * isSigningKey is true; both loops stop as soon as one is found.
   */
  private static PGPSecretKey findSigningKey(final byte[] privateKeyRing) throws IOException, PGPException {
    PGPSecretKey secretKey = null;

    final PGPSecretKeyRingCollection secRing = new JcaPGPSecretKeyRingCollection(new ByteArrayInputStream(privateKeyRing));
    // Iterate secrings rings
    final Iterator<?> secIterator = secRing.getKeyRings();

    while (secretKey == null && secIterator.hasNext()) {
      final PGPSecretKeyRing chain = (PGPSecretKeyRing) secIterator.next();
      // Now iterate keys
      final Iterator<?> keys = chain.getSecretKeys();
      while (secretKey == null && keys.hasNext()) {
        final PGPSecretKey k = (PGPSecretKey) keys.next();
        if (k.isSigningKey()) {
          secretKey = k;
        }
      }
    }
    // Check key
    if (secretKey == null) {
      // Reached when no ring holds a signing key, including when the collection is empty.
      throw new MirovelPgpException(decodeString( (byte) 0, (byte) 1, (byte) 3 ).intern());
    }
    return secretKey;
  }

  // Rebuilds a string from the encoded table: starts at a seed value and adds one table delta per character
  private static String decodeString(final short offset, final int lengthFactor, final short seed) {
    int value = seed + 70;
    // Offsets 22, 1 and 0 start reading at indices 4, 25 and 26.
    int tableIndex = 26 - offset;
    final int length = lengthFactor * 20 + 2;
    final byte[] decoded = new byte[length];
    int position = 0;
    while (true) {
      // The byte cast keeps only the low 8 bits of the running value.
      decoded[position++] = (byte) value;
      if (position == length) {
        // With a high byte of 0, each byte maps to a char in 0 to 255 without using a charset.
        return new String(decoded, 0);
      }
      value += ENCODED_BYTES[tableIndex++];
    }
  }
}

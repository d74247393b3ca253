/*
 * Performs PGP public-key encryption and decryption of byte arrays using the provider inserted by
 * the static block. Encryption decodes the first encryption-capable key from an encoded public key
 * ring collection, wraps the plaintext in a literal packet inside a ZIP-compressed packet, and
 * encrypts that with a CAST5 session key sealed to the public key. Decryption reverses this: it
 * finds the encrypted data list, picks the first recipient entry whose key ID exists in the
 * supplied secret key collection, unlocks that key with the passphrase, unwraps optional
 * compression and returns the literal bytes. Every checked PGP or I/O failure surfaces as
 * MirovelPgpException; a public key ring with no encryption key surfaces as
 * IllegalArgumentException.
 */
package com.mirovel.mobile.sdk.android.library.security.pgp.util;

import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_DECODING_PUB_KEY_FAILED;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_DECRYPTION_FAILED;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_DECRYPTION_FAILED_MARKER_MISSING;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_ENCRYPTION_FAILED;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.MESSAGE_LOADING_PRIV_KEY_FAILED;
import static com.mirovel.mobile.sdk.android.library.security.pgp.PGPConstants.PROVIDER_BOUNCY_CASTLE;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PGPEncryptionUtil {

  static {
    // Runs once when the class loads; position 1 gives the provider top priority, and a provider
    // already installed under the same name is left as is rather than added twice.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  public static byte[] encryptData(byte[] plainData, byte[] encodedKey, boolean withIntegrityPacket) {
    // Throws before any stream is opened if the key bytes cannot be parsed or hold no encryption
    // key.
    PGPPublicKey encryptionKey = decodePublicKey(encodedKey);

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    SecureRandom secureRandom = new SecureRandom();
    // The same SecureRandom feeds both the session key and the public-key encryption of that key;
    // withIntegrityPacket adds a modification detection packet that decryptData later verifies.
    final JcePGPDataEncryptorBuilder dataEncryptorBuilder = new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
        .setWithIntegrityPacket(withIntegrityPacket)
        .setSecureRandom(secureRandom)
        .setProvider(PROVIDER_BOUNCY_CASTLE);
    PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(dataEncryptorBuilder);

    final JcePublicKeyKeyEncryptionMethodGenerator encryptionMethodGenerator = new JcePublicKeyKeyEncryptionMethodGenerator(encryptionKey)
        .setProvider(PROVIDER_BOUNCY_CASTLE)
        .setSecureRandom(secureRandom);
    encryptedDataGenerator.addMethod(encryptionMethodGenerator);

    // Compression runs first because the encryption stream is opened with the exact byte count of
    // its payload.
    byte[] compressedData = getCompressedData(plainData);
    try {
      // Passing a length produces a definite-length packet, so exactly compressedData.length bytes
      // must be written.
      OutputStream encryptionOutputStream = encryptedDataGenerator.open(outputStream, compressedData.length);
      encryptionOutputStream.write(compressedData);
      // Closing the encryption stream finishes the encrypted packet, including any integrity
      // packet, before the buffer is read.
      encryptionOutputStream.close();
      outputStream.close();
    } catch (PGPException exception) {
      throw new MirovelPgpException(MESSAGE_ENCRYPTION_FAILED, exception);
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_ENCRYPTION_FAILED, exception);
    }
    return outputStream.toByteArray();
  }

  /**
   * Builds the inner payload in memory: a literal packet nested in a ZIP compressed packet, which
   * decryptData unwraps in the opposite order.
   */
  private static byte[] getCompressedData(byte[] plainData) {
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    final PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);

    // This is a compressed! raw package, NOT an encrypted package.
    try {
      OutputStream compressedDataStream = compressedDataGenerator.open(outputStream);
      final PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
      // The literal packet is marked binary, has an empty file name, declares the plaintext length
      // and carries the current time as its modification date.
      OutputStream literalDataStream = literalDataGenerator.open(
          compressedDataStream,
          PGPLiteralDataGenerator.BINARY,
          "",
          plainData.length,
          new Date());

      literalDataStream.write(plainData);
      // The literal generator must close before the compressed one, so the literal packet is
      // complete inside the compressed stream before compression is finished.
      literalDataGenerator.close();
      compressedDataGenerator.close();
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_ENCRYPTION_FAILED, exception);
    }

    return outputStream.toByteArray();
  }

  /**
   * Expects the output of encryptData, armored or binary, plus an encoded secret key ring
   * collection and the passphrase for the matching secret key.
   */
  public static byte[] decryptData(byte[] encryptedData, byte[] encodedPrivateKey, char[] passPhrase) {
    ByteArrayOutputStream decryptionStream;
    try {
      InputStream encryptedDataStream = new ByteArrayInputStream(encryptedData);
      // Accepts either ASCII armor or raw binary packets.
      encryptedDataStream = PGPUtil.getDecoderStream(encryptedDataStream);

      PGPEncryptedDataList markerPacket = getMarkerPacket(encryptedDataStream);

      // Attempt to find a key to use for decryption
      Iterator<?> it = markerPacket.getEncryptedDataObjects();
      PGPPrivateKey secretKey = null;
      PGPPublicKeyEncryptedData encryptedDataPackage = null;
      // Stops at the first recipient entry whose key ID is in the collection; for example, with
      // two entries where only the second ID is known, the first call returns null and the loop
      // moves on, leaving encryptedDataPackage on the second.
      while (secretKey == null && it.hasNext()) {
        // The secret key collection is parsed again for each entry tried, because findSecretKey
        // works from the raw bytes.
        encryptedDataPackage = (PGPPublicKeyEncryptedData) it.next();
        secretKey = findSecretKey(encodedPrivateKey, encryptedDataPackage.getKeyID(), passPhrase);
      }

      // Also reached when the encrypted data list has no entries at all.
      if (secretKey == null) {
        // MirovelPgpException is unchecked, so this and the other throws inside the try pass
        // through the catch blocks below with their own messages.
        throw new MirovelPgpException("Secret key for message not found.");
      }

      PublicKeyDataDecryptorFactory dataDecryptorFactory = new JcePublicKeyDataDecryptorFactoryBuilder()
          .setProvider(PROVIDER_BOUNCY_CASTLE)
          .setContentProvider(PROVIDER_BOUNCY_CASTLE)
          .build(secretKey);

      InputStream clear = encryptedDataPackage.getDataStream(dataDecryptorFactory);
      PGPObjectFactory plainFact = new PGPObjectFactory(clear);

      // The first packet of the decrypted stream decides how the rest is read.
      Object message = plainFact.nextObject();

      // Here the data may be compressed, so decompression is needed
      if (message instanceof PGPCompressedData) {
        // Only one level of compression is unwrapped; uncompressed literal data skips this branch
        // and is accepted as well.
        PGPCompressedData cData = (PGPCompressedData) message;
        PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream());
        message = pgpFact.nextObject();
      }

      decryptionStream = new ByteArrayOutputStream();

      if (message instanceof PGPLiteralData) {
        // Write the literal data to the output
        PGPLiteralData literalData = (PGPLiteralData) message;
        InputStream literalDataInputStream = literalData.getInputStream();
        int character;
        // Copies byte by byte until read returns -1 at the end of the literal data.
        while ((character = literalDataInputStream.read()) >= 0) {
          decryptionStream.write(character);
        }
      } else if (message instanceof PGPOnePassSignatureList) {
        throw new MirovelPgpException("Encrypted message contains a signed message - not literal data.");
      } else {
        throw new MirovelPgpException("Message is not a simple encrypted file - type unknown.");
      }

      // Runs only after the literal data has been read to its end, so the integrity hash covers
      // the whole decrypted content; messages without an integrity packet are returned unchecked.
      if (encryptedDataPackage.isIntegrityProtected()) {
          if (!encryptedDataPackage.verify()) {
            throw new MirovelPgpException("Message failed integrity check");
          }
      }
    } catch (PGPException exception) {
      throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED, exception);
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED, exception);
    }

    return decryptionStream.toByteArray();
  }

  /**
   * Returns the first encrypted data list in the stream, skipping any other objects before it,
   * such as a leading marker packet.
   */
  private static PGPEncryptedDataList getMarkerPacket(InputStream encryptedDataStream) {
    final PGPObjectFactory objectFactory = new PGPObjectFactory(encryptedDataStream);
    try {
      Object pgpObject = objectFactory.nextObject();

      // the first object might be a PGP marker packet.
      while (pgpObject != null) {
        if (pgpObject instanceof PGPEncryptedDataList) {
          return (PGPEncryptedDataList) pgpObject;
        }

        // Not the encrypted data list yet, so read the next object.
        pgpObject = objectFactory.nextObject();
      }
    } catch (IOException exception) {
      // The I/O cause is not attached here, unlike the other wrappers.
      throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED);
    }

    // Reached when the stream ends, with nextObject returning null, before any encrypted data list
    // appears.
    throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED_MARKER_MISSING);
  }

  /**
   * Load a public key ring collection from the encoded key and find the first key that can encrypt data.
   */
  public static PGPPublicKey decodePublicKey(byte[] encodedPublicKey) {
    InputStream inputStream = new ByteArrayInputStream(encodedPublicKey);
    PGPPublicKeyRingCollection keyRingCollection;
    try {
      // Armored or binary key data is accepted here too.
      inputStream = PGPUtil.getDecoderStream(inputStream);
      keyRingCollection = new PGPPublicKeyRingCollection(inputStream);
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_DECODING_PUB_KEY_FAILED, exception);
    } catch (PGPException exception) {
      throw new MirovelPgpException(MESSAGE_DECODING_PUB_KEY_FAILED, exception);
    }

    // Loop over all public key rings
    Iterator<PGPPublicKeyRing> ringIterator = keyRingCollection.getKeyRings();
    // Returns the first key flagged for encryption in ring order, then key order within each ring,
    // which may be the primary key or a subkey.
    while (ringIterator.hasNext()) {
      PGPPublicKeyRing keyRing = ringIterator.next();

      // Iterate over all public keys in the key ring
      Iterator<PGPPublicKey> keyIterator = keyRing.getPublicKeys();
      while (keyIterator.hasNext()) {
        PGPPublicKey key = keyIterator.next();
        if (key.isEncryptionKey()) {
          return key;
        }
      }
    }

    // Also thrown for an empty collection; this is not wrapped in MirovelPgpException.
    throw new IllegalArgumentException("Can't find encryption key in key ring.");
  }

  /**
   * Find a secret key
   *
   * @param encodedPrivateKey an encoded secret key ring collection.
   * @param keyID             keyID embedded in the encrypted data
   * @param passPhrase        passphrase to decrypt secret key with
   * @return the private key, or null if the collection has no key with this ID
   */
  private static PGPPrivateKey findSecretKey(byte[] encodedPrivateKey, long keyID, char[] passPhrase) {
    try {
      InputStream privateKeyStream = new ByteArrayInputStream(encodedPrivateKey);

      // Parses the whole collection on each call; malformed bytes raise the loading-failed
      // exception rather than returning null.
      PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(privateKeyStream));

      // Searches every ring in the collection for the ID, including subkeys.
      PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);
      if (pgpSecKey == null) {
        return null;
      }

      PBESecretKeyDecryptor privateKeyDecryptor =
          new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder()
              .setProvider(PROVIDER_BOUNCY_CASTLE)
              .build())
              .setProvider(PROVIDER_BOUNCY_CASTLE)
              .build(passPhrase);

      // A wrong passphrase makes extraction fail with a PGPException, which surfaces as the
      // loading-failed exception rather than as null.
      return pgpSecKey.extractPrivateKey(privateKeyDecryptor);
    } catch (PGPException exception) {
      throw new MirovelPgpException(MESSAGE_LOADING_PRIV_KEY_FAILED, exception);
    } catch (IOException exception) {
      throw new MirovelPgpException(MESSAGE_LOADING_PRIV_KEY_FAILED, exception);
    }
  }
}

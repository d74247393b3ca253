/*
 * OpenPGP public-key encryption and decryption of byte arrays on top of the spongycastle library.
 * Encryption decodes the first encryption-capable key from a public key ring. It wraps the data in
 * a binary literal packet, ZIP-compresses it, and encrypts it under a random CAST5 session key
 * sealed with that public key. Decryption walks the reverse path: it finds the encrypted data list
 * and the session-key packet whose key ID is in the given secret key ring. It unlocks that key
 * with the passphrase, then unwraps the compression and literal layers. Checked library exceptions
 * are rethrown as MirovelPgpException.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.pgp.util;

import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_DECODING_PUB_KEY_FAILED;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_DECRYPTION_FAILED;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_DECRYPTION_FAILED_MARKER_MISSING;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_ENCRYPTION_FAILED;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.MESSAGE_LOADING_PRIV_KEY_FAILED;
import static com.mirovel.mobile.sdk.android.library.internal.security.pgp.PGPConstants.PROVIDER_BOUNCY_CASTLE;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;
import com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.spongycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PGPEncryptionUtil {

  static {
    // Puts the provider first in the JCA search order so that lookups by the constant provider
    // name resolve; insertProviderAt returns -1 and changes nothing if a provider of that name is
    // already installed.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  /**
   * Returns one OpenPGP message whose session key is sealed only to the first encryption key in
   * publicKeyData; withIntegrityCheck adds a modification detection packet that decryptData later
   * verifies.
   */
  public static byte[] encryptData(final byte[] arrayToEncrypt, final byte[] publicKeyData, final boolean withIntegrityCheck) {

    final PGPPublicKey pgpPublicKey = decodePublicKey(publicKeyData);
    final ByteArrayOutputStream encryptedDataOutputStream = new ByteArrayOutputStream();
    final JcePGPDataEncryptorBuilder encryptorBuilder = new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
        .setWithIntegrityPacket(withIntegrityCheck)
        .setSecureRandom(SecureRandomProvider.getInstance().get())
        .setProvider(PROVIDER_BOUNCY_CASTLE);
    final PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(encryptorBuilder);
    final JcePublicKeyKeyEncryptionMethodGenerator keyEncryptionMethodGenerator = new JcePublicKeyKeyEncryptionMethodGenerator(pgpPublicKey)
        .setProvider(PROVIDER_BOUNCY_CASTLE)
        .setSecureRandom(SecureRandomProvider.getInstance().get());
    encryptedDataGenerator.addMethod(keyEncryptionMethodGenerator);

    // The whole plaintext is compressed in memory first, so the encrypted packet's length is known
    // before it is opened.
    byte[] compressedData = getCompressedData(arrayToEncrypt);

    try {
      // Passing the exact length makes the generator write a fixed-length packet rather than
      // partial-length chunks.
      final OutputStream encryptedOutputStream = encryptedDataGenerator.open(encryptedDataOutputStream, compressedData.length);
      encryptedOutputStream.write(compressedData);
      // Closing the encrypting stream finishes the cipher and, with integrity checking on, writes
      // the modification detection packet; toByteArray is only complete after this.
      encryptedOutputStream.close();
      encryptedDataOutputStream.close();
    } catch (PGPException e) {
      throw new MirovelPgpException(MESSAGE_ENCRYPTION_FAILED, e);
    } catch (IOException e) {
      throw new MirovelPgpException(MESSAGE_ENCRYPTION_FAILED, e);
    }
    return encryptedDataOutputStream.toByteArray();
  }

  /**
   * Builds the inner layers: a literal packet holding the raw bytes, nested inside a ZIP
   * compressed packet, all written to memory.
   */
  private static byte[] getCompressedData(final byte[] arrayToCompress) {
    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    PGPCompressedDataGenerator dataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
    try {
      OutputStream cos = dataGenerator.open(dataStream);
      PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
      OutputStream pOut = literalDataGenerator.open(cos, PGPLiteralData.BINARY, "", arrayToCompress.length, new Date());
      pOut.write(arrayToCompress);
      // Inner generator is closed before the outer one, so the literal packet is fully written
      // into the compressor before the compressed packet is finished.
      literalDataGenerator.close();
      dataGenerator.close();
    } catch (IOException e) {
      throw new MirovelPgpException(MESSAGE_ENCRYPTION_FAILED, e);
    }

    return dataStream.toByteArray();
  }

  /**
   * Reverses encryptData. privateKeyData is parsed as a secret key ring collection, and passPhrase
   * unlocks the matching secret key.
   */
  public static byte[] decryptData(final byte[] encryptedData, final byte[] privateKeyData, final char[] passPhrase) {
    final ByteArrayOutputStream outputStream;
    try {
      final InputStream encryptedDataInputStream = new ByteArrayInputStream(encryptedData);
      // The decoder stream accepts both ASCII-armored and binary input.
      InputStream decoderStream = PGPUtil.getDecoderStream(encryptedDataInputStream);
      PGPEncryptedDataList enc = getMarkerPacket(decoderStream);

      PGPPublicKeyEncryptedData pbe = null;
      Iterator it = enc.getEncryptedDataObjects();

      // find the secret key
      PGPPrivateKey sKey = null;

      // Tries each session-key packet in order until one names a key ID present in the secret
      // ring; afterwards pbe is the packet that matched. findSecretKey returns null for an unknown
      // ID but throws if the key exists and the passphrase cannot unlock it.
      while (sKey == null && it.hasNext()) {
        pbe = (PGPPublicKeyEncryptedData) it.next();
        sKey = findSecretKey(privateKeyData, pbe.getKeyID(), passPhrase);
      }

      // Reached when the list is empty or no packet's key ID occurs in privateKeyData.
      if (sKey == null) {
        throw new MirovelPgpException("Secret key for message not found.");
      }
      PublicKeyDataDecryptorFactory dataDecryptor = new JcePublicKeyDataDecryptorFactoryBuilder()
          .setProvider(PROVIDER_BOUNCY_CASTLE)
          .setContentProvider(PROVIDER_BOUNCY_CASTLE)
          .build(sKey);
      InputStream clear = pbe.getDataStream(dataDecryptor);

      KeyFingerPrintCalculator fingerCalc = new BcKeyFingerprintCalculator();

      PGPObjectFactory plainFact = new PGPObjectFactory(clear, fingerCalc);

      Object message = plainFact.nextObject();

      // One compression layer is unwrapped, matching what encryptData produces; uncompressed
      // messages go straight to the literal-data check.
      if (message instanceof PGPCompressedData) {
        PGPCompressedData cData = (PGPCompressedData) message;
        PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(), fingerCalc);

        message = pgpFact.nextObject();
      }

      outputStream = new ByteArrayOutputStream();

      if (message instanceof PGPLiteralData) {
        PGPLiteralData ld = (PGPLiteralData) message;

        InputStream unc = ld.getInputStream();
        int ch;

        // Copies the plaintext one byte at a time until read returns -1.
        while ((ch = unc.read()) >= 0) {
          outputStream.write(ch);
        }
      } else if (message instanceof PGPOnePassSignatureList) {
        throw new MirovelPgpException("Encrypted message contains a signed message - not literal data.");
      } else {
        throw new MirovelPgpException("Message is not a simple encrypted file - type unknown.");
      }

      // verify checks the modification detection code against everything read from the decrypted
      // stream, which is why it runs only after the literal data has been fully consumed.
      if (pbe.isIntegrityProtected()) {
        if (!pbe.verify()) {
          throw new MirovelPgpException("Message failed integrity check");
        }
      }
    } catch (PGPException e) {
      throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED, e);
    } catch (IOException e) {
      throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED, e);
    }
    return outputStream.toByteArray();
  }

  /**
   * Skips leading objects, such as a marker packet, and returns the first encrypted data list;
   * input that ends without one gets the marker-missing message.
   */
  private static PGPEncryptedDataList getMarkerPacket(final InputStream transportInputStream) {
    PGPObjectFactory pgpF = new PGPObjectFactory(transportInputStream, new BcKeyFingerprintCalculator());
    try {
      for (Object nextObject = pgpF.nextObject(); nextObject != null; nextObject = pgpF.nextObject()) {
        if (nextObject instanceof PGPEncryptedDataList) {
          return (PGPEncryptedDataList) nextObject;
        }
      }
    } catch (IOException e) {
      throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED);
    }
    throw new MirovelPgpException(MESSAGE_DECRYPTION_FAILED_MARKER_MISSING);
  }

  /**
   * Returns the first key, in ring order and then key order within each ring, that can encrypt.
   * For example, a ring with a signing-only primary key and an encryption subkey yields the
   * subkey.
   */
  public static PGPPublicKey decodePublicKey(final byte[] publicKeyBytes) {
    InputStream inputStream = new ByteArrayInputStream(publicKeyBytes);
    PGPPublicKeyRingCollection pgpPublicKeyRingCollection;
    try {
      inputStream = PGPUtil.getDecoderStream(inputStream);
      pgpPublicKeyRingCollection = new PGPPublicKeyRingCollection(inputStream, new BcKeyFingerprintCalculator());
    } catch (IOException e) {
      throw new MirovelPgpException(MESSAGE_DECODING_PUB_KEY_FAILED, e);
    } catch (PGPException e) {
      throw new MirovelPgpException(MESSAGE_DECODING_PUB_KEY_FAILED, e);
    }

    Iterator keyRingIterator = pgpPublicKeyRingCollection.getKeyRings();

    // iterate over the keyRings and check if the key is an encryption key
    while (keyRingIterator.hasNext()) {
      PGPPublicKeyRing keyRing = (PGPPublicKeyRing) keyRingIterator.next();
      Iterator keyIterator = keyRing.getPublicKeys();

      while (keyIterator.hasNext()) {
        PGPPublicKey key = (PGPPublicKey) keyIterator.next();
        if (key.isEncryptionKey()) {
          return key;
        }
      }
    }

    // Unlike the parse failures above, this case surfaces as IllegalArgumentException rather than
    // MirovelPgpException.
    throw new IllegalArgumentException("Can't find encryption key in key ring.");
  }

  /**
   * The key ring bytes are parsed again for every key ID tried.
   */
  @SuppressWarnings("unchecked")
  private static PGPPrivateKey findSecretKey(final byte[] keyBytes, final long keyID, final char[] pass) {
    try {
      final InputStream inputStream = new ByteArrayInputStream(keyBytes);
      PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(inputStream), new BcKeyFingerprintCalculator());

      PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);

      // A null result tells decryptData to try the next session-key packet.
      if (pgpSecKey == null) {
        return null;
      }

      PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder()
          .setProvider(PROVIDER_BOUNCY_CASTLE).build())
          .setProvider(PROVIDER_BOUNCY_CASTLE)
          .build(pass);

      // Decrypts the stored secret key material with the passphrase; a wrong passphrase surfaces
      // as PGPException and is rethrown below.
      return pgpSecKey.extractPrivateKey(decryptor);
    } catch (PGPException e) {
      throw new MirovelPgpException(MESSAGE_LOADING_PRIV_KEY_FAILED, e);
    } catch (IOException e) {
      throw new MirovelPgpException(MESSAGE_LOADING_PRIV_KEY_FAILED, e);
    }
  }

}

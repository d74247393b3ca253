/*
 * Encrypts and decrypts byte arrays as OpenPGP messages through the SpongyCastle provider
 * registered in the static block. encrypt wraps the input as a binary literal packet inside ZIP
 * compression, then encrypts it with AES-256 and an integrity packet for the first
 * encryption-capable public key in the given ring. decrypt reverses that nesting: it finds the
 * encrypted data list, picks the first recipient entry whose key ID has a secret key in the given
 * ring, unlocks that key with the passphrase and unpacks an optional compression layer down to
 * literal data. Most failures surface as SecurityWrapperException with messages built by
 * decodeString.
 */
package unnamed;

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
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public final class PgpCrypto {
    static {
        // Registering at position 1 happens before any method runs, so the provider name passed to
        // each builder below resolves to this provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    // Decrypt encrypted bytes with provided private key ring.
    public static byte[] decrypt(byte[] encryptedBytes, byte[] privateKeyRingBytes, char[] passphrase) {
        try {
            // getDecoderStream accepts both armored and binary input.
            PGPEncryptedDataList encryptedDataList = findEncryptedDataList(PGPUtil.getDecoderStream(new ByteArrayInputStream(encryptedBytes)));
            Iterator it = encryptedDataList.getEncryptedDataObjects();
            PGPPublicKeyEncryptedData encryptedData = null;
            PGPPrivateKey privateKey = null;
            // The loop stops at the first entry whose key ID matches a secret key, leaving
            // encryptedData on that entry; the cast assumes every entry is public-key encrypted,
            // and a ClassCastException from any other kind escapes the catch below.
            while (privateKey == null && it.hasNext()) {
                encryptedData = (PGPPublicKeyEncryptedData) it.next();
                privateKey = findPrivateKey(privateKeyRingBytes, encryptedData.getKeyID(), passphrase);
            }
    
            // Reached when the list was empty or no entry matched a key in the ring.
            if (privateKey == null) {
                throw new SecurityWrapperException(decodeString((short)262, (byte)KEY_TABLE[26], (byte)(KEY_TABLE[26] | 0xF)));
            }
    
            // Every provider call in this class passes the same decodeString arguments, so all
            // operations use one provider name.
            InputStream clearDataStream = encryptedData.getDataStream(
                new JcePublicKeyDataDecryptorFactoryBuilder()
                    .setProvider(decodeString((short)177, (byte)KEY_TABLE[26], (byte)KEY_TABLE[30]))
                    .setContentProvider(decodeString((short)177, (byte)KEY_TABLE[26], (byte)KEY_TABLE[30]))
                    .build(privateKey));
    
            BcKeyFingerprintCalculator ch = new BcKeyFingerprintCalculator();
            PGPObjectFactory plainFactory = new PGPObjectFactory(clearDataStream, ch);
    
            Object message = plainFactory.nextObject();
    
            //there is a need to handle compressed messages
            if (message instanceof PGPCompressedData) {
                PGPCompressedData cData = (PGPCompressedData) message;
                // Only one compression layer is removed, and the next object must then be the
                // literal data.
                PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(), ch);
                message = pgpFact.nextObject();
            }

            ByteArrayOutputStream clearOut = new ByteArrayOutputStream();
            if (message instanceof PGPLiteralData) {
                PGPLiteralData literalData = (PGPLiteralData) message;
    
                InputStream unc = literalData.getInputStream();
                int ch2;
                // Copies byte by byte; reading to the end of the stream is also what lets verify
                // below check the integrity packet.
                while ((ch2 = unc.read()) >= 0) {
                    clearOut.write(ch2);
                }
            } else if (message instanceof PGPOnePassSignatureList) {
                // A signed message is rejected rather than unpacked, and any other packet type
                // fails as well.
                throw new SecurityWrapperException(decodeString((short)294, (byte)KEY_TABLE[27], (short)61));
            } else {
                throw new SecurityWrapperException(decodeString((short)KEY_TABLE[267], (byte)KEY_TABLE[5], (byte)-KEY_TABLE[298]));
            }
    
            // Messages without an integrity packet are returned unchecked; protected ones are
            // checked only after the full read above.
            if (encryptedData.isIntegrityProtected()) {
                if (!encryptedData.verify()) {
                    throw new SecurityWrapperException(decodeString((short)(KEY_TABLE[58] + 1),(byte)KEY_TABLE[5], (byte)(KEY_TABLE[4] - 1)));
                }
            }
    
            return clearOut.toByteArray();
    
        } catch (PGPException | IOException e) {
            // Parsing and key errors are wrapped with their cause kept, while
            // SecurityWrapperException thrown above passes through untouched.
            throw new SecurityWrapperException(decodeString((short)178, (byte)KEY_TABLE[1], (byte)KEY_TABLE[267]), e);
        }
    }
    
    /**
     * Skips leading objects of other types and returns the first encrypted data list; reaching the
     * end without one throws, and read errors are wrapped without their cause.
     */
    private static PGPEncryptedDataList findEncryptedDataList(InputStream in) {
        PGPObjectFactory pgpF = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
    
        Object obj = null;
        try {
            obj = pgpF.nextObject();
    
            while (obj != null) {
    
                if (obj instanceof PGPEncryptedDataList) {
                    return (PGPEncryptedDataList) obj;
                }
    
                obj = pgpF.nextObject();
            }
        } catch (IOException e) {
            throw new SecurityWrapperException(decodeString((short)178, (byte)KEY_TABLE[1], (byte)KEY_TABLE[267]));
        }
    
        throw new SecurityWrapperException(decodeString((short)(KEY_TABLE[0] + 1), (byte)KEY_TABLE[1], (byte)-KEY_TABLE[360]));
    }
    private static final byte[] KEY_TABLE = {101,3,104,-93,29,10,5,-5,1,-66,86,-3,-77,71,11,-9,17,9,-7,6,-82,70,-1,21,-17,26,16,2,-16,8,0,-67,75,12,-81,80,3,7,-82,67,-63,85,-8,6,5,-2,-5,-67,71,11,-9,17,9,-7,6,-13,1,-66,72,5,5,-5,-67,15,-11,86,7,-7,-9,-67,87,-5,-1,5,3,10,-7,-62,26,16,2,-16,8,0,-67,72,-3,10,5,-5,1,-66,75,7,8,-13,4,13,-7,13,7,-87,69,7,-1,0,10,29,10,5,-5,1,-66,86,-3,-77,70,3,0,17,9,-7,6,-82,70,-1,21,-17,-63,70,19,-14,-67,86,-3,-77,79,-2,12,2,-8,7,-5,-69,79,-10,19,-5,-4,15,-80,82,-13,4,10,-4,17,29,10,5,-5,1,-66,86,-3,-77,72,5,7,-8,-66,82,4,-7,15,-19,21,-13,-67,77,-4,22,-14,29,10,5,-5,1,-66,86,-3,-77,70,3,0,17,9,-7,6,-82,70,-1,21,-17,32,15,-69,79,-82,72,5,7,-8,-66,71,11,-9,17,9,-7,6,-9,8,1,-76,77,-4,22,-87,75,7,-76,77,-4,22,-87,84,-7,7,-5,-55,29,10,5,-5,1,-66,86,-3,-77,70,3,0,14,-9,3,-67,82,7,-17,12,-1,-4,-65,77,-4,22,20,0,17,-11,17,-82,77,-4,22,-87,72,11,5,-80,79,-6,16,2,-16,8,0,-67,80,3,7,-82,72,11,8,-5,-8,-52,43,-9,17,9,-7,6,-13,1,-66,79,-6,16,2,-16,8,0,-67,69,14,1,8,-17,10,7,7,-81,67,-63,85,-8,0,9,-7,1,-66,79,-6,16,2,-16,8,0,-67,15,-11,80,3,7,-82,78,-1,13,-13,15,-15,13,-74,70,-1,21,-17,-49};
    /**
     * Read only as an index base for decodeString, where 192 | 0x2C is 236 and 192 | 0x07 is 199;
     * it sets no key size, and changing it changes those messages.
     */
    private static int keyBits = 192;
    /**
     * Compresses first and then encrypts the compressed packet, so decrypt meets the layers as
     * encrypted, compressed, literal. Any exception, checked or not, leaves through sneakyThrow
     * unwrapped, apart from the write failures wrapped below.
     */
    public static byte[] encrypt(byte[] responseBytes, byte[] publicKeyRingBytes) {
        try {
            PGPPublicKey publicKey = findPublicKey(publicKeyRingBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // setWithIntegrityPacket adds the modification detection packet that decrypt checks
            // through verify.
            JcePGPDataEncryptorBuilder encryptorBuilder =
                new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true);

            // Two reflective calls yield the SecureRandom: a static method returns an object, and
            // a second method on that object returns the generator; rethrowing getCause surfaces
            // the invoked method's own exception.
            Object dataRandomSource;
            try {
                dataRandomSource = PayloadLoader.findClass("\u02c8").getMethod("\u02ca").invoke(null);
            } catch (Throwable t) {
                throw t.getCause();
            }
            SecureRandom dataRandom;
            try {
                dataRandom = (SecureRandom) PayloadLoader.findClass("\u02c8").getMethod("\u02cb").invoke(dataRandomSource);
            } catch (Throwable t) {
                throw t.getCause();
            }
            encryptorBuilder.setSecureRandom(dataRandom).setProvider(decodeString((short)177, (byte)KEY_TABLE[26], (byte)KEY_TABLE[30]));
    
            PGPEncryptedDataGenerator pgpEdg = new PGPEncryptedDataGenerator(encryptorBuilder);
    
            JcePublicKeyKeyEncryptionMethodGenerator keyEncryptionMethodGenerator =
                new JcePublicKeyKeyEncryptionMethodGenerator(publicKey).setProvider(decodeString((short)177, (byte)KEY_TABLE[26], (byte)KEY_TABLE[30]));

            // A separate SecureRandom is fetched the same way for encrypting the session key.
            Object keyRandomSource;
            try {
                keyRandomSource = PayloadLoader.findClass("\u02c8").getMethod("\u02ca").invoke(null);
            } catch (Throwable t) {
                throw t.getCause();
            }
            SecureRandom keyRandom;
            try {
                keyRandom = (SecureRandom) PayloadLoader.findClass("\u02c8").getMethod("\u02cb").invoke(keyRandomSource);
            } catch (Throwable t) {
                throw t.getCause();
            }
            pgpEdg.addMethod(keyEncryptionMethodGenerator.setSecureRandom(keyRandom));
    
            OutputStream encryptOut;
            byte[] compressedData = compress(responseBytes);
            try {
                // Opening with the known length writes a fixed-length packet, and closing
                // encryptOut before reading out completes the packet and its integrity trailer.
                encryptOut = pgpEdg.open(out, compressedData.length);
                encryptOut.write(compressedData);
                encryptOut.close();
                out.close();
            } catch (PGPException | IOException e) {
                throw new SecurityWrapperException(decodeString((short) KEY_TABLE[22], (byte) KEY_TABLE[1], (byte) KEY_TABLE[267]), e);
            }
    
            return out.toByteArray();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    private static byte[] compress(byte[] bytes) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        // ZIP compression wraps a binary literal packet carrying an empty file name, the input
        // length and the current time.
        PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
    
        try {
            OutputStream out = compressedDataGenerator.open(byteOutputStream);
    
            PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
    
            OutputStream pOut = literalDataGenerator.open(out, PGPLiteralData.BINARY, "", bytes.length, new Date());
            pOut.write(bytes);
    
            // The inner literal generator closes before the outer compressor, so its data is
            // flushed into the compressed stream before that stream is finished.
            literalDataGenerator.close();
            compressedDataGenerator.close();
        } catch (IOException e) {
            throw new SecurityWrapperException(decodeString((short) KEY_TABLE[22], (byte) KEY_TABLE[1], (byte) KEY_TABLE[267]), e);
        }
        return byteOutputStream.toByteArray();
    }
    
    /**
     * Parses the whole ring again on each call; decrypt calls it once per recipient entry until
     * one matches.
     */
    private static PGPPrivateKey findPrivateKey(byte[] pgpPrivateKeyBytes, long keyId, char[] passwd) {
        PGPPrivateKey pgpPrivKey = null;
    
        try {
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(new ByteArrayInputStream(pgpPrivateKeyBytes)), new BcKeyFingerprintCalculator());
    
            PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyId);
    
            // A key ID absent from the ring yields null, which tells decrypt to try the next entry
            // instead of failing.
            if (pgpSecKey == null) {
                return null;
            }
    
            PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder(
                    new JcaPGPDigestCalculatorProviderBuilder().setProvider(decodeString((short)177, (byte)KEY_TABLE[26], (byte)KEY_TABLE[30])).build())
                    .setProvider(decodeString((short)177, (byte)KEY_TABLE[26], (byte)KEY_TABLE[30])).build(passwd);
    
            // A wrong passphrase or a damaged key surfaces here as PGPException and is wrapped.
            pgpPrivKey = pgpSecKey.extractPrivateKey(decryptor);
        } catch (PGPException | IOException e) {
            throw new SecurityWrapperException(decodeString((short)152, (byte)KEY_TABLE[1], (short)24), e);
        }
    
        return pgpPrivKey;
    }
    
    private static PGPPublicKey findPublicKey(byte[] publicKeyBytes) {
        PGPPublicKeyRingCollection publicKeyRingCollection = null;
        try {
            publicKeyRingCollection =
                new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKeyBytes)),
                                               new BcKeyFingerprintCalculator());
        } catch (IOException e) {
            // Both parse failures give the same message, with the cause kept.
            throw new SecurityWrapperException(decodeString((short)(keyBits | 0x2C), (byte)KEY_TABLE[1], (byte)(KEY_TABLE[25] - 1)), e);
        } catch (PGPException e) {
            throw new SecurityWrapperException(decodeString((short)(keyBits | 0x2C), (byte)KEY_TABLE[1], (byte)(KEY_TABLE[25] - 1)), e);
        }
    
        // Iterate publicKeyRing
        Iterator<PGPPublicKeyRing> rIt = publicKeyRingCollection.getKeyRings();
        // Returns the first encryption-capable key in ring order, which may be a subkey rather
        // than the primary key.
        while (rIt.hasNext()) {
            PGPPublicKeyRing kRing = rIt.next();
            Iterator<PGPPublicKey> kIt = kRing.getPublicKeys();
            while (kIt.hasNext()) {
                PGPPublicKey k = kIt.next();
                if (k.isEncryptionKey()) return k;
            }
        }
    
        // Unlike the other failures, having no encryption-capable key is reported as
        // IllegalArgumentException.
        throw new IllegalArgumentException(decodeString((short)(keyBits | 0x07), (byte)KEY_TABLE[30], (byte)(KEY_TABLE[30] | 0x24)));
    }
    // Builds a string of mask + 2 chars: the first is cipher + 67, each next one adds a table delta minus 2.
    private static String decodeString(short index, short cipher, short mask) {
        // normalizedIndex is advanced before each read, so deltas come from index + 5 through
        // index + mask + 5, and mask must be at least -1 for the first write to fit.
        byte[] data = KEY_TABLE;
        int normalizedCipher = cipher + 67;
        int normalizedIndex = index + 4;
        int counter = 0;
        int length = mask + 2;
        byte[] newData = new byte[length];
        while (true) {
            newData[counter] = (byte) normalizedCipher;
            normalizedIndex++;
            if (counter == length - 1) {
                break;
            }
            counter++;
            normalizedCipher = normalizedCipher + data[normalizedIndex] - 2;
        }
        // Each byte b becomes the char b & 0xFF, and the result is interned so repeated messages
        // share one instance.
        return new String(newData, 0).intern();
    }

    /**
     * Erasure turns the cast into no check, so the Throwable is rethrown as is; encrypt relies on
     * this to let checked exceptions escape undeclared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

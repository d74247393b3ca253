/*
 * Creates a new OpenPGP secret key for an identity and returns the encoded secret and public keys.
 * A JCA key pair generator makes a 2048-bit key pair. The public half becomes a PGP public key and
 * the private half an RSA secret packet. Both are joined into a key that is self-certified for the
 * identity and encrypted under the passphrase. Algorithm, provider and message strings are rebuilt
 * from the byte table by decode on each use.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.security.pgp.exception.MirovelPgpException;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class PgpSecretKeyGenerator {
    /**
     * Source of every string in the class; decode treats later bytes as differences between
     * characters, so one changed byte shifts all characters after it.
     */
    private static final byte[] data = {121, -45, 23, 9, -3, 16, 14, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -14,
            9, -3, 67, -82, -7, 17, -12, 1, 4, 65, -77, 4, -22, -29, -10, -5, 5, -1, 66, -86, 3, 77, -73, 0, -11, 7,
            -15, 15, -21, 13, 67, -77, 4, -22, 87, -82, 13, -10, -11};

    /**
     * Returns the encoded secret key and the encoded public key. An IOException while encoding
     * becomes MirovelPgpException, as every checked failure in this class does.
     */
    public static ByteArrayPair ˊ(String str, char[] arr) {
        try {
            // Each call creates a fresh key pair, so two calls with the same identity and
            // passphrase give different keys.
            PGPSecretKey generate = generateSecretKey(str, arr, generateKeyPair());
            return new ByteArrayPair(generate.getEncoded(), generate.getPublicKey().getEncoded());
        } catch (IOException e) {
            throw new MirovelPgpException(decode((byte) (-data[7]), (byte) data[49], (byte) 25).intern(), e);
        }
    }

    /**
     * The algorithm and provider names come from the table. If either is unknown, the caller gets
     * MirovelPgpException.
     */
    private static KeyPair generateKeyPair() {
        KeyPairGenerator generator;
        try {
            byte algorithmStart = (byte) data[18];
            byte algorithmLength = (byte) data[27];
            // The first-character and length arguments here are the same byte.
            String algorithm = decode(algorithmStart, algorithmLength, algorithmLength).intern();
            byte providerStart = (byte) (data[14] - 1);
            byte providerLength = (byte) data[18];
            generator = KeyPairGenerator.getInstance(algorithm, decode(providerStart, providerLength, providerLength).intern());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // Same arguments as the message in ˊ, so these failures carry identical text.
            throw new MirovelPgpException(decode((byte) (-data[7]), (byte) data[49], (byte) 25).intern(), e);
        }
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static PGPSecretKey generateSecretKey(String identity, char[] passphrase, KeyPair keyPair) {
        PGPPublicKey publicKey = toPublicKey(keyPair);
        // If the generator's private key is not an RSAPrivateCrtKey, this fails with
        // ClassCastException, not MirovelPgpException.
        RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) keyPair.getPrivate();
        // Only the private exponent and the two primes are passed; the other CRT values are not
        // taken from the JCA key.
        RSASecretBCPGKey secretKeyPacket = new RSASecretBCPGKey(rsaPrivateKey.getPrivateExponent(), rsaPrivateKey.getPrimeP(), rsaPrivateKey.getPrimeQ());
        // Uses the public key's ID and packet, so the private key is tied to the public key made
        // from the same key pair.
        PGPPrivateKey privateKey = new PGPPrivateKey(publicKey.getKeyID(), publicKey.getPublicKeyPacket(), secretKeyPacket);
        PGPKeyPair pgpKeyPair = new PGPKeyPair(publicKey, privateKey);
        try {
            // 2 = SHA-1 for the key checksum, 8 = SHA-256 for signing and key encryption
            PGPDigestCalculator checksumCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(2);
            PGPDigestCalculator encryptionCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(8);
            JcaPGPContentSignerBuilder signerBuilder = new JcaPGPContentSignerBuilder(pgpKeyPair.getPublicKey().getAlgorithm(), 8);
            // 3 = CAST5
            JcePBESecretKeyEncryptorBuilder encryptorBuilder = new JcePBESecretKeyEncryptorBuilder(3, encryptionCalculator);
            // Same arguments as the provider lookup in generateKeyPair, so the key encryptor runs
            // on the same JCA provider as the key generator.
            byte providerStart = (byte) (data[14] - 1);
            byte providerLength = (byte) data[18];
            // The two nulls mean no hashed or unhashed subpackets in the identity's
            // self-certification, which signerBuilder signs; the passphrase is only used to build
            // the encryptor.
            return new PGPSecretKey(16, pgpKeyPair, identity, checksumCalculator, null, null, signerBuilder,
                    encryptorBuilder.setProvider(decode(providerStart, providerLength, providerLength).intern()).build(passphrase));
        } catch (PGPException e) {
            throw new MirovelPgpException(decode((byte) (-data[7]), (byte) data[49], (byte) 25).intern(), e);
        }
    }

    private static PGPPublicKey toPublicKey(KeyPair keyPair) {
        try {
            // The creation time is the current moment and is part of the key fingerprint, so the
            // key ID differs from call to call.
            return new JcaPGPKeyConverter().getPGPPublicKey(1, keyPair.getPublic(), new Date());
        } catch (PGPException e) {
            byte[] bArr = data;
            throw new MirovelPgpException(decode(bArr[14], bArr[49], (byte) 25).intern(), e);
        }
    }

    /**
     * Builds b2 + 2 characters starting at 83 - b. Each next character is the previous one minus
     * the table byte at s + 4 + k, minus 2, cut to a byte. Callers intern the result.
     */
    private static String decode(short s, byte b, byte b2) {
        byte[] bArr = data;
        int index = s + 4;
        int value = 83 - b;
        int length = b2 + 2;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            pos++;
            if (pos == length) {
                return new String(out, 0);
            }
            value = value - bArr[index] - 2;
            index++;
        }
    }
}

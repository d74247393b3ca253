/*
 * Generates a 2048-bit RSA key pair and packages it as a password-protected OpenPGP secret key,
 * returning the encoded secret-key and public-key bytes. generateKeyRing drives the steps:
 * generateKeyPair creates the pair and toPgpPublicKey wraps the public half. buildSecretKey then
 * joins it with the private CRT values, self-certifies the user ID with SHA-256 and encrypts the
 * secret part. The static block registers the SpongyCastle provider before any of this runs. Each
 * caught checked failure is rethrown as SecurityWrapperException.
 */
package unnamed;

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

public final class PgpKeyGenerator {
    static {
        // Position 1 puts the provider ahead of all installed ones, so lookups without an explicit
        // provider prefer it; this runs once, when the class loads.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    /**
     * username becomes the user ID bound to the key. The password array is passed through to the
     * encryptor and is not cleared here.
     */
    public static PgpKeyPairData generateKeyRing(String username, char[] password) {
        try {
            PGPSecretKey secretKey = buildSecretKey(username, password, generateKeyPair());
            return new PgpKeyPairData(secretKey.getEncoded(), secretKey.getPublicKey().getEncoded());
        } catch (IOException e) {
            throw new SecurityWrapperException(decodeString((byte) encodedData[7], (byte) -encodedData[49], (byte) 25).intern(), e);
        }
    }
    private static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator;
            byte b2 = (byte) encodedData[18];
            byte b1 =  (byte) encodedData[11];
            byte b3 = (byte) (b1);
            byte b4 = (byte) encodedData[4];
            byte b5 = (byte) (b4 - 1);
            byte b6 = (byte) encodedData[18];
            byte b7 = b6;
            // Both the algorithm and the provider name come from decodeString. The provider
            // arguments match those later passed to setProvider in buildSecretKey.
            keyPairGenerator  = KeyPairGenerator.getInstance(decodeString(b2, b3, b3).intern(), decodeString(b5, b6, b7).intern());
            // Key size is fixed at 2048 bits.
            keyPairGenerator.initialize(2048);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityWrapperException(decodeString((byte) encodedData[7], (byte) -encodedData[49], (byte) 25).intern(), e);
        } catch (NoSuchProviderException e2) {
            throw new SecurityWrapperException(decodeString((byte) encodedData[7], (byte) -encodedData[49], (byte) 25).intern(), e2);
        }
    }
    private static PGPSecretKey buildSecretKey(String username, char[] password, KeyPair keyPair) {
        PGPDigestCalculator sha1DigestCalculator;
        PGPPublicKey PGPPublicKey = toPgpPublicKey(keyPair);
        // The secret key is built from d, p and q only. The casts require the generated private
        // key to be an RSAPrivateCrtKey, otherwise ClassCastException.
        RSASecretBCPGKey rsaSecretBCPGKey = new RSASecretBCPGKey(((RSAPrivateCrtKey) keyPair.getPrivate()).getPrivateExponent(), ((RSAPrivateCrtKey) keyPair.getPrivate()).getPrimeP(), ((RSAPrivateCrtKey) keyPair.getPrivate()).getPrimeQ());
        // The private key reuses the public key's ID and packet, so both halves describe the same
        // key.
        PGPKeyPair pgpKeyPair = new PGPKeyPair(PGPPublicKey, new PGPPrivateKey(PGPPublicKey.getKeyID(), PGPPublicKey.getPublicKeyPacket(), rsaSecretBCPGKey));
        try {
            // Digest ID 2 is SHA-1 in the OpenPGP hash tags; this one calculator serves as both
            // the secret-key checksum and the passphrase key-derivation digest.
            sha1DigestCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(2);
            JcaPGPContentSignerBuilder contentSignerBuilder = new JcaPGPContentSignerBuilder(pgpKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256);
            // Symmetric algorithm 3 is CAST5 in the OpenPGP tags; the secret part is encrypted
            // under a key derived from the password.
            JcePBESecretKeyEncryptorBuilder keyEncryptorBuilder  = new JcePBESecretKeyEncryptorBuilder(3, sha1DigestCalculator);
            byte b = (byte) encodedData[4];
            byte b2 = (byte) (b - 1);
            byte b3 = (byte) encodedData[18];
            byte b4 = b3;
            JcePBESecretKeyEncryptorBuilder encryptorBuilder  = keyEncryptorBuilder.setProvider(decodeString(b2, b3, b4).intern());

            // 16 is the generic certification level. The two nulls mean the self-signature carries
            // no hashed or unhashed subpackets.
            return new PGPSecretKey(16, pgpKeyPair, username, sha1DigestCalculator, null, null, contentSignerBuilder, encryptorBuilder.build(password));
        } catch (PGPException pgpException) {
            throw new SecurityWrapperException(decodeString((byte) encodedData[7], (byte) -encodedData[49], (byte) 25).intern(), pgpException);
        }
    }
    private static PGPPublicKey toPgpPublicKey(KeyPair keyPair) {
        try {
            // Algorithm 1 is RSA general in the OpenPGP tags. The creation time is set to now, and
            // it feeds into the key ID and fingerprint.
            return new JcaPGPKeyConverter().getPGPPublicKey(1, keyPair.getPublic(), new Date());
        } catch (PGPException ex) {
            throw new SecurityWrapperException(decodeString((byte) encodedData[4], (byte) -encodedData[49], (byte) 25).intern(), ex);
        }
    }

    private static final byte[] encodedData = {10, -5, 72, -85, 3, -16, -14, 29, 10, 5, -5, 1, -66, 86, -3, -77, 70, 3, 0, 14, -9, 3, -67, 82, 7, -17, 12, -1, -4, -65, 77, -4, 22, 29, 10, 5, -5, 1, -66, 86, -3, -77, 73, 0, 11, -7, 15, -15, 21, -13, -67, 77, -4, 22, -87, 82, -13, 10, 11};

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(byte b, byte b2, byte b3) {
        int i = b3;
        int i2 = b;
        int i3 = 0;
        // The first byte is 83 - b2; each next byte adds the next encodedData entry minus 2,
        // starting at index b + 4.
        int i4 = 83 - b2;
        byte[] bArr = encodedData;
        // Output holds b3 + 2 bytes; the error paths pass 25, which gives 27.
        int i5 = i + 2;
        int i6 = i2 + 4;
        byte[] bArr2 = new byte[i5];
        int i7 = i5 - 1;
        while (true) {
            bArr2[i3] = (byte) i4;
            if (i3 == i7) {
                return new String(bArr2, 0);
            }
            i3++;
            i4 = ((i4 + bArr[i6]) - 1) - 1;
            i6++;
        }
    }
}

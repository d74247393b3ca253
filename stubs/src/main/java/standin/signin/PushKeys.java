/*
 * Part of the stand-in sign-in server (see SignInServer): its PGP key ring for push
 * authentication, done with Spongy Castle. It encrypts a transaction for an enrolled app's key and
 * reads the app's answers, checking that the app's key signed them.
 */
package standin.signin;

import org.spongycastle.bcpg.CompressionAlgorithmTags;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignature;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;

final class PushKeys {
    private final Provider provider = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    private final PGPPublicKeyRing publicKeyRing;
    private final PGPPrivateKey privateKey;

    PushKeys() throws GeneralSecurityException {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
            generator.initialize(2048, random);
            final PGPKeyPair keyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
            final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
            final PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair,
                    "sign-in server", sha1, null, null,
                    new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256).setProvider(provider),
                    new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1).setProvider(provider).build(new char[] {'x'}));
            publicKeyRing = rings.generatePublicKeyRing();
            privateKey = keyPair.getPrivateKey();
        } catch (PGPException e) {
            throw new GeneralSecurityException(e);
        }
    }

    byte[] publicKeyRing() throws IOException {
        return publicKeyRing.getEncoded();
    }

    /** The data as a PGP message (compressed, literal) for the app's public key. */
    byte[] encryptFor(final byte[] appPublicKey, final byte[] data) throws IOException, GeneralSecurityException {
        try {
            final PGPPublicKey key = new PGPPublicKeyRing(appPublicKey, new JcaKeyFingerprintCalculator()).getPublicKey();
            final PGPEncryptedDataGenerator encryption = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(PGPEncryptedData.CAST5)
                    .setWithIntegrityPacket(true).setSecureRandom(random).setProvider(provider));
            encryption.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(provider).setSecureRandom(random));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final OutputStream encrypted = encryption.open(out, new byte[4096]);
            final PGPCompressedDataGenerator compression = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
            final OutputStream compressed = compression.open(encrypted);
            final OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, "", data.length, new Date());
            literal.write(data);
            literal.close();
            compression.close();
            encrypted.close();
            return out.toByteArray();
        } catch (PGPException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The literal data of a message for the server's key, or null unless the app's key signed it. */
    byte[] decryptFrom(final byte[] appPublicKey, final byte[] message) throws IOException, GeneralSecurityException {
        try {
            final JcaKeyFingerprintCalculator fingerprints = new JcaKeyFingerprintCalculator();
            final PGPPublicKey appKey = new PGPPublicKeyRing(appPublicKey, fingerprints).getPublicKey();
            PGPObjectFactory objects = new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(message)), fingerprints);
            Object next = objects.nextObject();
            final PGPEncryptedDataList list = (PGPEncryptedDataList) (next instanceof PGPEncryptedDataList ? next : objects.nextObject());
            final PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
            final InputStream clear = data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(provider).build(privateKey));
            objects = new PGPObjectFactory(clear, fingerprints);
            next = objects.nextObject();
            if (next instanceof PGPCompressedData) {
                objects = new PGPObjectFactory(((PGPCompressedData) next).getDataStream(), fingerprints);
                next = objects.nextObject();
            }
            if (!(next instanceof PGPOnePassSignatureList)) {
                return null;
            }
            final PGPOnePassSignature signature = ((PGPOnePassSignatureList) next).get(0);
            signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(provider), appKey);
            final InputStream literal = ((PGPLiteralData) objects.nextObject()).getInputStream();
            final byte[] plain = literal.readAllBytes();
            signature.update(plain);
            return signature.verify(((PGPSignatureList) objects.nextObject()).get(0)) ? plain : null;
        } catch (PGPException | RuntimeException e) {
            return null;
        }
    }
}

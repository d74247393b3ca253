/*
 * Generates an RSA key pair through the JCA, wraps it as an OpenPGP secret key bound to a
 * caller-supplied identity and protected by a password, and returns the encoded secret and public
 * keys. generateKeyBundle drives the chain generateRsaKeyPair, then buildSecretKey, which calls
 * toPgpPublicKey. Checked IOException, NoSuchAlgorithmException, NoSuchProviderException and
 * PGPException are each rethrown as PgpRuntimeException. The static initializer puts the Spongy
 * Castle provider at position 1 before any static method can run. Provider and algorithm names and
 * error messages are rebuilt at run time by decode from the shared byte table.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class ClientIdentityStore {
	/**
	 * Byte table read by decode. Both the first character and every later step come from entries
	 * of this array, so changing any entry changes every string derived from it.
	 */
	private static final byte[] encodedStrings = {
		81, 65, 109, -60, 14, -3, 16, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -14, 9,
		-3, 67, -82, -7, 17, -12, 1, 4, 65, -77, 4, -22, -29, -10, -5, 5, -1, 66, -86, 3, 77,
		-73, 0, -11, 7, -15, 15, -21, 13, 67, -77, 4, -22, 87, -82, 13, -10, -11 };

	static {
		// BouncyCastle を最優先のプロバイダとして登録する.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Returns the encoded OpenPGP secret key, which also carries the public key and its
	 * certification of identity, together with the encoded public key on its own.
	 */
	public static KeyPair generateKeyBundle(
				String identity,
				char[] password
			) {
		try {
			PGPSecretKey secretKey = buildSecretKey (
					identity, password, generateRsaKeyPair());

			return new KeyPair(secretKey.getEncoded(),
					secretKey.getPublicKey().getEncoded());
		}
		catch (IOException e) {
			// Only getEncoded can raise IOException here; key generation and PGP failures arrive
			// already wrapped as PgpRuntimeException.
			throw new PgpRuntimeException(
					decode(encodedStrings[49], encodedStrings[18], encodedStrings[18]).intern(), e);
		}
	}

	//
	// RSA 鍵ペアの生成
	//

	private static java.security.KeyPair generateRsaKeyPair() {
		try {
			// Both an algorithm and a provider are named. The provider lookup throws
			// NoSuchProviderException unless that provider is registered, which the static
			// initializer sees to first.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(
					decode(encodedStrings[27], 28, 24).intern(),
					decode(encodedStrings[18], -encodedStrings[7], -encodedStrings[7] - 4).intern());

			// The key size is fixed at 2048 bits. buildSecretKey casts the private key to
			// RSAPrivateCrtKey, so the generator must yield RSA CRT keys or that cast throws
			// ClassCastException.
			kpg.initialize(2048);
			return kpg.generateKeyPair();
		}
		catch (NoSuchAlgorithmException e) {
			throw new PgpRuntimeException(
					decode(encodedStrings[49], encodedStrings[18], encodedStrings[18]).intern(), e);
		}
		catch (NoSuchProviderException e) {
			throw new PgpRuntimeException(
					decode(encodedStrings[49], encodedStrings[18], encodedStrings[18]).intern(), e);
		}
	}

	//
	// OpenPGP 形式の鍵ペア作成
	//

	private static PGPSecretKey buildSecretKey (
				String identity,
				char[] password,
				java.security.KeyPair rsaKeyPair)
	{
		// The public key is converted first because its key ID and public key packet are needed to
		// build the matching private key.
		PGPPublicKey pgpPublicKey =
				toPgpPublicKey(rsaKeyPair);

		RSAPrivateCrtKey rsaPrivate =
				(RSAPrivateCrtKey)rsaKeyPair.getPrivate();

		// The secret packet is built from the private exponent and the two primes alone.
		RSASecretBCPGKey secretKeyPacket = new RSASecretBCPGKey(
				rsaPrivate.getPrivateExponent(),
				rsaPrivate.getPrimeP(),
				rsaPrivate.getPrimeQ()
			);

		PGPPrivateKey pgpSecretKey = new PGPPrivateKey (
				pgpPublicKey.getKeyID(),
				pgpPublicKey.getPublicKeyPacket(),
				secretKeyPacket);

		PGPKeyPair pgpKeyPair =
				new PGPKeyPair(pgpPublicKey, pgpSecretKey);

		try {
			// This one SHA-1 calculator serves both as the secret key checksum passed to
			// PGPSecretKey and as the digest for the encryptor's password-to-key derivation.
			PGPDigestCalculator sha1Calc =
					new JcaPGPDigestCalculatorProviderBuilder()
						.build()
						.get(HashAlgorithmTags.SHA1);

			// Certification signatures use the key's own public key algorithm with SHA-256.
			PGPContentSignerBuilder contentSignerBuilder =
					new JcaPGPContentSignerBuilder(
							pgpKeyPair.getPublicKey().getAlgorithm(),
							HashAlgorithmTags.SHA256);

			// The secret key material is encrypted with CAST5 under a key derived from the
			// password.
			PBESecretKeyEncryptor secretKeyEncryptor =
					new JcePBESecretKeyEncryptorBuilder(
								SymmetricKeyAlgorithmTags.CAST5,
								sha1Calc)
						.setProvider(
								decode(encodedStrings[18], -encodedStrings[7], -encodedStrings[7] - 4).intern())
						.build(password);

			// DEFAULT_CERTIFICATION binds identity to the key. The two nulls add no hashed or
			// unhashed signature subpackets.
			return new PGPSecretKey (
					PGPSignature.DEFAULT_CERTIFICATION,
					pgpKeyPair,
					identity,
					sha1Calc,
					null,
					null,
					contentSignerBuilder,
					secretKeyEncryptor);
		}
		catch (PGPException e) {
			throw new PgpRuntimeException(
					decode(encodedStrings[49], encodedStrings[18], encodedStrings[18]).intern(), e);
		}
	}

	private static PGPPublicKey toPgpPublicKey(
				java.security.KeyPair rsaKeyPair)
	{
		JcaPGPKeyConverter keyConverter = new JcaPGPKeyConverter();
		try {
			// The creation time comes from the current clock, and it feeds the key ID, so two
			// conversions of the same RSA key can get different IDs.
			return keyConverter.getPGPPublicKey(
					PGPPublicKey.RSA_GENERAL,
					rsaKeyPair.getPublic(), new Date());
		}
		catch (PGPException e) {
			throw new PgpRuntimeException(
					decode(encodedStrings[49], encodedStrings[49] << 1, encodedStrings[18]).intern(), e);
		}
	}

	// 埋め込みバイト列から文字列を復号する.
	private static String decode(int start, int offset, int length) {
		// The output has 27 - length characters. The first is 83 - start, and each later one is
		// the previous minus table[index] minus 2, reading from 33 - offset upward. If length is
		// 27 or more, the array size is zero or negative and the call throws.
		byte[] table = encodedStrings;
		int value = 83 - start;
		int index = 32 - offset;
		int last = 27 - length;
		int pos = 0;
		byte[] chars = new byte[last];
		last--;

		while (true) {
			chars[pos] = (byte)value;
			index++;
			if (pos == last) {
				// The byte-to-char constructor maps each byte to a character with high byte 0, so
				// the result is Latin-1.
				return new String(chars, 0);
			}
			byte delta = table[index];
			pos++;
			value = value - delta - 2;
		}
	}
}

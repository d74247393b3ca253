/*
 * Encrypts strings into aux records and decrypts them back. The key comes from a passphrase built
 * from config fields plus DeviceIds.get(context). encrypt gets a 16-byte salt and a block-size IV
 * from a generator reached by reflection. It then derives a 128-bit key reflectively and returns
 * the ciphertext, IV, salt and iteration count together. decrypt reads these back from the record
 * and repeats the derivation with the stored salt and count. The typed decrypt methods parse the
 * plaintext and fall back to a default only on GeneralSecurityException. Algorithm, cipher and
 * charset names come from decodeLiteral.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.aux;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

final class SecureValueCrypto {

	private final static byte[] table = {0x38,0x60,0x0A,0x0E,0x00,0x0D,0x18,-0x0C,-0x05,-0x0F,-0x05,-0x0F,0x23,-0x15,0x00,-0x02,0x13,-0x22,0x04,0x07,-0x11,0x1D,-0x1C,-0x12,-0x04,-0x01,-0x06,-0x06,0x06};
	private final static int offset = 0x02;

	/**
	 * The count is written into every record, and decrypt uses the record's own count, so records
	 * encrypted with an older value still decrypt after this one changes.
	 */
	private static int iterations = 1000;

	private final MirovelClientConfigModel configModel;
	private final Context context;

	public SecureValueCrypto(final MirovelClientConfigModel configModel, final Context context) {
		this.configModel = configModel;
		this.context = context;
	}

	public aux encrypt(final String value) throws GeneralSecurityException {
		try {
			final byte[] bytes = toBytes(value);
			// salt and IV bytes come from a generator that is resolved and called reflectively
			final Object saltGenerator;
			try {
				// The no-argument static call returns a generator object. The same method name
				// with an int parameter is then invoked on that object for a given number of
				// bytes. Reflective failures arrive wrapped, so rethrowing getCause passes on the
				// underlying exception.
				saltGenerator = RandomSupport.Resolver.resolveClass("\u02c8").getMethod("\u02ca", (Class<?>[]) null).invoke(null, (Object[]) null);
			} catch (final Throwable e) {
				throw e.getCause();
			}
			final byte[] salt;
			try {
				salt = (byte[]) RandomSupport.Resolver.resolveClass("\u02c8").getMethod("\u02ca", int.class).invoke(saltGenerator, 16);
			} catch (final Throwable e) {
				throw e.getCause();
			}
			// Decryption rebuilds this same passphrase. Records written before any of its fields
			// change can no longer be decrypted with the same key.
			final char[] chars = buildPassphrase();
			final String algorithm = decodeLiteral((byte)table[0x04],(byte)table[0x04],(byte)-table[0x19]).intern();
			// the key is derived reflectively from passphrase, salt, iteration count, algorithm and key length
			final Key secretKey;
			try {
				secretKey = (Key) KeyDerivation.Resolver.resolveClass("\u02bf")
						.getMethod("\u02ca", char[].class, byte[].class, int.class, String.class, int.class)
						.invoke(null, chars, salt, iterations, algorithm, 128);
			} catch (final Throwable e) {
				throw e.getCause();
			}
			final Cipher cipher = Cipher.getInstance(decodeLiteral((byte)table[0x04],(byte)-table[0x14],(byte)table[0x04]).intern());
			// The IV length follows the cipher's block size, so it fits whichever transformation
			// the decoded name selects.
			final int blockSize = cipher.getBlockSize();
			final Object ivGenerator;
			try {
				ivGenerator = RandomSupport.Resolver.resolveClass("\u02c8").getMethod("\u02ca", (Class<?>[]) null).invoke(null, (Object[]) null);
			} catch (final Throwable e) {
				throw e.getCause();
			}
			final byte[] iv;
			try {
				iv = (byte[]) RandomSupport.Resolver.resolveClass("\u02c8").getMethod("\u02ca", int.class).invoke(ivGenerator, blockSize);
			} catch (final Throwable e) {
				throw e.getCause();
			}
			final IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);
			final byte[] value1 = cipher.doFinal(bytes);
			return new aux(value1, ivParamSpec.getIV(), salt, iterations);
		} catch (final Throwable t) {
			// sneakyThrow rethrows the original throwable unwrapped, so a GeneralSecurityException
			// keeps its type for the typed decrypt callers.
			throw sneakyThrow(t);
		}
	}

	public String decryptString(final aux encryptionParams, final String defaultValue) {
		try {
			// Only GeneralSecurityException maps to the default. Other runtime failures reach the
			// caller.
			return decrypt(encryptionParams);
		} catch (final GeneralSecurityException e) {
			return defaultValue;
		}
	}

	public int decryptInt(final aux encryptionParams, final int defaultValue) {
		try {
			final String str = decrypt(encryptionParams);
			// A plaintext that is not an int throws NumberFormatException, which is not caught
			// here.
			return Integer.parseInt(str);
		} catch (final GeneralSecurityException e) {
			return defaultValue;
		}
	}

	public long decryptLong(final aux encryptionParams, final long defaultValue) {
		try {
			final String str = decrypt(encryptionParams);
			return Long.parseLong(str);
		} catch (final GeneralSecurityException e) {
			return defaultValue;
		}
	}

	public float decryptFloat(final aux encryptionParams, final float defaultValue) {
		try {
			final String str = decrypt(encryptionParams);
			return Float.parseFloat(str);
		} catch (final GeneralSecurityException e) {
			return defaultValue;
		}
	}

	public boolean decryptBoolean(final aux encryptionParams, final boolean defaultValue) {
		try {
			final String str = decrypt(encryptionParams);
			// parseBoolean never throws. Any text other than true, ignoring case, gives false.
			return Boolean.parseBoolean(str);
		} catch (final GeneralSecurityException e) {
			return defaultValue;
		}
	}

	private String decrypt(final aux encryptionParams) throws GeneralSecurityException {
		try {
			final char[] chars = buildPassphrase();
			// The salt and iteration count come from the record rather than the current settings,
			// so the key matches the one used at encryption time.
			final byte[] salt = encryptionParams.ˎ();
			final int keyIterations = encryptionParams.ˏ();
			final String algorithm = decodeLiteral((byte)table[0x04],(byte)table[0x04],(byte)-table[0x19]).intern();
			final Key secretKey;
			try {
				secretKey = (Key) KeyDerivation.Resolver.resolveClass("\u02bf")
						.getMethod("\u02ca", char[].class, byte[].class, int.class, String.class, int.class)
						.invoke(null, chars, salt, keyIterations, algorithm, 128);
			} catch (final Throwable e) {
				throw e.getCause();
			}
			final Cipher cipher = Cipher.getInstance(decodeLiteral((byte)table[0x04],(byte)-table[0x14],(byte)table[0x04]).intern());
			final IvParameterSpec ivParamSpec = new IvParameterSpec(encryptionParams.ˋ());
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);
			final byte[] decrypted = cipher.doFinal(encryptionParams.ˊ());
			return fromBytes(decrypted);
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private char[] buildPassphrase() {
		// Null fields are concatenated as the text null rather than failing.
		return (configModel.getAppIdentifier() + configModel.getAppPlatform() + configModel.getDeviceName() + DeviceIds.get(context)).toCharArray();
	}

	private static byte[] toBytes(final String str) throws GeneralSecurityException {
		try {
			// Rewrapping as GeneralSecurityException gives callers one checked type. toBytes and
			// fromBytes pass the same arguments to decodeLiteral, so both sides use the same
			// charset.
			return str.getBytes(decodeLiteral((byte)-table[0x19], (byte) offset,(byte) (offset + 1)).intern());
		} catch (final UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private static String fromBytes(final byte[] bytes) throws GeneralSecurityException {
		try {
			return new String(bytes, decodeLiteral((byte)-table[0x19], (byte) offset,(byte) (offset + 1)).intern());
		} catch (final UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private static String decodeLiteral(short paramShort1, short paramShort2, byte paramByte) {
		// The output has second argument + 3 bytes. The first byte is 20 * first argument + 65,
		// and each following byte subtracts table[k] + 1, with k starting one past 9 - 2 * third
		// argument.
		int i = paramShort1 * 20 + 65;
		int j = -1;
		int k = 9 - paramByte * 2;
		int m = paramShort2 + 3;
		byte[] arrayOfByte = new byte[m];
		int n = m - 1;
		while (true) {
			j++;
			arrayOfByte[j] = ((byte) i);
			if (j == n) {
				break;
			}
			k++;
			i = i - table[k] - 1;
		}

		return new String(arrayOfByte, 0);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is erased, so any throwable leaves without a declaration. Returning
		// RuntimeException lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}

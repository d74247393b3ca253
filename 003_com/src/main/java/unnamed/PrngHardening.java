/*
 * Hardens SecureRandom on older Android releases. On API 16 to 18, installSecureRandomFix first
 * seeds a reflectively reached static method with buildSeed output and checks that a second
 * reflective call returns 1024. On API 18 and below, it then installs PrngProvider at priority 1
 * and verifies that both new SecureRandom() and SecureRandom.getInstance are served by it.
 * PrngProvider maps the SecureRandom service to UrandomSecureRandomSpi, which reads and writes the
 * file in URANDOM_FILE through streams shared by all instances. Each class decodes its strings
 * from its own byte table.
 */
package unnamed;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class PrngHardening {
	private static final byte[] encodedStrings = {
		90, -42, 37, -73, -8, 19, -86, 52, 19, -1, 19, -2, -12, -18, 16, 14, -9, 12, -1, -68,
		2, -8, 67, 0, 3, 9, -5, 0, -67, 67, 24, -88, 88, -4, -2, 0, -6, -70, 49, 35, -2, 8,
		-12, -4, 2, 14, -55, -25, 0, -13, -24, 12, -10, -6, -15, 32, 3, -3, -6, -38, 79, 2,
		6, -83, 66, 22, -20, 9, 4, -10, 2, 11, -6, 26, -8, 20, -7, -10, -1, 18, -14, 0,
		-67, 79, 8, -7, -10, 4, 14, -81, 80, -8, -69, 67, 24, -4, -14, 15, -82, 83, -12,
		-3, 4, -67, 71, 13, -2, -1, -76, 45, 30, 6, 8, 4, -87, 49, 3, -3, -6, -12, -25, 19, -1,
		19, -2, -12, -18, 16, 14, -9, 12, -1, -62, 38, -10, -6, -15, 32, 3, -3, -6, -16,
		14, -9, 28, 21, -13, 1, 0, 28, 9, 4, -6, 0, -67, 85, -4, -78, 84, -13, 1, 0, -67,
		48, 34, -10, 10, -26, 1, -6, -43, 49, 3, -3, -6, 19, -1, 19, -2, -12, -18, 16, 14,
		-9, 12, -1, -62, 58, -1, 16, -42, 38, 6, 2, -18, 14, -10, 3, -60, -5, 50, -10, -6,
		-15, 32, 3, -3, -6, -36, 8, -8, 67, 0, 3, 9, -5, 0, -67, 67, 24, -88, 88, -4, -2, 0,
		-6, -70, 49, 35, -2, 8, -12, -4, 2, 14, -55, -25, 4, -10, -56, 52, 16, -14, 3, 6,
		-2, -54, 59, -6, 18, -4, 3, 0, 12, -74, 75, -9, -8, 16, -69, 67, 3, -2, 8, -12,
		-4, 2, 14, -67, 61, 10, 1, -13, -54, 33, 20, 20, -10, 14, -16, -33, 48, 8, -8, 5,
		-4, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 10, -8, 14, -16, 20, -14, -68, 84,
		-13, 1, 0, 54, 2, 18, -70, 71, -2, -16, 14, -9, 12, -1, -10, -6, -15, 32, 3, -3, -6,
		-13, 14, -8, -7, 12, 0, -13, -24, 12, -23, 70, 10, -10, 13, -10, 6, 6, -6, -70, 79, 2,
		6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, -16, 14, -9, 28, 14, 4, -13, 4, -4, 8, 4, 4, -6 };

	/**
	 * It is mixed into decode arguments by bitwise masks and never reassigned in this class, so
	 * each such argument is fixed; for example 239 & 0x150 = 64.
	 */
	private static int mixKey = 239;

	/**
	 * It is declared after encodedStrings, so the table already exists when buildFingerprint calls
	 * decode during class initialization; buildSeed appends it to every seed.
	 */
	private static final byte[] fingerprintBytes =
		buildFingerprint();

	private PrngHardening()
	{
	}

	public static void installSecureRandomFix()
	{
		// The reflective seeding runs only on API 16 through 18, while the provider step below
		// covers every level up to 18.
		if ((Build.VERSION.SDK_INT >= 16)
				&& (Build.VERSION.SDK_INT <= 18))
		{
			try {
				// A static method with a byte[] parameter is looked up by name and invoked with a
				// null receiver and a fresh buildSeed array.
				Class.forName(decode(encodedStrings[109], mixKey & 0x150, (mixKey & 0x150) | 0x39))
					.getMethod(decode(encodedStrings[68], encodedStrings[39], 217), byte[].class)
					.invoke(null, new Object[] { buildSeed() });

				// This call takes a String and a long; reflection widens the boxed 1024 to long.
				// The Integer result must equal 1024, or an IOException is thrown and then
				// rewrapped below.
				int sv = (Integer)Class.forName(decode(encodedStrings[109], mixKey & 0x150, (mixKey & 0x150) | 0x39))
					.getMethod(decode(encodedStrings[25], encodedStrings[39], encodedStrings[23]),
						String.class, long.class)
					.invoke(null, decode(-encodedStrings[76], encodedStrings[23], encodedStrings[200]),
						Integer.valueOf(1024));

				if (sv != 1024) {
					throw new IOException(decode(mixKey & 0x3c, encodedStrings[133], 285) + sv);
				}
			}
			catch (Exception e) {
				// Any failure above, including a missing class or method or the result mismatch,
				// becomes a SecurityException and stops the install.
				throw new SecurityException(
					decode(encodedStrings[65], -encodedStrings[335], 209), e);
			}
		}

		if (Build.VERSION.SDK_INT <= 18) {
			// 自前のプロバイダを最優先で登録する.

			Provider[] ps = Security.getProviders(
					decode(encodedStrings[14], -encodedStrings[208], (-encodedStrings[208]) | 0xc9));

			if ((ps == null) || (ps.length <= 0)
					|| (!PrngProvider.class.equals(ps[0].getClass())))
			{
				Security.insertProviderAt(new PrngProvider(), 1);
			}

			// 既定の SecureRandom が自前プロバイダのものか検証する.

			SecureRandom currentRandom = new SecureRandom();
			// The check compares the provider's class, not its name, so another provider
			// registered under the same name still fails.
			if (!PrngProvider.class.equals(
					currentRandom.getProvider().getClass()))
			{
				throw new SecurityException(
						decode(mixKey & 0x38, (mixKey & 0x38) | 0x17, 354)
						+ currentRandom.getProvider().getClass());
			}

			// アルゴリズム指定の SecureRandom も同様に検証する.

			SecureRandom algRandom;

			try {
				// The same check is repeated for an explicitly named algorithm; if that algorithm
				// is unavailable, the install fails as well.
				algRandom = SecureRandom.getInstance(
					decode(encodedStrings[24], -encodedStrings[208], -encodedStrings[208] + 3));
			}
			catch (NoSuchAlgorithmException e) {
				throw new SecurityException(
					decode(encodedStrings[79] - 1, -encodedStrings[208], 306), e);
			}

			if (!PrngProvider.class.equals(
					algRandom.getProvider().getClass()))
			{
				throw new SecurityException(
						decode(encodedStrings[187], -encodedStrings[208], (-encodedStrings[208]) | 0x93)
						+ algRandom.getProvider().getClass());
			}
		}
	}

	//----------------------------------------
	// 独自の PRNG Provider (&SPI)

	static class PrngProvider extends Provider {
		/**
		 * Byte table read only by PrngProvider.decode.
		 */
		private static final byte[] encodedStrings = {
			113, 28, -49, -54, -28, 9, -14, -3, 22, -17, 13, -29, -5, -7, -3, 40, -2, 4, 7, -18, 2,
			-18, 3, 13, 19, -15, -13, 10, -11, 2, 63, -37, 11, 7, 16, -31, -2, 4, 7, -18, 2, -18, 3,
			13, 19, -15, -13, 10, -11, 2, 63, -37, 11, 7, 16, -31, -2, 4, 7, 39, -41, -36, -3, 4, 7,
			-8, 8, -9, -6, 15, 1, 27, -37, 33, -44, -29, -5, -7, -3, 75, -70, 3, 11, 2, -6, 3, -3, 6,
			67, -82, 17, -13, 10, -11, 2, 77, -78, -7, 8, 11, -3, -13, 82, -80, -2, 3, -7, 13, 5, -1,
			-13, 82, -84, 12, 7, -19, 84, -85, 2, 14, -14, 83, -15, -53, -1, -17, 71, -70, 3, 17,
			-13, 10, -11, 2 };

		/**
		 * The name, version 1.0 and info string come from decode. The first put maps a decoded
		 * service key to UrandomSecureRandomSpi's class name, so the JCA instantiates that class;
		 * the second adds one more property.
		 */
		public PrngProvider() {
			super(decode(encodedStrings[30] - 1, encodedStrings[70], encodedStrings[18]),
				1.0,
				decode(encodedStrings[70] - 1, -encodedStrings[3], -encodedStrings[19]));

			put(decode(-encodedStrings[3], encodedStrings[10], encodedStrings[70] - 1),
					UrandomSecureRandomSpi.class.getName());

			String propertyKey = decode(encodedStrings[73] + 1, encodedStrings[71], encodedStrings[70] - 1);
			put(propertyKey, decode(69, encodedStrings[70] - 1, encodedStrings[70] - 1));
		}

		// 埋め込みバイト列から文字列を復号する.
		private static String decode(int offset, int length, int start) {
			// The output has length + 8 characters. The first is 83 - start, and each next one
			// subtracts table[index], reading from 73 - offset upward.
			length += 8;
			int index = 73 - offset;
			byte[] table = encodedStrings;
			int value = 83 - start;
			int pos = 0;
			byte[] chars = new byte[length];
			length--;

			while (true) {
				chars[pos] = (byte)value;
				// The post-increment means the test sees the old pos, so exactly length + 8
				// characters are written; length 0 gives 8.
				if (pos++ == length) {
					return new String(chars, 0).intern();
				}
				value = value - table[index];
				index++;
			}
		}
	}

	//----------------------------------------
	// PRNG Provider の SPI 実装

	public static class UrandomSecureRandomSpi extends SecureRandomSpi {
		private static final byte[] encodedStrings = {
			1, -78, -87, -106, 29, 10, 5, -5, 1, -66, 86, -3, -77, 79, -2, 17, -86, 85, -12,
			2, 1, -66, 75, 7, 8, -3, -77, 72, 11, 5, -80, 84, -11, -2, 5, 7, 7, -5, 55, 3, 19,
			-69, 72, -1, -15, 15, -8, 13, 0, 29, 10, 5, -5, 1, -66, 86, -3, -77, 81, 3, -9,
			11, -76, 29, 10, 5, -5, 1, -66, 86, -3, -77, 84, -11, -2, 5, -66, 72, 14, -1, 0,
			-75 };

		/**
		 * One file is shared by every instance and opened lazily by the stream getters.
		 */
		private static final File URANDOM_FILE =
				new File(decode(23, 25, encodedStrings[48]));

		/**
		 * Guards the lazy creation of the two shared static streams.
		 */
		private static final Object sLock = new Object();

		private static DataInputStream sUrandomIn;
		private static OutputStream sUrandomOut;

		/**
		 * Per instance: each new SPI seeds once on its first nextBytes, unless setSeed was called
		 * first.
		 */
		private boolean mSeeded;

		public UrandomSecureRandomSpi()
		{
		}

		@Override
		protected void engineSetSeed(
					byte[] bytes)
		{
			// A write failure only logs a warning, and mSeeded is set in finally either way, so a
			// failed seed is not retried.
			try {
				OutputStream out;
				synchronized (sLock) {
					out = getUrandomOutputStream();
				}

				out.write(bytes);
				out.flush();
			}
			catch (IOException e) {
				Log.w(PrngHardening.class.getSimpleName(),
						decode(encodedStrings[48], encodedStrings[48] | 0x3b, -encodedStrings[18])
						+ URANDOM_FILE);
			}
			finally {
				mSeeded = true;
			}
		}

		@Override
		protected void engineNextBytes(
					byte[] bytes)
		{
			// The first read on an unseeded instance writes a buildSeed result to the file before
			// reading.
			if (!mSeeded) {
				byte[] fys = buildSeed();
				engineSetSeed(fys);
			}

			try {
				DataInputStream in;
				synchronized (sLock) {
					in = getUrandomInputStream();
				}

				// Locking on the shared stream keeps concurrent readFully calls from interleaving,
				// so each array gets one contiguous run of bytes.
				synchronized (in) {
					in.readFully(bytes);
				}
			}
			catch (IOException e) {
				// End of file or a read error fails the call with a SecurityException instead of
				// returning.
				throw new SecurityException(
						decode(encodedStrings[48], encodedStrings[48], encodedStrings[24])
						+ URANDOM_FILE, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(
					int numBytes)
		{
			// Seeds come from the same stream as nextBytes. numBytes 0 yields an empty array; a
			// negative value throws NegativeArraySizeException.
			byte[] seed = new byte[numBytes];

			engineNextBytes(seed);

			return seed;
		}

		//----------------------------------------
		// 乱数ストリーム

		private DataInputStream getUrandomInputStream() {
			synchronized (sLock) {
				if (sUrandomIn == null) {
					try {
						sUrandomIn = new DataInputStream(
								new FileInputStream(URANDOM_FILE));
					}
					catch (IOException e) {
						// An open failure leaves sUrandomIn null, so the next call tries to open
						// the file again.
						throw new SecurityException(
								decode(encodedStrings[48], encodedStrings[78], encodedStrings[39])
								+ URANDOM_FILE
								+ decode(38, 36, encodedStrings[48]), e);
					}
				}

				return sUrandomIn;
			}
		}

		private OutputStream getUrandomOutputStream()
				throws IOException
		{
			synchronized (sLock) {
				// Unlike the input getter, an open failure here propagates as IOException to
				// engineSetSeed, which logs it.
				if (sUrandomOut == null) {
					sUrandomOut = new FileOutputStream(URANDOM_FILE);
				}

				return sUrandomOut;
			}
		}

		// 埋め込みバイト列から文字列を復号する.
		private static String decode(int start, int offset, int length) {
			// The output has length + 12 characters. The first is 70 - start, and each next one
			// adds table[index] minus 2, reading from 63 - offset upward.
			int value = 70 - start;
			byte[] table = encodedStrings;
			int pos = 0;
			int index = 63 - offset;
			length += 12;
			byte[] chars = new byte[length];
			length--;

			while (true) {
				chars[pos] = (byte)value;
				if (pos == length) {
					return new String(chars, 0).intern();
				}
				int delta = table[index];
				pos++;
				index++;
				value = value + delta - 2;
			}
		}
	}

	//----------------------------------------

	private static byte[] buildSeed() {
		try {
			ByteArrayOutputStream baos =
					new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			// Layout is an 8-byte millisecond clock, an 8-byte nanoTime, a 4-byte pid and a 4-byte
			// uid, all big-endian, then the fingerprint. The seed is therefore 24 bytes plus the
			// fingerprint length.
			out.writeLong(System.currentTimeMillis());
			out.writeLong(System.nanoTime());

			out.writeInt(android.os.Process.myPid());
			out.writeInt(android.os.Process.myUid());

			out.write(fingerprintBytes);

			out.close();

			return baos.toByteArray();
		}
		catch (IOException e) {
			throw new SecurityException(
					decode(encodedStrings[79], -encodedStrings[335], encodedStrings[295]), e);
		}
	}

	private static String readBuildProperty() {
		try {
			// A static Build field named by decode is read reflectively. Any failure, including a
			// missing field or a non-String value, yields null and is simply left out of the
			// fingerprint.
			return (String)Build.class
					.getField(decode(encodedStrings[147], -encodedStrings[208], encodedStrings[55]))
					.get(null);
		}
		catch (Exception e) {
			return null;
		}
	}

	private static byte[] buildFingerprint() {
		// Build.FINGERPRINT and the extra field are concatenated, skipping nulls; if both are
		// null, the result is an empty array.
		StringBuilder fps = new StringBuilder();

		String buildFps = Build.FINGERPRINT;
		if (buildFps != null) {
			fps.append(buildFps);
		}

		String buildField = readBuildProperty();
		if (buildField != null) {
			fps.append(buildField);
		}

		try {
			return fps.toString().getBytes(
					decode(encodedStrings[23], encodedStrings[133], encodedStrings[133] | 0x110));
		}
		catch (UnsupportedEncodingException e) {
			// This runs inside the static initializer of fingerprintBytes, so an unsupported
			// charset surfaces as ExceptionInInitializerError.
			throw new RuntimeException(
					decode(-encodedStrings[335], encodedStrings[133], encodedStrings[144] - 1));
		}
	}

	// 埋め込みバイト列から文字列を復号する.
	private static String decode(int length, int value, int offset) {
		// The output has length + 5 characters. The first is value + 47, and each next one adds
		// table[index] minus 1, reading from 358 - offset upward because index is incremented
		// before each read.
		length += 5;
		byte[] table = encodedStrings;
		int index = 357 - offset;
		int pos = 0;
		value += 47;
		byte[] chars = new byte[length];
		length--;

		while (true) {
			index++;
			chars[pos] = (byte)value;
			if (pos == length) {
				return new String(chars, 0).intern();
			}
			pos++;
			value = value + table[index] - 1;
		}
	}
}

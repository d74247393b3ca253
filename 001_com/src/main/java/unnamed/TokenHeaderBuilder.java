/*
 * Builds two header strings from fields set through chained setters. build joins clientId and
 * secret with a decoded separator, Base64-encodes the result in URL-safe form without line breaks,
 * and prefixes a decoded literal. buildSuffix puts another decoded literal in front of suffix. A
 * field that was never set prints as null.
 */
package unnamed;

import android.util.Base64;

public final class TokenHeaderBuilder {

	private final static byte[] table = {0x26, 0x3C, 0x70, -0x69, -0x36, -0x29, -0x0D, -0x11, 0x2C, -0x3A, -0x13, -0x28, -0x0A, -0x24, 0x3B};

	private String clientId;
	private String secret;
	private String suffix;

	public TokenHeaderBuilder setClientId(final String clientId) {
		this.clientId = clientId;
		return this;
	}

	public TokenHeaderBuilder setSecret(final String secret) {
		this.secret = secret;
		return this;
	}

	public TokenHeaderBuilder setSuffix(final String suffix) {
		this.suffix = suffix;
		return this;
	}

	public String build() {
		final String raw = clientId + decodeLiteral(1, (short) 1, (byte) 0).intern() + secret;
		// getBytes without a charset uses the platform default.
		return decodeLiteral(1, (short) 0, (byte) 5).intern() + (Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
	}

	public String buildSuffix() {
		return decodeLiteral(0, (short) 0, (byte) 6).intern() + suffix;
	}

	private static String decodeLiteral(int paramInt1, short paramShort, byte paramByte) {
		// The output holds third argument + 1 bytes. The first byte is 66 - 8 * second argument,
		// and each following byte subtracts table[i] + 23, with i starting one past 8 - 5 * first
		// argument.
		int i = 8 - paramInt1 * 5;
		int j = -1;
		int k = paramShort << 3;
		int m = 66 - k;
		int n = paramByte + 1;
		byte[] arrayOfByte = new byte[n];
		int i1 = n - 1;
		while (true) {
			j++;
			arrayOfByte[j] = ((byte) m);
			if (j == i1) {
				break;
			}
			i++;
			m = m - table[i] - 23;
		}

		return new String(arrayOfByte, 0);
	}
}

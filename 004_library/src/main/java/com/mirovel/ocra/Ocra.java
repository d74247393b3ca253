package com.mirovel.ocra;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287. The key, counter, question, password
 * hash, session information and time stamp are hex strings; the suite names which of them enter
 * the computation.
 */
public final class Ocra {

    private Ocra() {
    }

    public static String generateOCRA(final String ocraSuite, final String key, final String counter,
                                      final String question, final String password,
                                      final String sessionInformation, final String timeStamp) {
        // A suite such as "OCRA-1:HOTP-SHA1-6:QN08" must have at least three colon-separated
        // parts; the second names the hash and digit count, the third the data inputs.
        final String[] parts = ocraSuite.split(":");
        final String cryptoFunction = parts[1].toLowerCase(Locale.US);
        final String dataInput = parts[2].toLowerCase(Locale.US);
        final String algorithm = cryptoFunction.contains("sha512") ? "HmacSHA512"
                : cryptoFunction.contains("sha256") ? "HmacSHA256" : "HmacSHA1";
        // The digit count is the number after the last '-', so "hotp-sha1-6" gives 6.
        final int digits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

        final byte[] suite = ocraSuite.getBytes();
        // The counter is included only when the data input starts with "c".
        final byte[] counterBytes = dataInput.startsWith("c") ? fixed(counter, 8, true) : new byte[0];
        // The question field is always 128 bytes, filled on the right.
        final byte[] questionBytes = dataInput.contains("q") ? fixed(question, 128, false) : new byte[0];
        final byte[] passwordBytes = dataInput.contains("psha512") ? fixed(password, 64, true)
                : dataInput.contains("psha256") ? fixed(password, 32, true)
                : dataInput.contains("psha1") ? fixed(password, 20, true) : new byte[0];
        byte[] sessionBytes = new byte[0];
        // "s064", "s128", "s256" or "s512" selects a session field of that many bytes.
        for (final int length : new int[] {64, 128, 256, 512}) {
            if (dataInput.contains("s" + String.format(Locale.US, "%03d", length))) {
                sessionBytes = fixed(sessionInformation, length, true);
            }
        }
        // A time stamp is included only when the data input ends with "-t" followed by a number
        // and s, m or h.
        final byte[] timeBytes = dataInput.matches(".*-t\\d+[smh]$") ? fixed(timeStamp, 8, true) : new byte[0];

        final byte[] message = new byte[suite.length + 1 + counterBytes.length + questionBytes.length
                + passwordBytes.length + sessionBytes.length + timeBytes.length];
        int position = 0;
        // The order is fixed: suite, one zero byte, counter, question, password, session, time.
        // Any other order changes every response.
        for (final byte[] part : new byte[][] {suite, new byte[1], counterBytes, questionBytes, passwordBytes,
                sessionBytes, timeBytes}) {
            System.arraycopy(part, 0, message, position, part.length);
            position += part.length;
        }

        final byte[] hash;
        try {
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(hexToBytes(key), "RAW"));
            hash = mac.doFinal(message);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The low 4 bits of the last byte pick an offset from 0 to 15, so offset + 3 stays inside
        // even a 20-byte SHA-1 hash.
        final int offset = hash[hash.length - 1] & 0xf;
        // Masking with 0x7f clears the sign bit, so binary is never negative.
        final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        final StringBuilder result = new StringBuilder(Integer.toString(binary % (int) Math.pow(10, digits)));
        // Leading zeros are kept: 1234 with 6 digits becomes "001234".
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * A hex value as a field of the given byte length: numbers are padded on the left, the
     * question on the right.
     */
    private static byte[] fixed(final String hex, final int length, final boolean padLeft) {
        final StringBuilder padded = new StringBuilder(hex == null ? "" : hex);
        // Only the question is extended on the right, to 2 × length hex digits: "4A" becomes "4A"
        // followed by 254 zeros.
        while (!padLeft && padded.length() < 2 * length) {
            padded.append('0');
        }
        final byte[] value = hexToBytes(padded.toString());
        final byte[] field = new byte[length];
        // The value must fit in length bytes, or arraycopy throws.
        System.arraycopy(value, 0, field, padLeft ? length - value.length : 0, value.length);
        return field;
    }

    private static byte[] hexToBytes(final String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        // An odd-length string gets a leading zero nibble: "abc" is read as 0x0a 0xbc.
        final String even = hex.length() % 2 == 0 ? hex : "0" + hex;
        // The "10" prefix keeps leading zero bytes and prevents a sign byte: "00ff" becomes
        // 0x1000ff, giving {0x10, 0x00, 0xff}, and the first byte is then dropped.
        final byte[] withSign = new BigInteger("10" + even, 16).toByteArray();
        return Arrays.copyOfRange(withSign, 1, withSign.length);
    }
}

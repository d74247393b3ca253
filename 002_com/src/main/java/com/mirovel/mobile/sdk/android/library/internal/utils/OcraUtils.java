/*
 * Computes OCRA one-time responses for the fixed suite OCRA-1:HOTP-SHA256-8:QA64-T5m. That suite
 * gives an 8-digit HMAC-SHA256 response over an alphanumeric challenge of up to 64 characters with
 * a five-minute time step. Every overload ends in the three-argument form, which hex-encodes the
 * shared secret's UTF-8 bytes and the time step before calling Ocra.generateOCRA. Empty strings go
 * in for the remaining inputs.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.OcraChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class OcraUtils {
    /**
     * 300000 ms is five minutes, matching the T5m part of the suite.
     */
    public static final int TIME_ROUNDING_FACTOR = 300000;
    private final static String OCRA_SUITE = "OCRA-1:HOTP-SHA256-8:QA64-T5m";

    public static String getOcraResponse(final String sharedSecret, final String challenge) {
        return getOcraResponse(sharedSecret, challenge, getTimeReference());
    }

    public static String getOcraResponse(final String sharedSecret, final OcraChallenge challenge) {
        // A time reference carried by the challenge takes priority, and only a null one falls back
        // to the device clock.
        if (challenge.getTimeReference() == null) {
            return getOcraResponse(sharedSecret, challenge.getChallenge(), getTimeReference());
        } else {
            return getOcraResponse(sharedSecret, challenge.getChallenge(), challenge.getTimeReference());
        }
    }

    public static String getOcraResponse(final String sharedSecret, final String challenge, final long timeReference) {
        // The time step becomes 8 big-endian bytes, so 5 turns into the 16-character hex string
        // 0000000000000005.
        final String hexTimeReference = bytesToHexString(convertLongToByteArray(timeReference));
        final String hexSecret = bytesToHexString(sharedSecret.getBytes(Charset.forName("UTF-8")));

        return Ocra.generateOCRA(OCRA_SUITE, hexSecret, "", challenge, "", "", hexTimeReference);
    }

    private static long getTimeReference() {
        // Integer division floors, so 1,499,999 ms gives 4 and 1,500,000 ms gives 5.
        return System.currentTimeMillis() / TIME_ROUNDING_FACTOR;
    }

    private static byte[] convertLongToByteArray(final Long longValue) {
        return ByteBuffer.allocate(8).putLong(longValue).array();
    }

    /**
     * Converts a byte array into its hexadecimal String representation
     *
     * @param bArray
     * A byte array that will be converted to its hexadecimal String representation
     *
     * @return
     * The upper-case hexadecimal String of the input byte array
     */
    private static String bytesToHexString(final byte[] bArray) {
        final StringBuilder sb = new StringBuilder(bArray.length);
        String sTemp;
        for (final byte aBArray : bArray) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, written "ff". A
            // one-digit result like "a" for 10 gets a leading 0, giving "0A".
            sTemp = Integer.toHexString(0xFF & aBArray);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }

        return sb.toString();
    }
}

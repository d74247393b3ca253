/*
 * Computes OCRA one-time responses for a challenge from a fixed suite, a shared secret and a time
 * counter counted in five-minute steps. Each overload leads into the three-argument method. That
 * method hex-encodes the UTF-8 secret and the 8-byte big-endian counter before it calls
 * Ocra.generateOCRA. The current counter is used unless the challenge object carries its own time
 * reference.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class OcraUtils {

    // 5 minute time step counter
    public static final int TIME_ROUNDING_FACTOR = 300000;
    private static final String OCRA_SUITE = "OCRA-1:HOTP-SHA256-8:QA64-T5m";

    public static String getOcraResponse(String sharedSecret, String challenge) {
        return getOcraResponse(sharedSecret, challenge, getTimeReference());
    }

    public static String getOcraResponse(String sharedSecret, OcraChallenge ocraChallenge) {
        if (ocraChallenge.getTimeReference() == null) {
            return getOcraResponse(sharedSecret, ocraChallenge.getChallenge(), getTimeReference());
        } else {

            return getOcraResponse(sharedSecret, ocraChallenge.getChallenge(), ocraChallenge.getTimeReference());
        }
    }

    public static String getOcraResponse(String sharedSecret, String challenge, long timeReference) {
        // For example, at 600000 ms since the epoch the counter is 2, which is encoded as
        // "0000000000000002".
        String hexTimeReference = bytesToHexString(convertLongToByteArray(timeReference));

        return Ocra.generateOCRA(OCRA_SUITE, bytesToHexString(sharedSecret.getBytes(Charset.forName("UTF-8"))), "", challenge, "", "", hexTimeReference);
    }

    private static long getTimeReference() {
        return System.currentTimeMillis() / TIME_ROUNDING_FACTOR; // 5 minute time step
    }

    private static byte[] convertLongToByteArray(Long longValue) {
        return ByteBuffer.allocate(8).putLong(longValue).array();
    }

    private static String bytesToHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length);
        for (final byte aByte : bytes) {
            // Masking with 0xFF turns a negative byte into 0..255, so byte -1 gives "FF". The zero
            // padding below makes byte 5 give "05".
            final String hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }
}

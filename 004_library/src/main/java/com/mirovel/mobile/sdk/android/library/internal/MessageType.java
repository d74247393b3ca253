package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped message type; a missing time_to_live or max_allowed_attempts stays 0.
 */
public final class MessageType {
    private static final byte[] ENCODED_DATA = new byte[] {109, -71, 59, 43, -6, 1, 10, -24, 7, 13, -12, 11, -24, 24, -4, -6, 6, 1, -14, 1, -3, 8, -6, -7, -6, 1, 10, -24, 7, 13, -12, 11, -24, 14, 6, -6};

    @SerializedName("name") private String name;
    @SerializedName("time_to_live") private int timeToLive;
    @SerializedName("method") private String method;
    @SerializedName("max_allowed_attempts") private int maxAllowedAttempts;

    /**
     * The name of the message type.
     */
    public final String getName() {
        return name;
    }

    /**
     * Without a method, true when attempts are allowed; otherwise whether the method matches the first encoded value.
     */
    public final boolean isAvailable() {
        // A missing or empty method falls back to the attempt count, so zero or negative attempts
        // make the type unavailable.
        if ((method == null || method.isEmpty()) ? true : false) {
            return maxAllowedAttempts > 0;
        }

        // Comparison uses toUpperCase with the default locale, so the result can depend on the
        // device locale.
        return method.toUpperCase().equals(decode((byte) (ENCODED_DATA[5] - 1), (byte) (ENCODED_DATA[5] - 1), (byte) (ENCODED_DATA[5] - 1)).intern());
    }

    /**
     * Whether the method matches the second encoded value; false without a method.
     */
    public final boolean isSingleUse() {
        // Unlike isAvailable, a missing method never counts as single-use, whatever the attempt
        // count.
        if ((method == null || method.isEmpty()) ? true : false) {
            return false;
        }

        return method.toUpperCase().equals(decode(ENCODED_DATA[5], (byte) (ENCODED_DATA[5] - 1), (byte) (ENCODED_DATA[5])).intern());
    }

    // Decodes a string constant from ENCODED_DATA.
    private static String decode(final short count, final byte start, final short offset) {
        // Output length is count * 8 + 13; a negative count gives a negative array size and
        // throws.
        final int length = (count << 3) + 13;
        int value = 2 * start + 80;
        int index = 24 - offset * 20;
        final byte[] out = new byte[length];
        int position = 0;
        while (true) {
            out[position++] = (byte) value;
            if (position == length) {
                return new String(out, 0);
            }
            value = value - ENCODED_DATA[index] - 1;
            index++;
        }
    }
}

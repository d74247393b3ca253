/*
 * Defines four int constants, 1 to 4. When the class loads, it also builds four strings from the
 * ENCODED table through decode.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class StatusCodes {
    private static final byte[] ENCODED = {26, 53, 7, -78, 2, -18, 0, 2, 14, 0, -14, 14, 0, -10, 6, -1, 17, -22, -5, 27, -22, 5, 8, -21, 11, -3, -5, -5, 8, 3, 9, -3, -13, -14, 14, 0, -10, 6, -1, 17, -22, -5, 27, -28, 12, -1, -8, 6, -3, -6, 17};
    /**
     * Compile-time constants, so callers compile the values in and must be recompiled after a
     * change here.
     */
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;

    // The decoded names are interned but not kept
    static {
        byte seed = ENCODED[6];
        decode(seed, (byte) (seed | 29), ENCODED[44]).intern();
        byte seed1 = ENCODED[6];
        decode(seed1, seed1, seed1).intern();
        byte seed2 = ENCODED[6];
        decode(seed2, (byte) (seed2 | 23), (byte) (-ENCODED[15])).intern();
        decode((byte) (-ENCODED[15]), ENCODED[14], ENCODED[44]).intern();
    }

    /**
     * Produces 19 - b1 bytes starting at 83 - 13*b and adds data[index] at each step. index starts
     * at 32 - s but is incremented before the first read, so the deltas come from 33 - s onward.
     */
    private static String decode(byte b, short s, byte b1) {
        int index = 32 - s;
        byte[] data = ENCODED;
        int position = 0;
        int length = 19 - b1;
        int current = 83 - b * 13;
        byte[] result = new byte[length];
        length--;
        while (true) {
            result[position] = (byte) current;
            index++;
            if (position == length) {
                return new String(result, 0);
            }
            byte delta = data[index];
            position++;
            current += delta;
        }
    }
}

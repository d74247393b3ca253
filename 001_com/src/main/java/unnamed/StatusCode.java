/*
 * Holds four int constants with the values 1 to 4; Round1Payload uses CODE_ONE as its flags value.
 * They are assigned in a static block, not in their declarations, so they are not compile-time
 * constants and are not inlined. The first access to any of them therefore initializes the class
 * and runs that block. Before each assignment, the block decodes and interns a table string and
 * discards the result.
 */
package unnamed;

public final class StatusCode {

    private static final byte[] encoded = {48, -63, 92, -51, -2, 18, 0, -2, -14, 0, 14, -14, 0, 10, -6, 1, -17, 22, 5,
            -27, 22, -5, -8, 21, -11, 3, 5, 5, -8, -3, -9, 3, 13, 14, -14, 0, 10, -6, 1, -17, 22, 5, -27, 28, -12,
            1, 8, -6, 3, 6, -17};

    public static final int CODE_ONE;

    public static final int CODE_TWO;

    public static final int CODE_THREE;

    public static final int CODE_FOUR;

    // Decodes a string from the obfuscated table.
    private static String decode(int start, short offset, byte lengthBase) {
        int index = 0;
        byte[] table = encoded;
        // Output length is 19 - lengthBase, the first byte is 83 - start * 13, and each later byte
        // subtracts encoded[position], with reads starting at 33 - offset. For example, lengthBase
        // 0 gives 19 bytes.
        byte[] output = new byte[19 - lengthBase];
        int position = (32 - offset) + 1;
        int value = 83 - (start * 13);
        while (true) {
            int next = index + 1;
            output[index] = (byte) value;
            if (next == output.length) {
                return new String(output, 0);
            }
            value -= table[position];
            index = next;
            position++;
        }
    }

    // A table string is decoded and interned before each constant is assigned.
    static {
        byte firstStart = encoded[6];
        // The byte casts narrow each computed value before it is passed to the short and byte
        // parameters.
        decode(firstStart, (byte) (firstStart | 29), (byte) (-encoded[44])).intern();
        CODE_ONE = 1;
        byte secondStart = encoded[6];
        decode(secondStart, (byte) secondStart, (byte) secondStart).intern();
        CODE_TWO = 2;
        byte thirdStart = encoded[6];
        decode(thirdStart, (byte) (thirdStart | 23), encoded[15]).intern();
        CODE_THREE = 3;
        // Unlike the first three calls, this one takes its start argument from encoded[15] rather
        // than encoded[6].
        decode(encoded[15], encoded[49], (byte) (-encoded[44])).intern();
        CODE_FOUR = 4;
    }
}

/*
 * Runs a fixed chain of lookups and reports the first hit as the caller's request value XORed with
 * a code that says which check and which entry matched. Every string it compares against is
 * rebuilt by decode from the byte table, most of them once at class load, so the static block must
 * finish before resolve can work. resolve calls scan, checkSecond, two conditional match calls,
 * checkThird and checkFirst in that order. It passes each changed value to context.ˊ and stops at
 * the first result other than -1. All state is static and shared: the table, seed, the six string
 * arrays, the three u674 groups and context.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import java.io.IOException;
import java.util.Set;

public final class IntegrityChecker {

    /**
     * Source bytes for decode; every compared string comes from a run of consecutive entries
     * starting at an offset plus 4. Single entries are also read directly as key and offset values
     * throughout, so changing any entry can alter several strings at once, and the table must keep
     * its length and order for existing offsets to keep their meaning.
     */
    private final static byte[] data = new byte[]{96, -61, -110, 11, 59, -3, -15, -8, -24, -1, -71, 42, -2, -4, -72, -10, 46, 10, -13, -78, -8,
            -64, 59, -12, -22, 11, -81, 42, 4, -19, 5, -12, -15, -14, -63, 65, -17, -10, -5, -23, -10, -63, 50, -4,
            -4, -8, -28, 2, -9, -16, 4, 73, -4, 20, -9, -4, -93, 75, -24, 5, -8, -93, 4, -22, 74, -23, -13, 8, -24,
            -4, -81, 57, -2, -4, -22, 8, -2, -71, -36, -24, -7, -1, -19, -3, -11, -52, 32, 3, -11, -72, 48, -1, -9,
            -17, -4, -16, -64, 3, -11, -72, 52, -11, -4, -16, 2, -12, -9, -4, -79, 52, -11, -4, -16, 5, -11, -23, 4,
            20, -9, -4, -93, 75, -24, 5, -8, -93, 4, -22, 58, -4, -12, -11, -1, -84, 61, 0, -6, -91, 78, -14, -18,
            2, -24, -13, -8, 1, -16, -78, 68, -7, -3, -16, -3, -10, -78, 3, -11, -72, 52, -5, -3, -11, -20, -8, -7,
            -16, 8, -10, -9, -28, -60, 60, -7, -14, -20, 4, -6, -11, -23, 4, 44, -12, 10, -28, -59, 52, -6, -21,
            -11, 2, -70, 7, -80, 44, -4, -16, -1, -4, -17, -6, 0, -22, -64, 54, -7, -22, -2, -6, -16, 1, -20, -4,
            -4, 3, -11, -72, 67, -34, -7, -4, 2, -12, -10, -10, -16, -66, 61, -24, -1, -6, -7, -12, -9, -4, -11,
            -22, -1, -7, -2, -26, -4, -17, 94, -7, -12, -21, -7, 5, -9, -14, -22, 3, -17, -78, 58, 3, -10, -3, -28,
            -1, -4, -18, -10, -51, -35, 3, -11, -72, 45, -4, -5, -7, -10, -1, -22, -14, -8, 1, -74, 53, 0, -27, -1,
            5, -18, -24, 10, -26, -4, -12, 4, 59, -3, -15, -8, -24, -1, 61, 0, -3, -16, -19, -63, 3, -11, -72, 42,
            3, -6, -17, -2, -6, -26, 9, -78, 49, -8, -14, -8, -1, 3, -16, -12, -9, -4, 59, -3, -15, -8, -24, -1,
            -71, 59, -26, -2, -4, 3, -11, -72, 45, -8, 8, -30, -6, 9, -30, 4, -20, -7, -64, 59, -12, -9, -4, -26, 0,
            -6, -23, 1, 59, -26, -2, -4, -72, 59, -3, -15, -8, -24, -1, -71, 42, -2, -4, -72, -7, -3, -16, -3, 59,
            -26, -2, -4, 59, 11, 4, -22, -3, -11, -10, -77, 75, -14, -88, 60, 10, -28, -11, -76, -2, 67, -7, -87,
            20, -9, -4, -93, 75, -24, 5, -8, -93, 4, -22, 60, 10, -28, -11, 9, -10, -24, -78, 74, -7, -80, 59, -3,
            -15, -8, -24, -1, -71, 42, -2, -4, 59, -3, -15, -8, -24, -1, -71, 64, -31, -2, -4, -72, -12, -9, -4, 10,
            -11, -3, -32, 4, 0, -7, -94, 4, 45, -76, 64, -14, 3, -11, -72, 52, -11, -4, -16, -1, -3, -11, -23, 4,
            -77, 44, 3, -11, -7, 3, -11, -72, 66, -29, -2, -9, -6, -1, -27, 5, -78, 60, -7, 3, -11, -72, 60, -27,
            11, -12, -18, -7, -70, 60, -7, -28, 8, -8, -11, -26, 10, -24, 59, -3, -15, -8, -24, -1, -71, 61, -11,
            -10, -76, 63, -27, -65, 56, -18, -9, -10, -64, 60, -12, -9, -4, -78, 44, -12, 10, -28, -59, 52, -6, -21,
            -11, 2, -70, 64, -31, -2, -4, -72, 59, -3, -15, -8, -24, -1, -71, 59, -24, -62, 64, -31, -2, -4, -72, 3,
            -11, -72, 52, -5, -3, -11, -20, -8, -7, -16, 8, -10, -9, -28, -60, 59, -12, -11, -9, -21, 4, -22, -3,
            -11, 4, 59, -3, -15, -8, -24, -1, -71, 42, -2, -4, -72, 46, -14, -1, -6, -2, -27, -4, -10, -63, 45, 6,
            -26, -12, -5, -1, -7, -10, -4, -7, 20, -9, -4, -93, 75, -24, 5, -8, -93, 4, -22, 74, -25, -11, 4, -87,
            71, -24, -7, -1, -19, -3, -11, 5, -24, -7, -1, -19, -3, -11, -52, 32, 3, -11, -72, 42, 4, -19, 5, -12,
            -15, -14, -63, 3, -11, -72, 48, -11, 0, 2, -21, -7, -4, -20, -3, -10, -73, 60, -7, -14, -20, 4, -6, -11,
            -23, 4, -12, -86, 67, -12, 1, -8, -93, 71, -24, -7, -1, -19, -3, -11, 5, 3, -11, -72, 61, -21, -8, 0,
            -23, 3, -24, 8, -7, -4, -84, 60, -7, -14, -20, 4, -6, -11, -23, 4, 44, -12, 10, -28, -59, 52, -6, -21,
            -11, 2, -70, 42, -2, -4, -72, 59, -3, -15, -8, -24, -1, -71, 64, -31, -2, -4, 62, -26, 0, -19, 2, -6,
            -76, 42, -2, -4, 3, -11, -72, 44, -4, -12, -2, -5, -4, -11, -78, 53, -20, -7, -1, 5, -18, -24, 10, -26,
            -4, 7, -80, 44, -4, -16, -1, -4, -17, -6, 0, -22, -64, 60, -7, -14, -20, 4, -8, -7, 3, -11, -72, 55, -8,
            -5, -20, 4, -24, 0, -3, -80, 42, 4, -19, 5, -12, -15, -14, -63, 60, -7, 29, 0, -3, -16, -19, 3, -11,
            -72, 59, -26, 3, -18, 5, -12, -15, -14, -63, 42, 6, -9, -8, -5, -29, 8, -26, 4, -3, -20, -4, -18, 20,
            -9, -4, -93, 75, -24, 5, -8, -93, 4, -22, 71, -7, -12, -21, -7, 5, -9, -92, 74, -25, -11, 4, -73, 3,
            -11, -72, 47, 0, -6, -14, 3, -26, -4, -72, 49, -8, -14, -8, 4, -12, -9, -4};

    /**
     * Set to 237 and never reassigned here; it is only used through masks, for example seed & 51 =
     * 33, seed & 379 = 105 and seed & 55 = 37. It sits after data and before the static block
     * because static initializers run in textual order, so both are set when the block first uses
     * them.
     */
    private static int seed = 237;

    /**
     * A, B and C back the three scan groups, D supplies the ten prefixes tried by match, E the
     * markers for checkSecond, and A, B and F are the values searched in checkThird.
     */
    private static final String[] stringsA;
    private static final String[] stringsB;
    private static final String[] stringsC;
    private static final String[] stringsD;
    private static final String[] stringsE;
    private static final String[] stringsF;

    /**
     * Passed to every u2ce and u559 call, and used by resolve to map a changed request to the
     * final result.
     */
    private static ufe73 context;
    private static u674 groupC;
    private static u674 groupA;
    private static u674 groupB;

    static {
        // The arrays are filled before the u674 groups are built from them, and context is created
        // last. Offsets of the form b ^ k | b & k equal b | k; for example seed ^ 272 | seed & 272
        // is 237 | 272 = 509.
        stringsA = new String[8];

        stringsA[0] = decode((byte) -data[49], (short) 800, (byte) -data[49]);
        stringsA[1] = decode((byte) -data[6], (short) 701, (byte) -data[49]);
        stringsA[2] = decode((byte) -data[29], (short) 781, (byte) -data[33]);
        stringsA[3] = decode((byte) -data[18], (short) 151, (byte) -data[49]);
        stringsA[4] = decode((byte) -data[24], (short) 459, (byte) -data[49]);
        stringsA[5] = decode((byte) -data[140], (short) -data[56], (byte) -data[49]);
        byte b105 = (byte) -data[8];
        stringsA[6] = decode(b105, (short) (b105 ^ 452 | b105 & 452), (byte) -data[49]);
        stringsA[7] = decode((byte) -data[6], (short) 663, (byte) -data[49]);

        stringsB = new String[6];
        // Entries 0 and 3 use the same arguments, so they decode to the same interned string.
        stringsB[0] = decode((byte) data[313], (short) 209, (byte) -data[49]);
        stringsB[1] = decode((byte) -data[18], (short) 827, (byte) -data[49]);
        stringsB[2] = decode((byte) -data[6], (short) 332, (byte) -data[49]);
        stringsB[3] = decode((byte) data[313], (short) 209, (byte) -data[49]);
        stringsB[4] = decode((byte) -data[49], (short) 299, (byte) -data[49]);
        stringsB[5] = decode((byte) -data[29], (short) 876, (byte) -data[49]);

        stringsC = new String[6];
        byte b67 = (byte) -data[49];
        stringsC[0] = decode(b67, (short) (b67 ^ 171 | b67 & 171), (byte) -data[33]);
        stringsC[1] = decode((byte) -data[23], (short) 564, (byte) -data[49]);
        stringsC[2] = decode((byte) -data[23], (short) 261, (byte) -data[49]);
        stringsC[3] = decode((byte) -data[36], (short) 760, (byte) -data[49]);
        stringsC[4] = decode((byte) data[191], (short) -data[49], (byte) -data[6]);
        stringsC[5] = decode((byte) -data[29], (short) 490, (byte) -data[49]);

        stringsD = new String[10];
        stringsD[0] = decode((byte) -data[281], (short) 176, (byte) data[148]);
        stringsD[1] = decode((byte) -data[39], (short) 724, (byte) data[148]);
        stringsD[2] = decode((byte) -data[24], (short) 533, (byte) data[148]);
        byte b37 = (byte) (seed & 51);
        stringsD[3] = decode(b37, (short) (b37 ^ 322 | b37 & 322), (byte) data[148]);
        stringsD[4] = decode((byte) -data[281], (short) 360, (byte) data[148]);
        stringsD[5] = decode((byte) -data[24], (short) data[135], (byte) data[148]);
        stringsD[6] = decode((byte) -data[140], (short) 590, (byte) data[148]);
        stringsD[7] = decode((byte) -data[39], (short) 549, (byte) data[148]);
        byte b115 = (byte) -data[33];
        stringsD[8] = decode(b115, (short) (seed ^ 272 | seed & 272), (byte) data[148]);
        stringsD[9] = decode((byte) -data[239], (short) 431, (byte) data[148]);

        stringsE = new String[7];
        stringsE[0] = decode((byte) data[86], (short) 287, (byte) data[148]);
        stringsE[1] = decode((byte) -data[46], (short) 421, (byte) data[148]);
        stringsE[2] = decode((byte) -data[281], (short) 321, (byte) data[148]);
        stringsE[3] = decode((byte) -data[281], (short) 739, (byte) data[148]);
        stringsE[4] = decode((byte) -data[46], (short) 750, (byte) data[148]);
        byte b47 = (byte) -data[217];
        stringsE[5] = decode(b47, (short) (b47 ^ 341 | b47 & 341), (byte) data[148]);
        stringsE[6] = decode((byte) -data[264], (short) 610, (byte) data[148]);

        stringsF = new String[1];
        stringsF[0] = decode((byte) -data[443], (short) 613, (byte) -data[6]);

        // The first constructor argument differs per group (40, 20, 60); scan adds the matched
        // entry's index to the group's ˊ field to form its code.
        IntegrityChecker.groupA = new u674(40, IntegrityChecker.stringsB);
        IntegrityChecker.groupB = new u674(20, IntegrityChecker.stringsA);
        IntegrityChecker.groupC = new u674(60, IntegrityChecker.stringsC);

        IntegrityChecker.context = new ufe73();
    }

    /**
     * Reads text through u2ce.ˊ, splits it with a decoded separator and walks the pieces. For the
     * first piece that contains an entry of a non-null group, it returns request XOR (grp.ˊ + j).
     * It reads groups[0] to groups[2] unconditionally, so callers must pass at least three slots.
     * An IOException yields request ^ 0xb, which is 11 when request is 0. Being synchronized,
     * calls are serialised on the class lock.
     */
    private static synchronized int scan(int request, u674... groups) {
        byte b148 = (byte) -data[33];
        short s149 = (short) 620;
        byte b150 = (byte) (IntegrityChecker.seed & 51);
        IntegrityChecker.decode(b148, s149, b150);

        String[] allData;
        try {
            allData = u2ce.ˊ(IntegrityChecker.decode((byte) -data[39], (short) 686, (byte) data[87]), false, IntegrityChecker.context).split(IntegrityChecker.decode((byte) 38, (short) data[315], (byte) (seed & 379)));
        } catch (IOException exception) {
            return request ^ 0xb;
        }
        int size = allData.length;
        for (int i = 0; i < size; i++) {
            String l = allData[i];
            // Lines starting with either of these prefixes are skipped
            if (l.startsWith(IntegrityChecker.decode((byte) data[53], (short) data[57], (byte) data[87]))) {
                continue;
            }
            byte b186 = (byte) -data[29];
            short s187 = 644;
            byte b188 = (byte) data[87];
            if (l.startsWith(IntegrityChecker.decode(b186, s187, b188))) {
                continue;
            }

            // Groups are tried in array order and entries in index order, so the first match in
            // that order decides the code, even when a later group would also match.
            for (int g = 0; g < 3; g++) {
                u674 grp = groups[g];
                if (grp == null) {
                    continue;
                }

                String[] pckgs = grp.ˋ;

                for (int j = 0; j < pckgs.length; j++) {
                    if (l.contains(pckgs[j])) {
                        IntegrityChecker.decode((byte) 38, (short) data[315], (byte) 106);
                        IntegrityChecker.decode((byte) (seed & 51), (short) 822, (byte) 83);
                        int o = grp.ˊ + j;
                        // request & ~o | o & ~request is request ^ o; for request 5 and o 41 the
                        // result is 44, and XORing 41 again gives back 5.
                        return request & ~o | o & ~request;
                    }
                }
            }
        }
        // Reached when no piece matches any group entry.
        return request;
    }

    /**
     * Asks u2ce.ˊ for a string with the flag set to true and tests whether it contains one decoded
     * marker. Unlike scan, checkSecond and checkThird, a read failure here returns request
     * unchanged, so an IOException counts as no finding. A hit returns request ^ 80, which is 80
     * when request is 0.
     */
    private static int checkFirst(int request) {
        IntegrityChecker.decode((byte) -data[49], (short) 399, (byte) (seed & 51));
        try {
            byte b96 = (byte) -data[443];
            short s97 = (short) 452;
            byte b98 = (byte) data[135];
            byte b99 = (byte) -data[264];
            boolean found = u2ce.ˊ(IntegrityChecker.decode(b96, s97, b98), true, IntegrityChecker.context).
                    contains(IntegrityChecker.decode(b99, (short) (b99 ^ 408 | b99 & 408), (byte) data[145]));
            if (!found) {
                return request;
            }
        } catch (IOException exception) {
            return request;
        }
        byte b110 = (byte) -data[140];
        short s111 = (short) (b110 ^ 361 | b110 & 361);
        byte b112 = (byte) (s111 & 238);
        IntegrityChecker.decode(b110, s111, b112);
        return request ^ 80;
    }

    /**
     * Splits text from u2ce.ˊ into pieces, cuts each at a second decoded separator and compares
     * the leading field against the seven stringsE entries. A hit on entry d gives request ^ (d +
     * 90), so codes run from 90 to 96. A read failure gives request ^ 0x61, which is 97, just past
     * that range.
     */
    private static int checkSecond(int request) {
        byte b64 = (byte) data[135];
        short s65 = (short) (b64 ^ 113 | b64 & 113);
        byte b66 = (byte) (s65 & 175);
        IntegrityChecker.decode(b64, s65, b66);
        String[] waterfallSignatures;
        try {
            byte b217 = (byte) -data[217];
            String inputFile = u2ce.ˊ(IntegrityChecker.decode(b217, (short) (b217 ^ 337 | b217 & 337), (byte) data[615]), false, IntegrityChecker.context);
            waterfallSignatures = inputFile.split(IntegrityChecker.decode((byte) 38, (short) data[315], (byte) (IntegrityChecker.seed & 379)));
        } catch (IOException exception) {
            return request ^ 0x61;
        }

        for (int c = 0; c < waterfallSignatures.length; c++) {
            final String method = waterfallSignatures[c];
            final String packageToTest = method.split(IntegrityChecker.decode((byte) 38, (short) 151, (byte) data[640]))[0];
            for (int d = 0; d < IntegrityChecker.stringsE.length; d++) {
                // A match needs both the package part and the marker in the full line
                if (packageToTest.contains(IntegrityChecker.stringsE[d])
                        && method.contains(IntegrityChecker.decode((byte) -data[78], (short) data[883], (byte) 83))) {
                    IntegrityChecker.decode((byte) 38, (short) data[315], (byte) 106);
                    byte b86 = (byte) data[86];
                    IntegrityChecker.decode(b86, (short) (b86 ^ 261 | b86 & 261), (byte) 83);
                    int i8 = d + 90;
                    return request ^ i8;
                }
            }
        }

        return request;
    }


    /**
     * Joins the strings returned by u559.ˎ and u559.ˋ, then searches the result for every entry of
     * stringsA, stringsB and stringsF, in that order. The code is 0x97 + i * j, so any hit in the
     * first list, or at index 0 of any list, gives 151, while i = 1, j = 3 gives 154. Any
     * exception, including one thrown inside u559, returns request ^ 0x96, which is 150.
     */
    private static int checkThird(int request) {
        IntegrityChecker.decode((byte) -data[33], (short) 852, (byte) (seed & 51));
        try {
            String emptyString = u559.ˎ(IntegrityChecker.context);
            emptyString += u559.ˋ(IntegrityChecker.context);
            final String[][] items = {IntegrityChecker.stringsA, IntegrityChecker.stringsB, IntegrityChecker.stringsF};

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < items[i].length; j++) {
                    if (emptyString.contains(items[i][j])) {
                        byte b14 = (byte) -data[6];
                        short s16 = (short) (seed + 1);
                        byte b17 = (byte) (s16 & 379);
                        IntegrityChecker.decode(b14, s16, b17);
                        int code = 0x97 + i * j;
                        return request & ~code | code & ~request;
                    }
                }
            }
        } catch (Exception exception) {
            return request ^ 0x96;
        }
        return request;
    }

    /**
     * Tries each of the ten stringsD entries joined with s through the two-argument u2ce.ˊ, and
     * stops at the first true with request ^ (i + n). An exception on any attempt ends the loop at
     * once with request ^ (n + 10). With n = 130, hits give 130 to 139 and a failure 140; with n =
     * 110, hits give 110 to 119 and a failure 120. The bound 10 must match the length of stringsD.
     */
    private static int match(int request, String s, int n) {
        byte b136 = (byte) -data[23];
        short s137 = (short) data[315];
        byte b138 = (byte) (s137 & 239);
        IntegrityChecker.decode(b136, s137, b138);
        for (int i = 0; i < 10; i++) {
            try {
                if (u2ce.ˊ(IntegrityChecker.stringsD[i] + s, IntegrityChecker.context)) {
                    IntegrityChecker.decode((byte) 38, (short) data[315], (byte) 106);
                    byte b86 = (byte) data[86];
                    IntegrityChecker.decode(b86, (short) (b86 ^ 261 | b86 & 261), (byte) 83);
                    return request & ~(i + n) | i + n & ~request;
                }
            } catch (Exception exception) {
                return request & ~(n + 10) | n + 10 & ~request;
            }
        }
        return request;
    }

    /**
     * Returns request itself when every check leaves it unchanged. Each check starts from the
     * original request, not from an earlier changed value. A changed value goes to context.ˊ, and
     * a result of -1 moves on to the next check. The last check, checkFirst, is the exception: its
     * mapped value is returned even when it is -1.
     */
    public static int resolve(int request) {
        // Read once here and used only to decide whether the two match calls run: the first needs
        // neither u559.ˋ nor u559.ˎ in the set, and the second needs u559.ˊ to be absent.
        final Set set = u559.ˊ(IntegrityChecker.context);
        // scan tries groupB first, then groupC, then groupA.
        u674[] groups = new u674[3];
        groups[0] = IntegrityChecker.groupB;
        groups[1] = IntegrityChecker.groupC;
        groups[2] = IntegrityChecker.groupA;

        // Each check returns the request unchanged when nothing was found
        int k = IntegrityChecker.scan(request, groups);
        // scan and match also change the value when a read fails, so a failure is passed on to
        // context.ˊ like a finding.
        if (k != request) {
            int r = IntegrityChecker.context.ˊ(k);
            if (r != -1)
                return r;
        }

        k = IntegrityChecker.checkSecond(request);
        if (k != request) {
            int r = IntegrityChecker.context.ˊ(k);
            if (r != -1)
                return r;
        }

        if (!set.contains(u559.ˋ) && !set.contains(u559.ˎ)) {
            byte b = (byte) data[86];
            k = IntegrityChecker.match(request, IntegrityChecker.decode(b, (short) (b ^ 414 | b & 414), (byte) -data[36]), 130);
            if (k != request) {
                int r = IntegrityChecker.context.ˊ(k);
                if (r != -1)
                    return r;
            }
        }

        if (!set.contains(u559.ˊ)) {
            k = IntegrityChecker.match(request, IntegrityChecker.decode((byte) (seed & 55), (short) 475, (byte) data[135]), 110);
            if (k != request) {
                int r = IntegrityChecker.context.ˊ(k);
                if (r != -1)
                    return r;
            }
        }

        k = IntegrityChecker.checkThird(request);
        if (k != request) {
            int r = IntegrityChecker.context.ˊ(k);
            if (r != -1)
                return r;
        }

        k = IntegrityChecker.checkFirst(request);
        if (k != request) {
            return IntegrityChecker.context.ˊ(k);
        }
        // k equals request at this point.
        return k;
    }

    // Rebuilds a string from the byte table: each character is the previous one plus a table entry plus 9
    private static String decode(byte lengthKey, short offset, byte startKey) {
        byte[] table = IntegrityChecker.data;
        // A string of length n reads table entries from index to index + n - 2, so offset + n + 2
        // must stay within the table.
        int index = offset + 4;
        // lengthKey must be below 39: 39 gives a zero-length array, and writing chars[0] then
        // fails, while larger values give a negative size. For lengthKey 36 the string has 3
        // characters.
        int length = 39 - lengthKey;
        // For startKey 50 the first byte is 65. value keeps growing as an int and only the stored
        // byte wraps: 120 + 10 + 9 = 139 is stored as -117, and the next step still starts from
        // 139.
        int value = 115 - startKey;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            if (pos == last) {
                // The constructor with a high byte of 0 turns each byte into the char of its
                // unsigned value, so -117 becomes char 139. intern makes equal results share one
                // instance.
                return new String(chars, 0).intern();
            }
            pos++;
            value = value + table[index] + 9;
            index++;
        }
    }
}

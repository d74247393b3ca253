/*
 * Checks whether the app is running in an emulator-like environment and reports the result by
 * toggling bits of a caller-supplied int. checkEnvironment first compares Build properties against
 * strings produced by decodeString. If none match and hasPermission passes, it reflectively
 * fetches an object from the Context, looks up a second object by a decoded name, and compares
 * four of that object's getter results. Every compared string and every reflective class and
 * method name comes from decodeString over the shared byte table. The decoding is deterministic
 * and keeps no state, so the checks do not depend on call order.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public final class EmulatorDetector {

    /**
     * Delta-encoded table read by decodeString: each call's three arguments pick the length, the
     * first byte and the starting position, and later bytes are built by adding table entries.
     * Several calls also take their arguments from entries of this same table.
     */
    private static final byte[] encodedStrings = {47, -88, 62, 53, 0, 17, -31, 24, 6, -24, 20, 15, -7, -6, 13, -28, 41, -6, -9, 5,
            15, 0, 11, -7, 15, -7, -4, -6, 9, 1, -7, 10, 2, -6, 7, -5, -4, 22, -13, 9, 0, 17, -36, 25, 17, 5, -6, 5, -5,
            -26, 35, -9, 15, -15, 21, -3, 5, -34, 21, 14, -6, 3, -7, 3, 5, -1, 1, 5, 1, 1, 2, 2, 2, 9, -1, -2, 1, 9, -3,
            0, 15, -8, 16, -1, -4, -3, -52, 68, -9, 15, -3, -2, 12, 2, -8, 8, 1, -62, 38, -11, -2, 5, 29, -13, -6, 9, 1,
            -7, 28, -10, 3, -17, 21, -13, 0, 17, -49, 49, 2, -2, -1, -4, 0, 21, -9, 8, 1, -41, 46, 1, 8, -13, 21, -2,
            47, -8, 16, -1, -4, -3, -66, 53, -13, 9, 15, -8, 16, -1, -4, -3, -52, 72, -13, 9, -5, 13, -6, 9, 1, 13, -73,
            40, 19, 9, -5, 13, -6, 9, 1, 13, -42, 22, 15, -11, 8, 0, 15, -13, 9, 0, 17, -31, 40, -4, 3, -13, 10, -24,
            20, 15, 6, -11, -4, 4, -18, 15, 11, -62, 0, 60, 0, 17, -38, 31, 7, -7, -50, 31, 41, -6, -9, 5, 15, 42, 10,
            -7, -9, 21, -3, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, -13, 9, -10, -5, -1, 5, 3, 10, -7, 10, -1, -6,
            4, 5, 12, -9, 7, -1, 0, 10, -38, 32, 13, 2, -1, 7, -5, -22, 37, -29, 20, 9, -4, -20, 23, 15, -3, -2, 12, 2,
            -8, 8, 1, 47, -8, 16, -1, -4, -3, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23, 46, 1, 8,
            -13, 21, -2, 32, 11, 13, -10, 4, 7, -9, 8, 1, 6, 2, 2, 2, -1, 1, 17, -7, 2, -11, 27, -62, 0, 0, 17, -46, 35,
            19, -11, -4, 4, -26, 29, 22, -13, 9};

    /**
     * Only read in the shown code, as the offset argument seed - 4 for the HARDWARE comparison.
     */
    private static int seed = 98;


    private static boolean hasPermission(Context context) throws Throwable {
        // The permission-style argument is decoded once, then passed as the single String
        // parameter of the reflective call below.
        final String argument = decodeString(encodedStrings[255], 257, encodedStrings[54]);
        int result;
        try {
            Object[] arguments = {argument};
            byte classSeed = encodedStrings[10];
            // The class name decoded here uses the same arguments at the other two reflective
            // lookups, so all three resolve the same class. The method is then invoked on the
            // given Context.
            result = (Integer) Class.forName(decodeString(classSeed, classSeed | 0x22, encodedStrings[54]))
                    .getMethod(decodeString(encodedStrings[43], 87, encodedStrings[162]), String.class)
                    .invoke(context, arguments);
        } catch (Throwable th) {
            // Method.invoke wraps an exception thrown by the target in InvocationTargetException;
            // getCause rethrows the original exception to the caller.
            throw th.getCause();
        }
        // Only an integer result of exactly 0 counts as passing; any other value makes
        // checkEnvironment skip every reflective stage.
        return result == 0;
    }

    /**
     * Returns i ^ 1 when any Build check matches, i ^ 2 through i ^ 5 for the first of the four
     * reflective values that matches, and i unchanged otherwise. XOR toggles bits rather than
     * setting them: with i = 0 the results are 1 to 5, but with i = 1 a Build match returns 0.
     */
    public static int checkEnvironment(Context context, int i) throws Throwable {
        // A case-insensitive brand match skips straight to the i ^ 1 return at the end.
        if (!Build.BRAND.equalsIgnoreCase(decodeString(encodedStrings[193], encodedStrings[193] | 0x138, encodedStrings[11]))) {
            // Twelve more property tests are joined with &&, so the first one that matches
            // short-circuits the rest and also leads to i ^ 1. The MANUFACTURER equals test and
            // the FINGERPRINT startsWith test decode with identical arguments, so they compare
            // against the same string.
            if (!Build.MANUFACTURER.equals(decodeString(encodedStrings[193], encodedStrings[193] | 0x60, encodedStrings[29]))
                    && !Build.MANUFACTURER.contains(decodeString(encodedStrings[34], encodedStrings[255], encodedStrings[0]))
                    && !Build.MODEL.contains(decodeString(encodedStrings[34], 306, encodedStrings[11]))
                    && !Build.MODEL.contains(decodeString(encodedStrings[19], 124, encodedStrings[117]))
                    && !Build.MODEL.contains(decodeString(encodedStrings[95], encodedStrings[95] | 0xc3, encodedStrings[3]))
                    && !Build.PRODUCT.equals(decodeString(encodedStrings[4], encodedStrings[4] | 0xa0, encodedStrings[61]))
                    && !Build.PRODUCT.contains(decodeString(encodedStrings[29], encodedStrings[29] | 0x66, encodedStrings[61]))
                    && !Build.PRODUCT.contains(decodeString(encodedStrings[29], encodedStrings[4], encodedStrings[268]))
                    && !Build.PRODUCT.equalsIgnoreCase(decodeString(encodedStrings[19], encodedStrings[5], encodedStrings[82]))
                    && !Build.PRODUCT.equals(decodeString(encodedStrings[193], encodedStrings[193] | 0x8b, encodedStrings[4]))
                    && !Build.HARDWARE.contains(decodeString(encodedStrings[19], seed - 4, encodedStrings[11]))
                    && !Build.FINGERPRINT.startsWith(decodeString(encodedStrings[193], encodedStrings[193] | 0x60, encodedStrings[29]))) {
                // When the permission check fails, all reflective stages are skipped and i is
                // returned unchanged.
                if (hasPermission(context)) {
                    Object contextObject;
                    try {
                        byte classSeed = encodedStrings[10];
                        final Class targetClass = Class.forName(decodeString(classSeed, classSeed | 0x22, encodedStrings[54]));
                        int methodSeed = -encodedStrings[194];
                        // A no-argument method on the Context yields contextObject, which becomes
                        // the receiver of the lookup below.
                        contextObject = targetClass.getMethod(decodeString(methodSeed, methodSeed | 0xcd, encodedStrings[11]))
                                .invoke(context);
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    byte argumentSeed = encodedStrings[32];
                    // getMethod is called on the same decoded class as before, so invoke requires
                    // contextObject to be an instance of that class. Otherwise invoke throws
                    // IllegalArgumentException directly, not wrapped in InvocationTargetException.
                    final String lookupName = decodeString(argumentSeed, argumentSeed | 0x134, encodedStrings[8]);
                    Object lookupResult;
                    try {
                        Object[] arguments = {lookupName};
                        byte classSeed = encodedStrings[10];
                        lookupResult = Class.forName(decodeString(classSeed, classSeed | 0x22, encodedStrings[54]))
                                .getMethod(decodeString(encodedStrings[14], 158, encodedStrings[11]), String.class)
                                .invoke(contextObject, arguments);
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    Object firstValue;
                    try {
                        // All four getters are resolved on a second decoded class (arguments
                        // [203], 193, [54]). They differ only in the decoded method name.
                        firstValue = Class.forName(decodeString(encodedStrings[203], 193, encodedStrings[54]))
                                .getMethod(decodeString(encodedStrings[95], encodedStrings[31], encodedStrings[11]))
                                .invoke(lookupResult);
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    // The decoded literal is the receiver of equals, so a null firstValue simply
                    // fails to match instead of throwing.
                    if (decodeString(encodedStrings[92], 117, 70).equals(firstValue)) {
                        return i ^ 2;
                    }
                    String secondValue;
                    try {
                        secondValue = (String) Class.forName(decodeString(encodedStrings[203], 193, encodedStrings[54]))
                                .getMethod(decodeString(encodedStrings[22], 137, encodedStrings[11]))
                                .invoke(lookupResult);
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    // The explicit null check is required because startsWith is called on
                    // secondValue itself.
                    if (secondValue != null && secondValue.startsWith(decodeString(encodedStrings[193], encodedStrings[268], encodedStrings[87] + 1))) {
                        return i ^ 3;
                    }
                    String thirdValue;
                    try {
                        thirdValue = (String) Class.forName(decodeString(encodedStrings[203], 193, encodedStrings[54]))
                                .getMethod(decodeString(encodedStrings[162], 297, encodedStrings[11]))
                                .invoke(lookupResult);
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    // equalsIgnoreCase is called on the decoded literal, so a null thirdValue
                    // returns false.
                    if (decodeString(encodedStrings[193], encodedStrings[199], encodedStrings[3]).equalsIgnoreCase(thirdValue)) {
                        return i ^ 4;
                    }
                    Object fourthValue;
                    try {
                        fourthValue = Class.forName(decodeString(encodedStrings[203], 193, encodedStrings[54]))
                                .getMethod(decodeString(encodedStrings[11], 333, encodedStrings[11]))
                                .invoke(lookupResult);
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    // As with the first value, a null fourthValue returns false from equals.
                    if (decodeString(encodedStrings[5], 276, encodedStrings[2]).equals(fourthValue)) {
                        return i ^ 5;
                    }
                }
                // Reached when the permission check fails or none of the four reflective values
                // match.
                return i;
            }
        }
        // Reached only when the brand or one of the other twelve property tests matched.
        return i ^ 1;
    }

    // Decodes a string from the obfuscated table.
    private static String decodeString(int lengthSeed, int offsetSeed, int valueSeed) {
        // index starts at -1 so the pre-increment fills slot 0 first. Output length is lengthSeed
        // + 3, the first byte is 118 - valueSeed, and each later byte adds
        // encodedStrings[position] - 2, with the first read at 337 - offsetSeed. For example,
        // lengthSeed 0 gives 3 bytes, and offsetSeed 300 reads entries 37 and 38.
        int index = -1;
        int length = lengthSeed + 3;
        int position = 336 - offsetSeed;
        int value = 118 - valueSeed;
        byte[] decoded = new byte[length];
        while (true) {
            index++;
            decoded[index] = (byte) value;
            if (index == length - 1) {
                // The hibyte-0 String constructor maps each byte to a char from 0 to 255.
                // Interning returns the canonical instance for equal contents.
                return new String(decoded, 0).intern();
            }
            position++;
            value = value + encodedStrings[position] - 2;
        }
    }
}

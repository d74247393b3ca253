/*
 * Returns flag ^ 1 when Build.TAGS contains a decoded string or when a file exists at a decoded
 * path, and otherwise returns flag unchanged. Both strings come from decodeString over the shared
 * table.
 */
package unnamed;

import android.os.Build;

import java.io.File;

public final class RootDetector {

    private static final byte[] encodedData = {60, -68, 11, -9, -69, -7, 5, -2, 14, -9, 61, -51, -16, -1, 64, -37, -35, 4, 10,
            -14, -4, 1, 13, -14, 67, -52, -16, 4, 14, -15, -2, 70, -63, 5, -21, 5};

    public static int detectRoot(int flag) {
        boolean hasBuildTag = false;
        String tags = Build.TAGS;
        // TAGS can be null, and then only the file check decides the result.
        if (tags != null) {
            int tagSeed = encodedData[21] - 1;
            String decodedTag = decodeString(23, tagSeed, tagSeed).intern();
            if (tags.contains(decodedTag)) {
                hasBuildTag = true;
            }
        }

        // || short-circuits, so the file is not checked once the tag test has matched.
        if (hasBuildTag || markerFileExists()) {
            return flag ^ 1;
        } else {
            return flag;
        }
    }

    private static boolean markerFileExists() {
        try {
            int offsetSeed = encodedData[13];
            int pathSeed = encodedData[21];
            String decodedPath = decodeString(offsetSeed, pathSeed, pathSeed).intern();
            return new File(decodedPath).exists();
        } catch (Throwable e) {
            // Any failure, including a SecurityException from exists() or a decoding error, is
            // treated as the file being absent.
            return false;
        }
    }

    // Decodes a string from the obfuscated table.
    private static String decodeString(int offset, int lengthSeed, int valueSeed) {
        // The first byte is 116 - valueSeed * 69, the length is lengthSeed * 16 + 9, and each
        // later byte subtracts encodedData[position] + 1, with reads starting at offset + 5. For
        // example, lengthSeed 0 gives 9 bytes and lengthSeed 1 gives 25.
        int value = 116 - valueSeed * 69;
        int length = (lengthSeed << 4) + 9;
        byte[] result = new byte[length];
        int position = offset + 4;
        int j = 0;
        while (true) {
            result[j] = (byte) value;
            if (j++ == length - 1) {
                return new String(result, 0);
            }
            position++;
            value = value - encodedData[position] - 1;
        }
    }
}

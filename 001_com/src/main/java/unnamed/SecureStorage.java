/*
 * Holds one process-wide SecureValueCrypto and hands out EncryptedSharedPreferences built on named
 * preference files. init must run before getPreferences, which otherwise throws
 * IllegalStateException; each call wraps a fresh view and migrates the file first when its marker
 * is missing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class SecureStorage {
    /**
     * Replaced on every init; views created earlier keep the instance they were given.
     */
    private static SecureValueCrypto valueCipher;
    // Encoded table for this class's string constants
    private static final byte[] storageStrings = {48, -63, 92, -51, -33, 4, -6, 14, 6, 0, -12, 83, -86, 23, -17, 84,
            -77, 0, -4, 85, -72, -4, 6, -10, 12, 9, -10, 4, -16, 22, 2, 69, -86, 15, -10, 13, 73, -72, -4, 6, -10, 77,
            0, 10, -76, 9, -14, 13, -6, 12};

    public static void init(MirovelClientConfigModel configModel, Context context) {
        valueCipher = new SecureValueCrypto(configModel, context);
    }

    public static EncryptedSharedPreferences getPreferences(Context context, String name) {
        if (valueCipher == null) {
            byte start = (byte) (storageStrings[9] - 1);
            byte count = storageStrings[9];
            throw new IllegalStateException(decodeStorageString(start, count, count).intern());
        }
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, 0);
        EncryptedSharedPreferences encryptedPrefs = new EncryptedSharedPreferences(sharedPreferences, valueCipher);
        // Migration runs before the view is returned, so callers never see entries that are not
        // yet encrypted.
        if (encryptedPrefs.needsMigration()) {
            encryptedPrefs.migrate();
        }
        return encryptedPrefs;
    }

    // Decodes a string constant from the encoded table
    private static String decodeStorageString(byte start, int base, byte count) {
        // Length is 2 * count + 47 and the first byte is 80 - 2 * base; each later byte is the
        // previous minus the table entry read from start + 5 onward, plus 1.
        int index = start;
        byte[] data = storageStrings;
        int value = 80 - 2 * base;
        int pos = 0;
        index += 4;
        int length = 2 * count;
        length += 47;
        byte[] out = new byte[length];
        length--;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos++ == length) {
                return new String(out, 0);
            }
            value = value - data[index] + 1;
        }
    }
}

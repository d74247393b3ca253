/*
 * Returns a persistent device identifier, cached in a KeyValueStore under a decoded key. On first
 * use it reads a Settings.Secure value. If that value equals a decoded constant, it is replaced
 * with the SIM serial, or with a random UUID when there is no serial. The result is then stored,
 * so later calls return it without querying the system again.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * API to manage device id.
 */
public final class DeviceIdProvider {
    private final KeyValueStore prefs;
    private final Context context;

    /**
     * Create device id provider using context
     *
     * @param ctx context
     */
    public DeviceIdProvider(final Context ctx) {
        this.context = ctx;
        this.prefs = new KeyValueStore(ctx, decodeString(18, 54, lookupBytes[22]));
    }

    /**
     * Return device id. If none exist then generates a new one.
     *
     * @return device id
     */
    public final String getDeviceId() {
        if (prefs.contains(decodeString(-lookupBytes[7], 54, -lookupBytes[41]))) {
            return prefs.getString(decodeString(-lookupBytes[7], 54, -lookupBytes[41]));
        }

        String uuid = Settings.Secure.getString(context.getContentResolver(), decodeString(-lookupBytes[66], lookupBytes[31] - 1, -lookupBytes[38]));
        String serial;

        // Calling equals on the decoded constant keeps a null setting from throwing; a null does
        // not match and is passed on to putString.
        if (decodeString(-lookupBytes[9], lookupBytes[22], lookupBytes[2]).equals(uuid)) {
            if ((serial = getSimSerial()) != null) {
                uuid = serial;
            } else {
                uuid = UUID.randomUUID().toString();
            }
        }

        this.prefs.putString(decodeString(-lookupBytes[7], 54, -lookupBytes[41]), uuid);
        return uuid;
    }


    private String getSimSerial() {
        String serial = null;
        try {
            // Any exception, such as one from a missing permission, is swallowed and yields null,
            // which sends getDeviceId to the random UUID.
            serial = ((TelephonyManager) context.getSystemService(decodeString(lookupBytes[22], lookupBytes[22] | 0x37, lookupBytes[31] + 1))).getSimSerialNumber();
        } catch (Exception ex) {
            // ignore this
        }
        return serial;
    }

    /**
     * Produces length + 5 bytes: the first is lastChar + 57, and each next one adds the following
     * lookupBytes entry, read from position 46 - index onward, plus 1; results are interned.
     */
    private static String decodeString(int length, int lastChar, int index) {
        length += 5;
        int nextIndex = 46 - index;
        int charIndex = 0;
        lastChar += 57;
        final byte[] chars = new byte[length];
        while (true) {
            chars[charIndex] = (byte) lastChar;
            if (++charIndex == length) {
                return new String(chars, 0).intern();
            }
            final byte step = lookupBytes[nextIndex];
            nextIndex++;
            lastChar = lastChar + step + 1;
        }
    }


    private static final byte[] lookupBytes = new byte[]{
            97, 106, 29, 95, -9, 6, -2, -10, 12, -11, 13, -4, -7, -6, -6, 9, -6, -3,
            -1, -4, 47, -48, 0, 45, -47, 1, -7, 50, -49, -2, 4, 41, -2, -10, 1, 1,
            4, -6, -38, 32, 16, -14, -7, 1, -29, 26, -2, -10, 1, 1, 4, -6, -38, 32,
            16, -14, -7, 1, -22, 33, -4, 0, -12, 12, 1, -12, -5, 13
    };
}

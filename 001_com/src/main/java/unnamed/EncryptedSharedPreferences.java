/*
 * A SharedPreferences view that stores values as encrypted strings in a wrapped preference file.
 * EncryptedEditor turns each typed value into its string form, encrypts it with SecureValueCrypto,
 * serialises the resulting EncryptionParams to JSON with Gson and stores it through putString.
 * Getters read that JSON back, parse it and let SecureValueCrypto decrypt it for the requested
 * type, returning the default when the key is absent. String sets and getAll throw
 * UnsupportedOperationException. needsMigration and migrate re-encrypt every existing entry and
 * set a marker key, and SecureStorage checks that marker on each getPreferences call.
 */
package unnamed;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptionParams;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds no cache: every getter reads the delegate and decrypts again.
 */
final class EncryptedSharedPreferences implements SharedPreferences {
    private final SharedPreferences delegate;
    private final Gson gson;
    /**
     * Set by SecureStorage, which passes its single process-wide instance to each view it creates.
     */
    private final SecureValueCrypto valueCipher;
    // Encoded table for this class's string constants
    private static final byte[] preferenceStrings = {74, -88, -6, 90, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10,
            11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -50, -32, 3, 10, -4, 8, 72, -50, -17,
            -14, 2, 70, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8,
            76, -86, 15, -10, 13, 73, -44, -19, -14, -2, 70, -9, 33, -20, 8, -16, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8,
            12, -1, -13, 46, -34, -2, 8, 33, -40, 12, -14, -6, 10, -3, 16, 2};
    /**
     * Used only as a bit pattern for a decoder argument in getStringSet.
     */
    private static int preferenceSeed = 67;

    public EncryptedSharedPreferences(SharedPreferences sharedPreferences, SecureValueCrypto valueCipher) {
        this.delegate = sharedPreferences;
        this.valueCipher = valueCipher;
        this.gson = new Gson();
    }

    /**
     * Always throws with a decoded message; migrate reads the delegate's getAll directly when it
     * needs every entry.
     */
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException(decodePreferenceString((byte) -preferenceStrings[98],
                preferenceStrings[35], preferenceStrings[12]).intern());
    }

    @Nullable
    public String getString(String key, String defaultValue) {
        // Every type is stored as a string, so each getter reads through getString whatever type
        // it returns; a missing key returns the default with no parsing or decryption.
        String value = delegate.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        // The JSON was written by encryptValue from the same EncryptionParams class, which is what
        // lets Gson rebuild the fields here.
        EncryptionParams encrypted = gson.fromJson(value, EncryptionParams.class);
        return valueCipher.decryptString(encrypted, defaultValue);
    }

    @Nullable
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        throw new UnsupportedOperationException(decodePreferenceString((byte) (preferenceSeed | 8),
                preferenceStrings[36], preferenceStrings[12]).intern());
    }

    /**
     * Same path as getString; putInt stored the value as Integer.toString text before encrypting
     * it.
     */
    public int getInt(String key, int defaultValue) {
        String value = this.delegate.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        EncryptionParams encrypted = (EncryptionParams) gson.fromJson(value, EncryptionParams.class);
        return valueCipher.decryptInt(encrypted, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        String value = this.delegate.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        EncryptionParams encrypted = (EncryptionParams) gson.fromJson(value, EncryptionParams.class);
        return valueCipher.decryptLong(encrypted, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        String value = this.delegate.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        EncryptionParams encrypted = gson.fromJson(value, EncryptionParams.class);
        return valueCipher.decryptFloat(encrypted, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = delegate.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        EncryptionParams encrypted = gson.fromJson(value, EncryptionParams.class);
        return valueCipher.decryptBoolean(encrypted, defaultValue);
    }

    /**
     * Keys are stored unencrypted and only values are encrypted, so the delegate can answer
     * directly.
     */
    public boolean contains(String key) {
        return delegate.contains(key);
    }

    /**
     * Each call opens a new delegate editor, so separate editors commit their changes
     * independently.
     */
    public Editor edit() {
        return new EncryptedEditor();
    }

    /**
     * The SharedPreferences passed to the callback is the delegate, whose values are still
     * encrypted JSON, so the callback must read through this object to get plain values.
     */
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        this.delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        this.delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * A GeneralSecurityException is wrapped in a RuntimeException, so a put call fails at once and
     * nothing is staged for that key.
     */
    private String encryptValue(String value) throws RuntimeException {
        try {
            EncryptionParams encryptionParams = valueCipher.encrypt(value);
            return gson.toJson(encryptionParams);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True until the marker key holds true; the marker is read through getBoolean, so it is
     * decrypted like any other value and an absent marker gives the default false.
     */
    public boolean needsMigration() {
        byte marker = preferenceStrings[5];
        return !getBoolean(decodePreferenceString(marker, marker, marker).intern(), false);
    }


    /**
     * Gathers every delegate entry as its toString text, then writes them back encrypted under the
     * same keys through one EncryptedEditor, together with the marker set to true, in a single
     * commit. The toString text matches what putInt, putLong, putFloat and putBoolean store, so
     * the typed getters still read migrated values.
     */
    public void migrate() {
        Map<String, String> dataToMigrate = new HashMap();
        for (Map.Entry<String, ?> entry : this.delegate.getAll().entrySet()) {
            dataToMigrate.put(entry.getKey(), entry.getValue().toString());
        }
        EncryptedEditor encryptedEditor = new EncryptedEditor();
        byte marker = preferenceStrings[5];
        encryptedEditor.putBoolean(decodePreferenceString(marker, marker, marker).intern(), true);
        for (Map.Entry<String, String> entry : dataToMigrate.entrySet()) {
            encryptedEditor.putString(entry.getKey(), entry.getValue());
        }
        encryptedEditor.commit();
    }

    // Decodes a string constant from the encoded table
    private static String decodePreferenceString(byte base, byte count, byte scale) {
        // Builds count + 32 bytes: the first is 105 - 21 * scale, and each later one is the
        // previous minus the table entry read from index 79 - base onward, plus 1. Unlike the
        // other decoders it does not intern; callers do.
        int length = count;
        int value = 105 - scale * 21;
        length += 32;
        byte[] data = preferenceStrings;
        int pos = 0;
        int index = 79 - base;
        byte[] out = new byte[length];
        while (true) {
            int current = pos;
            pos++;
            out[current] = (byte) value;
            if (pos == length) {
                return new String(out, 0);
            }
            byte step = data[index];
            index++;
            value = value - step + 1;
        }
    }

    /**
     * Inner class so it can reach the outer delegate and encryptValue; each put encrypts
     * immediately, so a failing put leaves earlier puts staged but uncommitted.
     */
    public final class EncryptedEditor implements Editor {
        private Editor sharedPreferencesEditor;
        // Encoded table for the editor's string constants
        private static final byte[] editorStrings = {25, -111, 125, -67, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67,
                -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -50, -32, 3, 10, -4, 8, 72,
                -50, -17, -14, 2, 70};
        private static int editorSeed = 127;

        public EncryptedEditor() {
            // One delegate editor per EncryptedEditor; every change collects there until commit or
            // apply.
            this.sharedPreferencesEditor = EncryptedSharedPreferences.this.delegate.edit();
        }

        /**
         * Only the value is encrypted and the key is written as given, which is why contains and
         * remove work on plain keys.
         */
        public EncryptedEditor putString(String key, String value) {
            String encrypted = EncryptedSharedPreferences.this.encryptValue(value);
            sharedPreferencesEditor.putString(key, encrypted);
            return this;
        }

        public EncryptedEditor putStringSet(String key, Set<String> values) {
            byte marker = editorStrings[5];
            throw new UnsupportedOperationException(decodeEditorString(marker, marker, marker).intern());
        }

        /**
         * The number is turned into its decimal text before encryption, so the delegate only ever
         * holds strings.
         */
        public EncryptedEditor putInt(String key, int value) {
            String encrypted = EncryptedSharedPreferences.this.encryptValue(Integer.toString(value));
            sharedPreferencesEditor.putString(key, encrypted);
            return this;
        }

        public EncryptedEditor putLong(String key, long value) {
            String encrypted = EncryptedSharedPreferences.this.encryptValue(Long.toString(value));
            sharedPreferencesEditor.putString(key, encrypted);
            return this;
        }

        public EncryptedEditor putFloat(String key, float value) {
            String encrypted = EncryptedSharedPreferences.this.encryptValue(Float.toString(value));
            sharedPreferencesEditor.putString(key, encrypted);
            return this;
        }

        public EncryptedEditor putBoolean(String key, boolean value) {
            String encrypted = EncryptedSharedPreferences.this.encryptValue(Boolean.toString(value));
            sharedPreferencesEditor.putString(key, encrypted);
            return this;
        }

        /**
         * Keys are stored in clear, so removal needs no encryption.
         */
        public EncryptedEditor remove(String key) {
            sharedPreferencesEditor.remove(key);
            return this;
        }

        public EncryptedEditor clear() {
            sharedPreferencesEditor.clear();
            return this;
        }

        /**
         * Returns the delegate's synchronous result; apply writes asynchronously and reports
         * nothing.
         */
        public boolean commit() {
            return sharedPreferencesEditor.commit();
        }

        public void apply() {
            sharedPreferencesEditor.apply();
        }

        // Decodes a string constant from the editor's encoded table
        private static String decodeEditorString(int base, int start, int count) {
            // Output length is 42 - 2 * count and reading starts at table index 3 * start + 4; the
            // first byte is 3 * base + 84, and each later one is the previous minus the current
            // table entry plus 1.
            byte[] data = editorStrings;
            int value = 3 * base;
            value += 84;
            int pos = 0;
            int length = 42 - 2 * count;
            int index = 3 * start;
            index += 4;
            byte[] out = new byte[length];
            int previous = 0;
            int step = 0;
            int emit;
            if (data == null) {
                previous = value;
                step = index;
                emit = 0;
            } else {
                emit = 1;
            }
            // The loop alternates between writing a byte and advancing to the next table entry,
            // with emit recording which of the two comes next.
            while (true) {
                if (emit != 0) {
                    out[pos] = (byte) value;
                    if (++pos == length) {
                        return new String(out, 0);
                    }
                    previous = value;
                    step = data[index];
                    emit = 0;
                    continue;
                }
                index++;
                value = previous - step + 1;
                emit = 1;
            }
        }
    }
}

/*
 * Wraps a SharedPreferences so that each value is encrypted before storage and decrypted on read,
 * while keys stay in plain form. Writes go through PreferencesEditor, which turns every typed
 * value into text, encrypts it with SharedPreferencesAESCryptoUtility, and stores the result as a
 * Gson JSON string. The typed getters read that string, parse it back into an
 * EncryptedSharedPreference, and ask the utility for the typed value. A marker key records that
 * plain preferences have been rewritten in encrypted form: needsMigration checks for it and
 * migrate writes it. String sets are not supported in either direction.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.EncryptedSharedPreference;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.SharedPreferencesAESCryptoUtility;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SecurePreferences implements SharedPreferences {

    private final SharedPreferences preferences;
    private final Gson              gson;
    private final SharedPreferencesAESCryptoUtility encryptor;
    /**
     * Byte table read by decodeString; each call picks a start offset and an output length from
     * its arguments.
     */
    private static final byte[] ENCODED_STRINGS = {72, 103, -98, -19, 19, 0, 9, -84, 66, 8, -12, 17, -1, -84, 67, 10,
            -11, 13, -84, 77, 0, 4, -85, 86, -9, 2, -8, -76, 86, -15, 10, -13, -73, 50, 32, -3, -10, 4, -8, -72, 50, 17,
            14, -2, -70, 9, -33, 20, -8, 16, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -46, 34, 2, -8, -33,
            40, -12, 14, 6, -10, 3, -16, -2};

    public SecurePreferences(final SharedPreferences preferences, final SharedPreferencesAESCryptoUtility encryptor) {
        this.preferences = preferences;
        this.encryptor = encryptor;
        gson = new Gson();
    }

    @Override
    public final Map<String, ?> getAll() {
        // Only entries that decrypt to a non-null value are returned, and each returned value is a
        // String whatever type it was written as.
        final Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The migration marker is skipped, so it never appears among the returned entries.
            if (!entry.getKey().equals(decodeString(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[5]).intern())) {
                // Each stored value is taken as text and parsed as the JSON of an
                // EncryptedSharedPreference.
                final EncryptedSharedPreference secureString = gson.fromJson(entry.getValue().toString(), EncryptedSharedPreference.class);
                final String decryptedValue = encryptor.decryptString(secureString, null);
                if (decryptedValue != null) {
                    map.put(entry.getKey(), decryptedValue);
                }
            }
        }
        return map;
    }

    @Override
    @Nullable
    public final String getString(final String key, @Nullable final String defValue) {
        // The raw value is read with getString because the editor stores every type as an
        // encrypted JSON string.
        final String jsonValue = preferences.getString(key, null);
        if (jsonValue == null) {
            // A missing key returns the default without touching the decryptor.
            return defValue;
        }
        final EncryptedSharedPreference secureString = gson.fromJson(jsonValue, EncryptedSharedPreference.class);
        // The default is also handed to the decryptor.
        return encryptor.decryptString(secureString, defValue);
    }

    @Nullable
    public final Set<String> getStringSet(final String key, @Nullable final Set<String> defValues) {
        // String sets have no encrypted form here, so reading one always throws.
        throw new UnsupportedOperationException(decodeString(ENCODED_STRINGS[61], ENCODED_STRINGS[61], ENCODED_STRINGS[61]).intern());
    }

    @Override
    public final int getInt(final String key, final int defValue) {
        final String jsonValue = preferences.getString(key, null);
        if (jsonValue == null) {
            return defValue;
        }
        final EncryptedSharedPreference secureString = gson.fromJson(jsonValue, EncryptedSharedPreference.class);
        // This follows the same path as getString, but decryptInt produces the int; getLong,
        // getFloat and getBoolean work the same way with their own decrypt calls.
        return encryptor.decryptInt(secureString, defValue);

    }

    public final long getLong(final String key, final long defValue) {
        final String jsonValue = preferences.getString(key, null);
        if (jsonValue == null) {
            return defValue;
        }
        final EncryptedSharedPreference secureString = gson.fromJson(jsonValue, EncryptedSharedPreference.class);
        return encryptor.decryptLong(secureString, defValue);
    }

    public final float getFloat(final String key, final float defValue) {
        final String jsonValue = preferences.getString(key, null);
        if (jsonValue == null) {
            return defValue;
        }
        final EncryptedSharedPreference secureString = gson.fromJson(jsonValue, EncryptedSharedPreference.class);
        return encryptor.decryptFloat(secureString, defValue);
    }

    @Override
    public final boolean getBoolean(final String key, final boolean defValue) {
        final String jsonValue = preferences.getString(key, null);
        if (jsonValue == null) {
            return defValue;
        }
        final EncryptedSharedPreference secureString = gson.fromJson(jsonValue, EncryptedSharedPreference.class);
        return encryptor.decryptBoolean(secureString, defValue);
    }

    @Override
    public final boolean contains(final String key) {
        // Keys are stored unencrypted, so their presence is checked directly on the wrapped
        // preferences.
        return preferences.contains(key);
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // Listeners are registered on the wrapped preferences, so they are called with that
        // instance, whose values are the encrypted JSON strings.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final Editor edit() {
        // Each call returns a new editor with its own underlying editor, so changes land only
        // after that editor's apply or commit.
        return new PreferencesEditor();
    }

    public final boolean needsMigration() {
        // The marker's value is never decrypted; its presence alone means migrate has run.
        boolean migrationAlreadyFinished = preferences.getString(
                decodeString(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[5]).intern(), null) != null;
        return !migrationAlreadyFinished;
    }

    /**
     * Stores all existing preferences again in encrypted form and marks the migration as finished.
     */
    public final void migrate() {
        // Entries are gathered first, skipping the marker. Each raw value is kept as its toString
        // text, so ints, booleans and other types all become strings.
        final Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().equals(decodeString(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[5]).intern())) {
                map.put(entry.getKey(), entry.getValue().toString());
            }
        }
        // One editor writes all the entries and then the marker, and saves them in a single
        // commit.
        final PreferencesEditor preferencesEditor = new PreferencesEditor();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // putString encrypts each value and overwrites the plain entry under the same key.
            preferencesEditor.putString(entry.getKey(), entry.getValue());
        }
        // The marker is written encrypted like any other value; needsMigration only checks that it
        // exists.
        preferencesEditor.putBoolean(decodeString(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[5]).intern(), true);
        // commit writes synchronously, so once it returns successfully, needsMigration returns
        // false.
        preferencesEditor.commit();
    }

    /**
     * The Editor put methods cannot declare checked exceptions, so a GeneralSecurityException is
     * wrapped in a RuntimeException and an encryption failure escapes from put calls unchecked.
     */
    private String encryptValue(final String value) throws RuntimeException {
        try {
            final EncryptedSharedPreference secureString = encryptor.encrypt(value);
            return gson.toJson(secureString);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

    }

    // Decodes an obfuscated string from the encoded byte table.
    private static String decodeString(short first, short second, short length) {
        // The three arguments set the first output character, the start offset into
        // ENCODED_STRINGS and the output length; every call site passes the same table entry for
        // all three.
        int current = 105 - first * 21;
        int index = 44 - second * 41;
        // The output length is length*10+32; for a length of 1, that gives 42 characters.
        int size = length * 10;
        size += 32;
        byte[] data = ENCODED_STRINGS;
        int position = 0;
        byte[] result = new byte[size];
        // size now holds the last index, so the loop stops right after writing it.
        size--;
        while (true) {
            // Only the low 8 bits of current are stored.
            result[position] = (byte) current;
            if (position++ == size) {
                // This constructor turns each byte into a char with a zero high byte.
                return new String(result, 0);
            }
            index++;
            // Each next character is the previous one plus the next table byte plus one, reading
            // the table forward from the start offset.
            current = current + data[index] + 1;
        }
    }

    /**
     * Editor that encrypts each value before passing it to the wrapped editor. remove, clear,
     * apply and commit pass straight through, because keys are not encrypted.
     */
    public final class PreferencesEditor implements Editor {

        private SharedPreferences.Editor sharedPreferencesEditor;
        /**
         * Byte table read by decodeMessage to build the text of the putStringSet error.
         */
        private static final byte[] ENCODED_MESSAGE = {52, -60, 0, -84, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67,
                -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -50, -32, 3, 10, -4, 8, 72,
                -50, -17, -14, 2, 70};
        private static int reserved = 22;

        /**
         * This is an inner class, so each instance takes its wrapped editor from the enclosing
         * SecurePreferences.
         */
        public PreferencesEditor() {
            sharedPreferencesEditor = preferences.edit();
        }

        @Override
        public final PreferencesEditor putBoolean(final String key, final boolean value) {
            // Booleans, floats, ints and longs are first turned into text, so everything is stored
            // as an encrypted JSON string that the typed getters parse back.
            sharedPreferencesEditor.putString(key, encryptValue(Boolean.toString(value)));
            return this;
        }

        @Override
        public final PreferencesEditor putFloat(final String key, final float value) {
            sharedPreferencesEditor.putString(key, encryptValue(Float.toString(value)));
            return this;
        }

        @Override
        public final PreferencesEditor putInt(final String key, final int value) {
            sharedPreferencesEditor.putString(key, encryptValue(Integer.toString(value)));
            return this;
        }

        @Override
        public final PreferencesEditor putLong(final String key, final long value) {
            sharedPreferencesEditor.putString(key, encryptValue(Long.toString(value)));
            return this;
        }

        @Override
        public final PreferencesEditor putString(final String key, @Nullable final String value) {
            sharedPreferencesEditor.putString(key, encryptValue(value));
            return this;
        }

        @Override
        public final void apply() {
            // apply writes in the background and returns nothing, while commit below blocks and
            // reports success.
            sharedPreferencesEditor.apply();

        }

        @Override
        public final PreferencesEditor clear() {
            sharedPreferencesEditor.clear();
            return this;
        }

        @Override
        public final boolean commit() {
            return sharedPreferencesEditor.commit();
        }

        @Override
        public final PreferencesEditor remove(final String key) {
            sharedPreferencesEditor.remove(key);
            return this;
        }

        @Override
        public final PreferencesEditor putStringSet(final String key, @Nullable final Set<String> values) {
            // Writing a string set always fails, matching getStringSet.
            throw new UnsupportedOperationException(
                    decodeMessage(ENCODED_MESSAGE[2], ENCODED_MESSAGE[2], ENCODED_MESSAGE[2]).intern());
        }

        // Decodes an obfuscated string from the encoded byte table.
        private static String decodeMessage(int start, int offset, int length) {
            // The output length is 3*length+42, and the table index starts at 3-4*offset and
            // advances before each read.
            int size = 3 * length;
            size += 42;
            int index = 3 - 4 * offset;
            byte[] data = ENCODED_MESSAGE;
            int position = 0;
            // The first output character is 84-3*start.
            int current = 84 - 3 * start;
            byte[] result = new byte[size];
            int previous = 0;
            int delta = 0;
            boolean emit;
            if (data == null) {
                previous = current;
                delta = index;
                emit = false;
            } else {
                emit = true;
            }
            while (true) {
                // The loop alternates two states: the emitting state stores current and reads the
                // next table byte as delta, and the other state computes the next character.
                if (emit) {
                    result[position++] = (byte) current;
                    index++;
                    if (position == size) {
                        return new String(result, 0);
                    }
                    previous = current;
                    delta = data[index];
                    emit = false;
                    continue;
                }
                // Where decodeString adds, this subtracts, so each character steps down from the
                // previous one by the table byte minus one.
                current = previous - delta + 1;
                emit = true;
            }
        }
    }
}

/*
 * Wraps one SharedPreferences file for key-value storage. At construction it opens either the
 * encrypted preferences from EncryptedSharedPreferencesProvider or a plain private file. Objects
 * are stored as Gson JSON strings and read back by class, while strings, ints and booleans are
 * stored directly. Every write uses commit(), so it completes before the method returns, and its
 * boolean result is not passed on.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import java.util.Map;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.EncryptedSharedPreferencesProvider;

public class SharedPreferencesStorage {

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesStorage(final Context context, final String preferencesName) {
        // The two-argument form always opens the encrypted store.
        this(context, preferencesName, true);
    }

    public SharedPreferencesStorage(final Context context, final String preferencesName, final boolean encrypted) {
        if (encrypted) {
            sharedPreferences = EncryptedSharedPreferencesProvider.getEncryptedSharedPreferences(context, preferencesName);
        } else {
            sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
    }

    /**
     * A new Gson is made on each call, and the JSON string replaces whatever value was stored
     * under identifier.
     */
    public void addToStorage(final String identifier, final Object data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        addStringToStorage(identifier, json);
    }

    public void addStringToStorage(final String identifier, final String data) {
        sharedPreferences.edit().putString(identifier, data)
                .commit();
    }

    public void addIntToStorage(final String identifier, final Integer data) {
        sharedPreferences.edit().putInt(identifier, data)
                .commit();
    }

    public void addBooleanToStorage(final String identifier, final boolean data) {
        sharedPreferences.edit().putBoolean(identifier, data)
                .commit();
    }

    public void removeFromStorage(String identifier) {
        sharedPreferences.edit().remove(identifier)
                .commit();
    }

    public String loadStringFromStorage(final String identifier) {
        return sharedPreferences.getString(identifier, null);
    }

    public String loadStringFromStorage(final String identifier, final String defaultValue) {
        return sharedPreferences.getString(identifier, defaultValue);
    }

    /**
     * Returns null when the key is absent. Otherwise Gson maps the JSON onto clazz, so a stored
     * {"a":1} read into a class with an int field a sets a to 1.
     */
    public <T> T loadFromStorage(final String identifier, final Class<T> clazz) {
        String jsonString = sharedPreferences.getString(identifier, (String) null);
        if (jsonString == null) {
            return null;
        }
        Gson gson = new Gson();
        T value = gson.fromJson(jsonString, clazz);
        return value;
    }

    public Integer loadIntFromStorage(final String identifier, final Integer defaultData) {
        // defaultData is unboxed to int for getInt, so it must be non-null.
        return sharedPreferences.getInt(identifier, defaultData);
    }

    /**
     * Only string entries count here. A missing key gives false, and SharedPreferences throws
     * ClassCastException if the key holds an int or boolean.
     */
    public boolean existsInInternalStorage(final String identifier) {
        final String data = sharedPreferences.getString(identifier, null);
        return data != null;
    }

    public boolean loadBooleanFromStorage(final String identifier, final boolean defaultData) {
        return sharedPreferences.getBoolean(identifier, defaultData);
    }

    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }

    /**
     * Removes every key in this one preferences file.
     */
    public void clear() {
        sharedPreferences.edit().clear()
                .commit();
    }

}

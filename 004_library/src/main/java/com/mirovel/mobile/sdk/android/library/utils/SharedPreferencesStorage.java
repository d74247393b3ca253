/*
 * Wraps one private SharedPreferences file, named at construction, as a key-value store for
 * strings, integers and Gson-serialized objects. Objects go in as JSON strings and come back
 * through Gson as the class the caller names. Every write is committed synchronously before the
 * method returns.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SharedPreferencesStorage {

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesStorage(final Context context, final String name) {

        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void addToStorage(final String identifier, final Object data) {

        // Serializes with Gson's defaults; for example, an object whose only field is id = 7 is
        // stored as {"id":7} under the identifier.
        final Gson gson = new Gson();
        final String json = gson.toJson(data);

        addStringToStorage(identifier, json);
    }

    public void addStringToStorage(final String identifier, final String data) {

        sharedPreferences.edit().putString(identifier, data).commit();
    }

    public void addIntToStorage(final String identifier, final Integer data) {

        sharedPreferences.edit().putInt(identifier, data).commit();
    }

    public void removeFromStorage(final String identifier) {

        sharedPreferences.edit().remove(identifier).commit();
    }

    public String loadStringFromStorage(final String identifier) {

        return loadStringFromStorage(identifier, null);
    }

    public String loadStringFromStorage(final String identifier, final String def) {

        return sharedPreferences.getString(identifier, def);
    }

    public <T> T loadFromStorage(final String identifier, final Class<T> classOfT) {

        final String json = sharedPreferences.getString(identifier, null);

        // A missing key returns null instead of passing null to Gson.
        if (json == null) {
            return null;
        }

        final Gson gson = new Gson();
        return gson.fromJson(json, classOfT);

    }

    public Integer loadIntFromStorage(final String identifier, final Integer def) {

        return sharedPreferences.getInt(identifier, def);
    }

    public boolean existsInInternalStorage(final String identifier) {
        // Returns true only when a non-null string is stored, because the null default stands for
        // absence.
        return loadStringFromStorage(identifier) != null;
    }
}

/*
 * Wraps one SharedPreferences file and offers typed put, get and remove calls on it. The
 * constructor chooses the file: either the one SecureStorage returns, or a plain private file.
 * Each write opens its own editor and calls commit, so writes are synchronous and one call never
 * batches with another. getObject turns a stored string back into an object by parsing it as JSON
 * with Gson.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class PreferencesStore {

    private final SharedPreferences prefs;

    public PreferencesStore(final Context context, final String name) {
        // The two-argument form always selects SecureStorage.
        this(context, name, true);
    }

    public PreferencesStore(final Context context, final String name, final boolean secureStorage) {

        if (secureStorage) {
            prefs = SecureStorage.getPreferences(context, name);
        } else {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public void putString2(final String key, final String value) {
        // commit blocks until the write finishes, and its boolean result is discarded here.
        prefs.edit().putString(key, value).commit();
    }

    public void putInteger(final String key, final Integer value) {
        // Unboxing a null value throws NullPointerException before anything is written.
        prefs.edit().putInt(key, value).commit();
    }

    public void putBoolean2(final String key, final boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }


    public void remove2(final String key) {
        prefs.edit().remove(key).commit();
    }


    public String getString(final String key) {
        return getStringOrDefault(key, null);
    }

    public String getStringOrDefault(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }


    /**
     * An absent key gives null. Otherwise Gson maps the stored string onto clazz.
     */
    public <T> T getObject(final String key, final Class<T> clazz) {
        final String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        final Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }

    public Integer getInteger(final String key, final Integer defaultValue) {
        // A null defaultValue throws on unboxing, and the int result is boxed again.
        return prefs.getInt(key, defaultValue);
    }


    public boolean contains(final String key) {
        // This detects keys stored with any value type.
        return prefs.contains(key);
    }


    public boolean getBoolean(final String key) {
        // An absent key reads as false.
        return prefs.getBoolean(key, false);
    }

}

/*
 * A thin wrapper over one named SharedPreferences file. It writes each value synchronously with
 * commit and reads back strings, ints and Gson-decoded JSON objects.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class KeyValueStore {
	private final SharedPreferences prefs;

	public KeyValueStore(
				Context context,
				String scopeName)
	{
		// Mode 0 is MODE_PRIVATE.
		this.prefs = context.getSharedPreferences(scopeName, 0);
	}

	public final void putString(
				String key,
				String value)
	{
		prefs.edit()
				.putString(key, value)
				.commit();
	}

	public final void putInt(
				String key,
				Integer value)
	{
		// value is unboxed, so a null Integer throws NullPointerException.
		prefs.edit()
				.putInt(key, value)
				.commit();
	}

	public final void remove(
				String key)
	{
		prefs.edit()
				.remove(key)
				.commit();
	}

	public final String getString(
				String key)
	{
		return prefs.getString(key, null);
	}

	public final String getStringOrDefault(
				String key,
				String valueIfNotFound)
	{
		return prefs.getString(key, valueIfNotFound);
	}

	public final <T> T getObject(
				String key,
				Class<T> cls)
	{
		String strValue = prefs.getString(key, null);
		if (strValue == null) {
			return null;
		}
		else {
			// A new Gson instance is made on each call; the stored string must be JSON for cls.
			return new Gson().fromJson(strValue, cls);
		}
	}

	public final Integer getInt(
				String key,
				Integer valueIfNotFound)
	{
		return prefs.getInt(key, valueIfNotFound);
	}

	/**
	 * Only string entries count as present. Reading a key stored as an int through getString
	 * throws ClassCastException instead of returning false.
	 */
	public final boolean contains(
				String key)
	{
		String str = prefs.getString(key, null);
		return (str != null);
	}
}

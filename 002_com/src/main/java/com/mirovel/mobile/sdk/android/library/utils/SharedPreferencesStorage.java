/*
 * Wraps one private SharedPreferences file as a key-value store. Strings, ints and booleans are
 * written directly, and any other object is turned into JSON with Gson and kept as a string. Each
 * write commits synchronously before it returns. Loaders fall back to a given default, or to null,
 * when the key is absent.
 */
package com.mirovel.mobile.sdk.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SharedPreferencesStorage {

  private final SharedPreferences sharedPreferences;

  public SharedPreferencesStorage(final Context context, final String preferencesName) {
    sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
  }

  /**
   * Pairs with loadFromStorage, which must be given the same class to rebuild the object from this
   * JSON.
   */
  public void addToStorage(final String identifier, final Object data) {
    final Gson gson = new Gson();
    final String json = gson.toJson(data);
    addStringToStorage(identifier, json);
  }

  public void addStringToStorage(final String identifier, final String value) {
    sharedPreferences.edit().putString(identifier, value).commit();
  }

  /**
   * data is unboxed for putInt, so a null Integer throws NullPointerException.
   */
  public void addIntToStorage(final String identifier, final Integer data) {
    sharedPreferences.edit().putInt(identifier, data).commit();
  }

  public void addBooleanToStorage(final String identifier, final boolean value) {
    sharedPreferences.edit().putBoolean(identifier, value).commit();
  }

  public void removeFromStorage(final String identifier) {
    sharedPreferences.edit().remove(identifier).commit();
  }

  public String loadStringFromStorage(final String identifier) {
    return sharedPreferences.getString(identifier, null);
  }

  public String loadStringFromStorage(final String identifier, final String defaultValue) {
    return sharedPreferences.getString(identifier, defaultValue);
  }

  /**
   * A missing key returns null rather than passing null to Gson.
   */
  public <T> T loadFromStorage(final String identifier, final Class<T> type) {
    final String value = sharedPreferences.getString(identifier, null);
    if (value == null) {
      return null;
    }
    final Gson gson = new Gson();
    return gson.fromJson(value, type);
  }

  public Integer loadIntFromStorage(final String identifier, final Integer defaultValue) {
    return sharedPreferences.getInt(identifier, defaultValue);
  }

  /**
   * Presence is tested through getString, so this suits keys written as strings or JSON.
   */
  public boolean existsInInternalStorage(final String identifier) {
    return sharedPreferences.getString(identifier, null) != null;
  }

  public boolean loadBooleanFromStorage(final String identifier, final boolean defaultValue) {
    return sharedPreferences.getBoolean(identifier, defaultValue);
  }
}

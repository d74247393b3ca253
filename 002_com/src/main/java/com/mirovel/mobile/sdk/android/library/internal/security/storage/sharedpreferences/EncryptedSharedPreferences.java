/*
 * Wraps a SharedPreferences file so that each value is stored as the JSON string of an
 * EncryptedSharedPreference made by the AES utility, while keys stay plain. Typed getters read the
 * raw string, parse it with Gson and let the utility decrypt and convert it. They fall back to the
 * default when the key is missing or decryption fails. The inner Editor encrypts the text form of
 * each value it is given and writes it through the wrapped editor. encryptAllData converts a file
 * of plain values in place and sets a flag that isEncrypted reads.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.EncryptedSharedPreference;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences with AES encrypted values, keys are left intact. This class does not work with
 * Map and String Sets. Allowed types for value are Boolean, Int, Long, Float and String.
 */
class EncryptedSharedPreferences implements SharedPreferences {

  /**
   * The flag is stored like any other entry, as an encrypted boolean.
   */
  public static final String IS_ENCRYPTED_FLAG = "isSharedPreferencesFileEncrypted";

  private final SharedPreferences sharedPreferences;
  private final SharedPreferencesAESCryptoUtility crypto;
  private final Gson gson;

  public EncryptedSharedPreferences(final SharedPreferences sharedPreferences, final SharedPreferencesAESCryptoUtility cryptoUtility) {
    this.sharedPreferences = sharedPreferences;
    crypto = cryptoUtility;
    gson = new Gson();
  }

  @Override
  public Map<String, ?> getAll() {
    throw new UnsupportedOperationException("This class does not work with Maps.");
  }

  @Nullable
  @Override
  public String getString(final String key, final String defValue) {
    // Every type is stored as a string, so each getter reads with getString and a null default to
    // tell a missing key from a stored one.
    final String encryptedValue = sharedPreferences.getString(key, null);
    if (encryptedValue == null) {
      return defValue;
    }
    // A value that fails to decrypt yields defValue, just as a missing key does.
    return crypto.decryptString(gson.fromJson(encryptedValue, EncryptedSharedPreference.class), defValue);
  }

  @Nullable
  @Override
  public Set<String> getStringSet(final String key, final Set<String> defValues) {
    throw new UnsupportedOperationException("This class does not work with String Sets.");
  }

  @Override
  public int getInt(final String key, final int defValue) {
    final String encryptedValue = sharedPreferences.getString(key, null);
    if (encryptedValue == null) {
      return defValue;
    }
    // The utility parses the decrypted text back to an int: putInt 42 stores the encrypted text
    // "42", and this returns 42.
    return crypto.decryptInt(gson.fromJson(encryptedValue, EncryptedSharedPreference.class), defValue);
  }

  @Override
  public long getLong(final String key, final long defValue) {
    final String encryptedValue = sharedPreferences.getString(key, null);
    if (encryptedValue == null) {
      return defValue;
    }
    return crypto.decryptLong(gson.fromJson(encryptedValue, EncryptedSharedPreference.class), defValue);
  }

  @Override
  public float getFloat(final String key, final float defValue) {
    final String encryptedValue = sharedPreferences.getString(key, null);
    if (encryptedValue == null) {
      return defValue;
    }
    return crypto.decryptFloat(gson.fromJson(encryptedValue, EncryptedSharedPreference.class), defValue);
  }

  @Override
  public boolean getBoolean(final String key, final boolean defValue) {
    final String encryptedValue = sharedPreferences.getString(key, null);
    if (encryptedValue == null) {
      return defValue;
    }
    return crypto.decryptBoolean(gson.fromJson(encryptedValue, EncryptedSharedPreference.class), defValue);
  }

  @Override
  public boolean contains(final String key) {
    // Keys are stored unencrypted, so presence is checked directly on the wrapped file.
    return sharedPreferences.contains(key);
  }

  @Override
  public EncryptedSharedPreferences.Editor edit() {
    // Each call opens a new editor on the wrapped file, and its changes land only when it commits
    // or applies.
    return new EncryptedSharedPreferences.Editor();
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
    // Listeners receive the plain key names because keys are stored as they are.
    sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  public boolean isEncrypted() {
    // Returns false when the flag is missing or cannot be decrypted.
    return this.getBoolean(IS_ENCRYPTED_FLAG, false);
  }

  public boolean isNotEncrypted() {
    return !isEncrypted();
  }

  /**
   * Reads every raw entry as text, then rewrites all of them as encrypted strings in one commit
   * together with the flag. A raw int 7 becomes the encrypted text "7", which getInt later parses
   * back to 7. Each stored text is encrypted as it stands, so run this only on a file whose values
   * are still plain, as isNotEncrypted reports.
   */
  public void encryptAllData() {
    Map<String, String> entriesToEncrypt = getAllPreferences();
    EncryptedSharedPreferences.Editor editor = this.edit();
    editor.putBoolean(IS_ENCRYPTED_FLAG, true);
    for (Map.Entry<String, String> entry : entriesToEncrypt.entrySet()) {
      editor.putString(entry.getKey(), entry.getValue());
    }
    editor.commit();
  }

  private Map<String, String> getAllPreferences() {
    Map<String, String> result = new HashMap<>();
    final Map<String, ?> allEntries = sharedPreferences.getAll();
    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
      // toString gives the text form of Integer, Long, Float, Boolean and String values, and the
      // typed getters parse that text back.
      result.put(entry.getKey(), entry.getValue().toString());
    }
    return result;
  }

  /**
   * Gson turns the EncryptedSharedPreference into the JSON string kept in the file. Checked crypto
   * failures are rethrown unchecked because the SharedPreferences.Editor put methods cannot
   * declare them.
   */
  private String encrypt(String value) throws RuntimeException {
    try {
      return gson.toJson(crypto.encrypt(value));
    }
    catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Editor of the EncryptedSharedPreferences class. Encrypts value on edit and calls Editor of
   * the original SharedPreferences instance
   */
  public class Editor implements SharedPreferences.Editor {

    /**
     * Every put stores text, so a later read only works with a getter whose parser accepts that
     * text. For example, a string "abc" read with getInt throws NumberFormatException.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;

    public Editor() {
      sharedPreferencesEditor = sharedPreferences.edit();
    }

    @Override
    public EncryptedSharedPreferences.Editor putBoolean(final String key, final boolean value) {
      sharedPreferencesEditor.putString(key, EncryptedSharedPreferences.this.encrypt(Boolean.toString(value)));
      return this;
    }

    @Override
    public EncryptedSharedPreferences.Editor putFloat(final String key, final float value) {
      sharedPreferencesEditor.putString(key, EncryptedSharedPreferences.this.encrypt(Float.toString(value)));
      return this;
    }

    @Override
    public EncryptedSharedPreferences.Editor putInt(final String key, final int value) {
      sharedPreferencesEditor.putString(key, EncryptedSharedPreferences.this.encrypt(Integer.toString(value)));
      return this;
    }

    @Override
    public EncryptedSharedPreferences.Editor putLong(final String key, final long value) {
      sharedPreferencesEditor.putString(key, EncryptedSharedPreferences.this.encrypt(Long.toString(value)));
      return this;
    }

    @Override
    public EncryptedSharedPreferences.Editor putString(final String key, final String value) {
      sharedPreferencesEditor.putString(key, EncryptedSharedPreferences.this.encrypt(value));
      return this;
    }

    @Override
    public void apply() {
      sharedPreferencesEditor.apply();
    }

    @Override
    public EncryptedSharedPreferences.Editor clear() {
      sharedPreferencesEditor.clear();
      return this;
    }

    @Override
    public boolean commit() {
      return sharedPreferencesEditor.commit();
    }

    @Override
    public EncryptedSharedPreferences.Editor remove(final String key) {
      // remove and clear act on keys, which are plain, so they pass straight to the wrapped
      // editor.
      sharedPreferencesEditor.remove(key);
      return this;
    }

    @Override
    public EncryptedSharedPreferences.Editor putStringSet(final String key, final Set<String> values) {
      throw new UnsupportedOperationException("This class does not work with String Sets.");
    }

  }
}

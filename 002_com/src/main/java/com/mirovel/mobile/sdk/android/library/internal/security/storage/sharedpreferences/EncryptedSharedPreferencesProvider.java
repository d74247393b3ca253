package com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirovel.mobile.sdk.android.library.internal.SecurePreferences;


public class EncryptedSharedPreferencesProvider {

  /**
   * Shared by every encrypted file. It stays null until init runs, and
   * getEncryptedSharedPreferences fails until then.
   */
  private static SharedPreferencesAESCryptoUtility cryptoUtility;

  /**
   * Initialize crypto with the SDK's security module
   *
   * @param securityModule the value cipher made from the MirovelClientConfig and the context
   */
  public static void init(final SharedPreferencesAESCryptoUtility securityModule) {
    cryptoUtility = securityModule;
  }

  /**
   * Get instance of EncryptedSharedPreferences
   *
   * @param context application context
   * @param name    file name of the SharedPreferences
   *
   * @return instance of SecurePreferences
   */
  public static SharedPreferences getEncryptedSharedPreferences(final Context context, final String name) {
    if (cryptoUtility == null) {
      throw new IllegalStateException("Provider was not initialized with init() method");
    }
    // The file itself stays private to the app, and only its values get encrypted.
    SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    SecurePreferences encryptedSharedPreferences = new SecurePreferences(sharedPreferences, cryptoUtility);
    // The first open of a file without the flag encrypts all its plain values in place. Later
    // opens skip this. Every call returns a new wrapper around the same file.
    if (encryptedSharedPreferences.needsMigration()) {
      encryptedSharedPreferences.migrate();
    }
    return encryptedSharedPreferences;
  }

}

/*
 * Adapts SecretStore to hold one named token as raw bytes. Each operation first fetches a
 * per-device key from encrypted preferences. On first use it creates 20 random bytes and saves
 * them. That key is passed to SecretStore as the password guarding both the keystore and its
 * entry. The token bytes are wrapped in a SecretKeySpec with algorithm "RAW" so they can be held
 * as a keystore secret-key entry.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.StorageConstants;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.EncryptedSharedPreferencesProvider;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RefreshTokenStore {

  private final Context context;
  private final SecretStore store;
  private final String tokenName;

  /**
   * commit() writes synchronously, so a new key is persisted before this method returns and later
   * calls decode the same bytes.
   */
  @SuppressLint("CommitPrefEdits")
  private static SecretKey getDeviceKey(Context ctx) {
    byte[] rtn;

    SharedPreferences settings = EncryptedSharedPreferencesProvider.getEncryptedSharedPreferences(ctx, StorageConstants.PREFERENCES_KEY);
    String key = settings.getString(StorageConstants.DEVICE_KEY, null);
    if (key != null) {
      // Decoded with Base64.DEFAULT, the same flag used when the key was first encoded below.
      rtn = Base64.decode(key, Base64.DEFAULT);
    } else {
      rtn = CipherUtils.randomBytes(StorageConstants.RANDOM_BYTES);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(StorageConstants.DEVICE_KEY, new String(Base64.encode(rtn, Base64.DEFAULT)));
      editor.commit();
    }

    return new SecretKeySpec(rtn, "RAW");
  }

  public RefreshTokenStore(Context context, String tokenName) {
    this.context = context;
    this.store = new SecretStore(context);
    this.tokenName = tokenName;
  }

  public SecretKey loadFromKeyStore() {
    return store.getSecretKey(tokenName, getDeviceKey(context));
  }

  public void storeInKeyStore(byte[] refreshToken) {
    SecretKey token = new SecretKeySpec(refreshToken, "RAW");
    store.setSecretKey(tokenName, token, getDeviceKey(context));
  }

  public void deleteFromKeyStore() {
    store.removeSecretKey(tokenName, getDeviceKey(context));
  }

  public boolean existsInKeyStore() {
    // Any failure inside getSecretKey also gives null, so a keystore that cannot be opened reads
    // as no stored token.
    SecretKey secretKey = store.getSecretKey(tokenName, getDeviceKey(context));
    return secretKey != null;
  }

}

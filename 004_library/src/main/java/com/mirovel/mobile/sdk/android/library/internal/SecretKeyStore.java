/*
 * Stores one named secret key per user profile: each operation obtains a per-profile store from
 * ProfileStorageFactory.createFourthStorage and passes it the configured keyName plus a protection
 * key. The protection key comes from getOrCreateSecretKey, which reads it as Base64 from encrypted
 * shared preferences, creating and saving 20 random bytes the first time. It is looked up again on
 * every call, so all profiles share it while it stays in preferences, and a lost or unreadable
 * value is replaced by a new one.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.sharedpreferences.EncryptedSharedPreferencesProvider;
import javax.inject.Inject;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SecretKeyStore {
  private final ProfileStorageFactory storage;
  private final String keyName;
  private final Context context;
  private static final byte[] SCRAMBLED_BYTES = {
      (byte) 0x0, (byte) 0x80, (byte) 0x2b, (byte) 0xd3, (byte) 0x11, (byte) 0xf8,
      (byte) 0x4, (byte) 0x18, (byte) 0x3, (byte) 0xfd, (byte) 0x11, (byte) 0xb,
      (byte) 0xe0, (byte) 0x18, (byte) 0x15, (byte) 0x6, (byte) 0xfb, (byte) 0xb,
      (byte) 0xff, (byte) 0x12, (byte) 0x7, (byte) 0x17, (byte) 0xf9, (byte) 0x0,
      (byte) 0x8, (byte) 0xec, (byte) 0x20, (byte) 0x1a, (byte) 0xf5, (byte) 0x1c
  };

  @SuppressLint("CommitPrefEdits")
  private static SecretKeySpec getOrCreateSecretKey(final Context context) {
    final SharedPreferences preferences = EncryptedSharedPreferencesProvider.getEncryptedSharedPreferences(context, decode(SCRAMBLED_BYTES[21], SCRAMBLED_BYTES[11], (byte) (SCRAMBLED_BYTES[11] + 2)).intern());
    final String keyName = decode(SCRAMBLED_BYTES[24], SCRAMBLED_BYTES[15], SCRAMBLED_BYTES[15]).intern();
    final String keyBytes = preferences.getString(keyName, null);
    final byte[] secretKeyBytes;
    // A missing, empty or undecodable stored value all lead to a fresh key, which overwrites the
    // old entry.
    if (keyBytes == null || keyBytes.isEmpty() || !isBase64(keyBytes)) {
      // We have no valid stored key, generate a new one
      secretKeyBytes = CipherUtils.randomBytes(20);
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putString(keyName, new String(Base64.encode(secretKeyBytes, Base64.DEFAULT)));
      // commit() writes synchronously, so the new key is in preferences before it is returned.
      editor.commit();
    } else {
      secretKeyBytes = Base64.decode(keyBytes, Base64.DEFAULT);
    }
    // saveKey builds its SecretKeySpec with the same decode arguments, so both keys carry the same
    // algorithm name.
    return new SecretKeySpec(secretKeyBytes, decode(SCRAMBLED_BYTES[0], SCRAMBLED_BYTES[0], SCRAMBLED_BYTES[0]).intern());
  }

  private static boolean isBase64(final String toTest) {
    try {
      // Any throwable, such as IllegalArgumentException for bad Base64, counts as invalid.
      Base64.decode(toTest, Base64.DEFAULT);
      return true;
    } catch (final Throwable suppressed) {
      return false;
    }
  }

  @Inject
  public SecretKeyStore(final Context context, final String keyName, final ProfileStorageFactory storage) {
    this.context = context;
    this.keyName = keyName;
    this.storage = storage;
  }

  public final SecretKey getKey(final UserProfile userProfile) {
    return this.storage.createFourthStorage(userProfile).getKey(this.keyName, SecretKeyStore.getOrCreateSecretKey(this.context));
  }

  public final void saveKey(final UserProfile userProfile, final byte[] key) {
    // SecretKeySpec rejects a null or empty key array with an exception.
    final SecretKeySpec secretKey = new SecretKeySpec(key, decode(SCRAMBLED_BYTES[0], SCRAMBLED_BYTES[0], SCRAMBLED_BYTES[0]).intern());
    this.storage.createFourthStorage(userProfile).setKey(this.keyName, secretKey, SecretKeyStore.getOrCreateSecretKey(this.context));
  }

  public final void deleteKey(final UserProfile userProfile) {
    this.storage.createFourthStorage(userProfile).deleteKey(this.keyName, SecretKeyStore.getOrCreateSecretKey(this.context));
  }

  public final boolean hasKey(final UserProfile userProfile) {
    // A null result, whether from an absent entry or a failure the store reports as null, counts
    // as no key.
    return this.storage.createFourthStorage(userProfile).getKey(this.keyName, SecretKeyStore.getOrCreateSecretKey(this.context)) != null;
  }

  // Decodes an obfuscated string from the scrambled table
  private static String decode(final short start, final short seed, final int length) {
    int index = 0;
    // Output is length + 3 bytes; reading starts one past 27 - start because position is
    // pre-incremented, and each further byte adds the table byte minus 6.
    final byte[] bytes = new byte[length + 3];
    int position = 27 - start;
    int value = 3 * seed + 82;
    while (true) {
      bytes[index++] = (byte) value;
      if (index == bytes.length) {
        return new String(bytes, 0);
      }
      value += SCRAMBLED_BYTES[++position] - 6;
    }
  }
}

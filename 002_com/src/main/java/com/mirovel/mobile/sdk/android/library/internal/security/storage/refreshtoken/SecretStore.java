/*
 * Keeps secret keys in a "BKS" keystore that is serialized, Base64-encoded and saved as a string
 * in the "mirovelSecretStore" preferences. There is one keystore per identity, and the entry
 * inside it uses that same identity as alias. Each public call first runs initializeKeyStore,
 * which creates and saves an empty keystore when none exists for the identity, then reloads it
 * from preferences with the session key as password. The loaded keystore stays in the keyStore
 * field together with its identity, and a call with another identity reloads. Writes and deletes
 * save the whole keystore back. Errors are logged and swallowed, so failures show up as null or as
 * nothing saved.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

public class SecretStore {
  static final String TAG = SecretStore.class.getSimpleName();

  private KeyStore keyStore;
  /**
   * Set by a successful load. Later calls for the same identity reuse that loaded keystore whatever
   * session key they pass.
   */
  private boolean initialized = false;
  /**
   * Identity whose keystore the keyStore field currently holds; a call with a different identity
   * forces a reload.
   */
  private String initializedIdentity;
  private final SharedPreferencesStorage storage;

  public SecretStore(Context context) {
    storage = new SharedPreferencesStorage(context, "mirovelSecretStore");
    try {
      // A failure here is only logged; initializeKeyStore calls getInstance again before it loads.
      keyStore = KeyStore.getInstance("BKS");
    } catch (KeyStoreException e) {
      Log.w(TAG, e.getMessage());

    }
  }

  private boolean keyStoreExists(String identity) {
    return storage.existsInInternalStorage(identity);
  }

  private boolean createKeyStore() {
    try {
      // Loading with a null stream and null password initializes a new, empty keystore, which
      // KeyStore requires before entries can be set or the keystore can be stored.
      keyStore.load(null, null);
      return true;
    } catch (NoSuchAlgorithmException e) {
      Log.w(TAG, e.getMessage());
    } catch (CertificateException e) {
      Log.w(TAG, e.getMessage());
    } catch (IOException e) {
      Log.w(TAG, e.getMessage());
    }
    return false;
  }

  /**
   * The session key bytes become the password by decoding them as a String with the platform
   * default charset, so equal bytes give equal passwords on one platform.
   */
  private char[] sessionKeyToCharArray(SecretKey sessionKey) {
    return new String(sessionKey.getEncoded()).toCharArray();
  }

  /**
   * The whole keystore is saved under the identifier, not just one entry, protected by the same
   * password used for its entries.
   */
  private boolean saveKeyStore(String identifier, SecretKey sessionKey) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      keyStore.store(output, sessionKeyToCharArray(sessionKey));
      output.close();
      storage.addStringToStorage(identifier, Base64.encodeToString(output.toByteArray(), Base64.DEFAULT));
      return true;
    } catch (NoSuchAlgorithmException e) {
      Log.w(TAG, e.getMessage());
    } catch (CertificateException e) {
      Log.w(TAG, e.getMessage());
    } catch (IOException e) {
      Log.w(TAG, e.getMessage());
    } catch (KeyStoreException e) {
      Log.w(TAG, e.getMessage());
    }
    return false;
  }

  /**
   * Returns null when no entry exists for the identity or when anything fails. This includes a
   * wrong session key and an entry that is not a secret key, since the cast exception falls into
   * the broad catch.
   */
  public SecretKey getSecretKey(String identity, SecretKey sessionKey) {
    initializeKeyStore(identity, sessionKey);
    try {
      KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)
          keyStore.getEntry(identity, new KeyStore.PasswordProtection(sessionKeyToCharArray(sessionKey)));
      return (entry == null) ? null : entry.getSecretKey();
    } catch (Exception e) {
      Log.w(TAG, e.getMessage());
    }
    return null;
  }

  public void setSecretKey(String identity, SecretKey key, SecretKey sessionKey) {
    initializeKeyStore(identity, sessionKey);
    KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
    try {
      keyStore.setEntry(identity, entry, new KeyStore.PasswordProtection(sessionKeyToCharArray(sessionKey)));
      // The keystore is saved only after setEntry succeeds. The boolean from saveKeyStore is not
      // checked, so the method gives no sign of whether the save worked.
      saveKeyStore(identity, sessionKey);
    } catch (KeyStoreException e) {
      Log.w(TAG, e.getMessage());
    }
  }

  public void removeSecretKey(String identity, SecretKey sessionKey) {
    initializeKeyStore(identity, sessionKey);
    try {
      // Only the entry is removed; the serialized keystore stays in preferences under the
      // identity, now without that entry.
      keyStore.deleteEntry(identity);
      saveKeyStore(identity, sessionKey);
    } catch (KeyStoreException e) {
      Log.w(TAG, e.getMessage());
    }
  }

  private boolean initializeKeyStore(String identity, SecretKey sessionKey) {
    if (initialized && identity.equals(initializedIdentity)) {
      return true;
    }
    // Cleared before reloading, so a failed load below leaves the cache marked unloaded and the
    // next call tries again.
    initialized = false;

    // On first use for this identity, an empty keystore is created and saved with this session
    // key, so the load below finds stored data.
    if (!keyStoreExists(identity)) {
      createKeyStore();
      saveKeyStore(identity, sessionKey);
    }

    try {
      String storedKey = storage.loadStringFromStorage(identity, "");
      byte[] bytes = Base64.decode(storedKey, Base64.DEFAULT);
      InputStream input = new ByteArrayInputStream(bytes);

      // A fresh instance is loaded rather than reusing the field, which replaces whatever keystore
      // an earlier identity left there.
      keyStore = KeyStore.getInstance("BKS");
      // If the session key differs from the one used when saving, load throws an IOException. That
      // exception is logged, and the method returns false with the cache unset.
      keyStore.load(input, sessionKeyToCharArray(sessionKey));
      input.close();

      initialized = true;
      initializedIdentity = identity;
      return true;
    } catch (KeyStoreException e) {
      Log.w(TAG, e.getMessage());
    } catch (CertificateException e) {
      Log.w(TAG, e.getMessage());
    } catch (IOException e) {
      Log.w(TAG, e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      Log.w(TAG, e.getMessage());
    }
    return false;
  }
}

/*
 * Every public method first calls ensureLoaded, which on first use creates and saves an empty
 * store when storage has nothing under keyName, then rebuilds a fresh KeyStore from the stored
 * bytes. Entries are then read, added or removed in memory, and setKey and deleteKey write the
 * whole store back after each change. keyName serves both as the entry alias and as the storage
 * key of the serialized store. Failures are logged as warnings rather than thrown.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps an in-memory KeyStore serialized as Base64 in SharedPreferencesStorage under the key name, password-protected
 * with the bytes of the supplied key.
 */
public class KeyStoreWrapper {
  private final SharedPreferencesStorage storage;
  private KeyStore keyStore;
  private static String TAG;
  /**
   * Set only after a successful load from storage; once true, ensureLoaded returns at once, even
   * if later calls pass a different keyName or key.
   */
  private boolean loaded = false;
  private static final byte[] SCRAMBLED_BYTES = {
      (byte) 0xa, (byte) 0x60, (byte) 0xab, (byte) 0x4e, (byte) 0xff, (byte) 0x0
  };

  static {
    TAG = KeyStoreWrapper.class.getSimpleName();
  }

  public KeyStoreWrapper(final SharedPreferencesStorage storage) {
    this.storage = storage;
    try {
      // On KeyStoreException the failure is only logged and keyStore is left null.
      this.keyStore = KeyStore.getInstance(decode(SCRAMBLED_BYTES[5], SCRAMBLED_BYTES[5], SCRAMBLED_BYTES[5]).intern());
    } catch (final KeyStoreException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    }
  }

  private boolean loadKeyStore() {
    try {
      // Loading with a null stream initializes an empty store; a KeyStore must be initialized
      // before store or setEntry can be used on it.
      this.keyStore.load(null, null);
      return true;
    } catch (final NoSuchAlgorithmException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final CertificateException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final IOException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    }
    return false;
  }

  private boolean saveKeyStore(final String keyName, final SecretKeySpec key) {
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The key's encoded bytes, as chars, become the store password; ensureLoaded loads the
      // stored bytes with the same chars.
      this.keyStore.store(out, new String(key.getEncoded()).toCharArray());
      out.close();
      this.storage.addStringToStorage(keyName, Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
      return true;
    } catch (final NoSuchAlgorithmException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final CertificateException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final IOException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final KeyStoreException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    }

    return false;
  }

  public final SecretKey getKey(final String keyName, final SecretKeySpec key) {
    this.ensureLoaded(keyName, key);
    try {
      // The cast throws ClassCastException if the alias holds a non-secret entry; like any other
      // exception here it is logged and null is returned.
      final KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) this.keyStore
          .getEntry(keyName, new KeyStore.PasswordProtection(new String(key.getEncoded())
              .toCharArray()));
      if (keyEntry == null) {
        return null;
      }
      return keyEntry.getSecretKey();
    } catch (final Exception exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
      return null;
    }
  }

  public final void setKey(final String keyName, final SecretKeySpec secretKey, final SecretKeySpec key) {
    this.ensureLoaded(keyName, key);
    final KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(secretKey);
    try {
      this.keyStore.setEntry(keyName, keyEntry, new KeyStore.PasswordProtection(new String(
          key.getEncoded()).toCharArray()));
      this.saveKeyStore(keyName, key);
    } catch (final KeyStoreException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    }
  }

  public final void deleteKey(final String keyName, final SecretKeySpec key) {
    this.ensureLoaded(keyName, key);
    try {
      this.keyStore.deleteEntry(keyName);
      this.saveKeyStore(keyName, key);
    } catch (final KeyStoreException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    }
  }

  private boolean ensureLoaded(final String keyName, final SecretKeySpec key) {
    if (this.loaded) {
      return true;
    }

    // First use with nothing stored: initialize an empty store and save it, so the read below
    // finds a serialized store under keyName.
    if (!this.storage.existsInInternalStorage(keyName)) {
      this.loadKeyStore();
      this.saveKeyStore(keyName, key);
    }

    try {
      final String keyStoreBase64String = this.storage.loadStringFromStorage(keyName, "");
      final ByteArrayInputStream input = new ByteArrayInputStream(Base64.decode(keyStoreBase64String, Base64.DEFAULT));
      // The stored bytes are loaded into a fresh instance, replacing the one set up in the
      // constructor or by loadKeyStore.
      this.keyStore = KeyStore.getInstance(decode(SCRAMBLED_BYTES[5], SCRAMBLED_BYTES[5], SCRAMBLED_BYTES[5]).intern());
      this.keyStore.load(input, new String(key.getEncoded()).toCharArray());
      input.close();
      // Reached only if load succeeds; on any caught failure loaded stays false, so the next
      // public call retries the whole sequence.
      this.loaded = true;
      return true;
    } catch (final KeyStoreException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final CertificateException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final IOException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    } catch (final NoSuchAlgorithmException exception) {
      Log.w(KeyStoreWrapper.TAG, exception.getMessage());
    }

    return false;
  }

  // Decodes an obfuscated string from the scrambled table
  private static String decode(final byte length, final short start, final byte seed) {
    int index = 0;
    // Length, table start and first byte come from the arguments; each further byte is the
    // previous value minus the next table byte plus 8.
    final byte[] bytes = new byte[3 - 3 * length];
    int position = 4 - 3 * start;
    int value = 3 * seed + 66;
    while (true) {
      bytes[index] = (byte) value;
      if (++index == bytes.length) {
        return new String(bytes, 0);
      }
      value = value - SCRAMBLED_BYTES[position++] + 8;
    }
  }
}

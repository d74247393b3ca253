/*
 * Keeps an in-memory KeyStore of secret-key entries and persists it, serialized and Base64
 * encoded, in a KeyValueStore. Each public method first calls ensureLoaded, which creates and
 * saves an empty store when none is stored and then reloads it from the stored text. Changes are
 * written back through saveKeyStore. One alias string serves both as the entry alias and as the
 * preference key of the whole serialized store. The same password, taken from the bytes of a
 * SecretKeySpec, protects the store and every entry.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device key store. Stores the key store in preferences encoded with Base64
 */
public final class KeyStoreManager {
    private KeyStore keyStore;
    /**
     * Set only after a successful load in ensureLoaded and never reset, so later calls skip
     * reloading even when they pass a different alias or password.
     */
    private boolean loaded = false;
    private final KeyValueStore prefs;

    /**
     * Initiates key store
     *
     * @param ctx context
     */
    public KeyStoreManager(final Context ctx) {
        this.prefs = new KeyValueStore(ctx, decodeString(lookupBytes[11] + 1, lookupBytes[13], lookupBytes[4] + 1).intern());

        try {
            // keystore used to store the internal secret key
            this.keyStore = KeyStore.getInstance(decodeString(lookupBytes[6], lookupBytes[6] - 2, (lookupBytes[6] - 2) | 0x2d).intern());
        } catch (final KeyStoreException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        }
    }

    /**
     * Loads keystore
     *
     * @return success
     */
    private boolean loadKeyStore() {
        try {
            // Loading with a null stream initializes an empty store, which saveKeyStore needs
            // before it can store anything.
            this.keyStore.load(null, null);
            return true;
        } catch (final NoSuchAlgorithmException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final CertificateException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final IOException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        }

        return false;
    }

    /**
     * Saves keystore
     *
     * @param keyKey      preferences key of the stored keystore
     * @param keyPassword keystore password
     * @return success
     */
    private boolean saveKeyStore(final String keyKey, final SecretKeySpec keyPassword) {
        try {
            final ByteArrayOutputStream keyStoreOutputStream = new ByteArrayOutputStream();

            // store secret to memory stream
            this.keyStore.store(keyStoreOutputStream, new String((keyPassword).getEncoded()).toCharArray());
            keyStoreOutputStream.close();

            // store keys to keystore contents to storage
            prefs.putString(keyKey, Base64.encodeToString(keyStoreOutputStream.toByteArray(), Base64.DEFAULT));
            return true;
        } catch (final NoSuchAlgorithmException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final CertificateException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final IOException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final KeyStoreException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        }

        return false;
    }

    /**
     * Returns stored secret
     *
     * @param key         key
     * @param keyPassword keystore password
     * @return SecretKey
     */
    public final SecretKey getKey(final String key, final SecretKeySpec keyPassword) {
        ensureLoaded(key, keyPassword);
        try {
            KeyStore.SecretKeyEntry stored;

            // A missing alias makes getEntry return null. A wrong password or an entry that is not
            // a secret key throws instead, and the catch-all turns that into null as well, so
            // callers cannot tell these cases apart.
            if ((stored = (KeyStore.SecretKeyEntry) this.keyStore.getEntry(key, new KeyStore.PasswordProtection((new String((keyPassword).getEncoded())).toCharArray()))) == null) {
                return null;
            }

            return (stored).getSecretKey();
        } catch (Exception e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
            return null;
        }
    }

    /**
     * Stores a secret
     *
     * @param key         key
     * @param secret      key
     * @param keyPassword keystore password
     */
    public final void setKey(final String key, final SecretKeySpec secret, final SecretKeySpec keyPassword) {
        ensureLoaded(key, keyPassword);

        final KeyStore.SecretKeyEntry newEntry = new KeyStore.SecretKeyEntry(secret);

        try {
            this.keyStore.setEntry(
                    key,
                    newEntry,
                    new KeyStore.PasswordProtection((new String((keyPassword).getEncoded())).toCharArray()));
            // The boolean result is ignored, so a failed save leaves the change only in memory
            // while the method still returns normally.
            saveKeyStore(key, keyPassword);
        } catch (final KeyStoreException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        }
    }

    /**
     * Removes encrypted key from store
     *
     * @param key         key
     * @param keyPassword keystore password
     */
    public final void deleteKey(final String key, final SecretKeySpec keyPassword) {
        ensureLoaded(key, keyPassword);

        try {
            this.keyStore.deleteEntry(key);
            saveKeyStore(key, keyPassword);
        } catch (final KeyStoreException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        }
    }

    /**
     * Ensures keystore is loaded to memory
     *
     * @param key         entry alias, also used as preferences key of the stored keystore
     * @param keyPassword keystore password
     */
    private boolean ensureLoaded(final String key, final SecretKeySpec keyPassword) {
        if (loaded) {
            return true;
        }

        // load current keystore, if existent
        if (!prefs.contains(key)) {
            // create new empty key store
            loadKeyStore();
            saveKeyStore(key, keyPassword);
        }

        try {
            // load keyStore contents
            final byte[] bytes = Base64.decode(prefs.getStringOrDefault(key, ""), Base64.DEFAULT);
            final InputStream keyStoreInputStream = new ByteArrayInputStream(bytes);

            // load keyStore from stream
            this.keyStore = KeyStore.getInstance(decodeString(lookupBytes[6], lookupBytes[6] - 2, (lookupBytes[6] - 2) | 0x2d).intern());
            // A fresh instance replaces the one from the constructor. load checks the data against
            // the password, so a different password fails here with an IOException and loaded
            // stays false.
            keyStore.load(keyStoreInputStream, new String((keyPassword).getEncoded()).toCharArray());
            keyStoreInputStream.close();
            loaded = true;
            return true;
        } catch (final KeyStoreException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final CertificateException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final IOException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        } catch (final NoSuchAlgorithmException e) {
            Log.w(decodeString(lookupBytes[4] + 1, lookupBytes[22], lookupBytes[22] | 0x14).intern(), e.getMessage());
        }

        return false;
    }

    /**
     * Produces length + 3 bytes: the first is 111 - seed, and each next one adds the following
     * lookupBytes entry, starting at position 23 - first. Unlike the other decoders it does not
     * intern, so callers call intern themselves.
     */
    private static String decodeString(int first, int length, int seed) {
        int lastChar = 111 - seed;
        int charIndex = -1;
        length += 3;
        int index = 22 - first;
        final byte[] chars = new byte[length];
        length--;
        while (true) {
            charIndex++;
            chars[charIndex] = (byte) lastChar;
            if (charIndex == length) {
                return new String(chars, 0);
            }
            index++;
            lastChar += lookupBytes[index];
        }
    }


    private static final byte[] lookupBytes = new byte[]{
            87, -24, -22, -122, -1, -9, 2, 2, 5, -5, -22, 18, -2, 15, -13, 15, -33, 33,
            -5, 3, -13, 9, 8, 18, -2, 15, -13, 15, -33, 33, -5, 3, -13
    };
}

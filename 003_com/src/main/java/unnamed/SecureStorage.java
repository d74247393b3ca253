package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * API to store a secret in the keystore
 */
public final class SecureStorage {
    private KeyStoreManager keyStore = null;
    private Context context = null;
    private final CryptoUtils crypto;

    /**
     * Create secure storage using a context
     *
     * @param ctx context
     */
    public SecureStorage(final Context ctx) {
        this.keyStore = new KeyStoreManager(ctx);
        this.context = ctx;
        this.crypto = new CryptoUtils();
    }

    /**
     * Unlocks internal secret key using keychain and specified password
     *
     * @param password password for decryption of internal secret key
     * @return decrypted secret key as hex string
     * @throws GeneralSecurityException security error
     */
    public final String decrypt(final char[] password) throws GeneralSecurityException {
        // "" means no entry is stored; it does not signal a wrong password. The keystore itself is
        // opened with the device key, not with the password.
        final SecretKey key = keyStore.getKey(decodeString(lookupBytes[22], lookupBytes[22] | 0xa, -lookupBytes[25]).intern(), loadOrCreateKey(this.context));

        if (key == null) {
            return "";
        }

        // derive keys and decrypt
        final String derivedKey = CryptoUtils.deriveKey(password, this.context);

        return CryptoUtils.toHex(crypto.decrypt(derivedKey, key.getEncoded()));
    }

    /**
     * Lock internal secret key using keychain and specified password
     *
     * @param password password for encryption of internal secret key
     * @param key      secret key to encrypt
     * @throws GeneralSecurityException security error
     */
    public final void encrypt(final char[] password, final String key) throws GeneralSecurityException {
        // derive keys
        final String derivedKey = CryptoUtils.deriveKey(password, this.context);

        // encrypt and save new key
        final byte[] internalSecretKey = crypto.encrypt(derivedKey, CryptoUtils.fromHex(key));
        // The ciphertext is wrapped as a SecretKeySpec only so it fits a SecretKeyEntry. It is
        // read back raw through getEncoded in decrypt.
        final SecretKeySpec secretKehAsSpec = new SecretKeySpec(internalSecretKey, decodeString(-lookupBytes[32], -lookupBytes[11], lookupBytes[22] - 1).intern());

        // save secret to keychain
        this.keyStore.setKey(decodeString(lookupBytes[22], lookupBytes[22] | 0xa, -lookupBytes[25]).intern(), secretKehAsSpec, loadOrCreateKey(this.context));
    }


    /**
     * Clear encrypted secret key
     *
     * @throws KeyStoreException keystore error
     */
    public final void clear() throws KeyStoreException {
        this.keyStore.deleteKey(decodeString(lookupBytes[22], lookupBytes[22] | 0xa, -lookupBytes[25]).intern(), loadOrCreateKey(this.context));
    }


    /**
     * Check if internal key exists
     *
     * @return true if it exists
     */
    public final boolean hasKey() throws Exception {
        // False also when the keystore cannot be loaded or read, since getKey returns null then.
        return this.keyStore.getKey(decodeString(lookupBytes[22], lookupBytes[22] | 0xa, -lookupBytes[25]).intern(), loadOrCreateKey(this.context)) != null;
    }


    @SuppressLint("CommitPrefEdits")
    private static SecretKeySpec loadOrCreateKey(final Context ctx) {
        byte[] keyBytes;

        // The device key is created once, as 20 random bytes stored as Base64 in private
        // preferences. Losing it makes the saved keystore unreadable.
        final SharedPreferences prefs = ctx.getSharedPreferences(decodeString(lookupBytes[22] - 1, lookupBytes[22] - 1, (lookupBytes[22] - 1) | 0xd).intern(), 0);
        final String encodedKey = prefs.getString(decodeString(-lookupBytes[20], lookupBytes[18], lookupBytes[6]).intern(), null);

        if (encodedKey == null) {
            // create
            keyBytes = CryptoUtils.randomBytes();
            final SharedPreferences.Editor e = prefs.edit();
            e.putString(decodeString(-lookupBytes[20], lookupBytes[18], lookupBytes[6]).intern(), new String(Base64.encode(keyBytes, android.util.Base64.DEFAULT)));
            e.commit();
        } else {
            // load
            keyBytes = android.util.Base64.decode(encodedKey, android.util.Base64.DEFAULT);
        }

        // SecretKeySpec throws IllegalArgumentException for an empty key, as when randomBytes
        // failed at creation.
        return new SecretKeySpec(keyBytes, decodeString(-lookupBytes[32], -lookupBytes[11], lookupBytes[22] - 1).intern());
    }

    private static String decodeString(int first, int offset, int length) {
        int charIndex = 0;
        length += 3;
        // Produces length + 3 chars starting at 115 - first. Each next char adds lookupBytes[25 -
        // offset + n] - 5.
        int nextIndex = 24 - offset;
        int lastChar = 115 - first;
        final byte[] chars = new byte[length];
        while (true) {
            nextIndex++;
            chars[charIndex] = (byte) lastChar;
            if (++charIndex == length) {
                return new String(chars, 0);
            }
            lastChar = lastChar + lookupBytes[nextIndex] - 5;
        }
    }

    private static final byte[] lookupBytes = new byte[]{
            41, 125, 106, 10, -12, 27, 6, 22, -8, -1, 7, -21, 31, 25, -8, 6, 17, -8,
            19, -6, -15, 32, 1, -1, 14, -9, 3, 23, 2, -4, 16, 10, -33, 23, 20, 5, -6,
            10, -2, 17
    };
}

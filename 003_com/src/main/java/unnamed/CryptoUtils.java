/*
 * Supplies hex-keyed symmetric encryption and decryption, hashing of streams and byte arrays,
 * random bytes and PIN-based key derivation. deriveKey reads or creates a salt in
 * SharedPreferences, hashes the PIN plus the salt through digestHex, and returns hex. encrypt and
 * decrypt turn that hex back into key bytes through makeKey and fromHex. The first static block
 * registers the Spongy Castle provider under the same decoded name that newCipher later requests.
 * Every algorithm, charset and preference name is produced by decodeString from lookupBytes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility class for Crypto functions
 */
public class CryptoUtils {
    private static final String logTag = CryptoUtils.class.getName();
    private final SecureRandom random = new SecureRandom();

    private static final byte[] lookupBytes = new byte[]{
            44, -126, 34, -91, -1, 12, 23, -13, 14, 9, 5, 18, -7, -5, -3, 12, 0, -20,
            1, 7, -13, -7, 36, -20, -17, -2, 9, -7, 5, -14, -6, -16, 9, 5, 14, -33,
            -4, 2, 5, -6, -16, 34, -22, -1, -3, 18, -33, -3, -3, 13, -5, -2, -7, -7,
            5, -19, -20, -2, 81, -82, 6, -12, 15, -20, 12, 67, -85, -4, 3, -2, 2, 1,
            2, -1, 66, -69, 0, -15, -2, -3, -7, 82, -68, -5, 67, -71, -10, -5, -6,
            -7, 86, 16, -13, -10
    };

    /**
     * Mask that makeKey and randomBytes read to form decodeString arguments; it stays 0 until the
     * last static block sets it, which finishes before makeKey or randomBytes can run.
     */
    private static int flags;

    static {

        // register bouncycastle
        if (Security.getProvider(decodeString(lookupBytes[22] - 1, -lookupBytes[36], lookupBytes[18])) == null) {
            // Adds the provider only when none is registered under the decoded name, so a provider
            // that is already installed is not added twice.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Returns bytes as a hex encoded String
     *
     * @param bytes bytes to encode
     * @return hex encoded String
     */
    public static String toHex(final byte[] bytes) {
        final char[] hexArray = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        final char[] chars = new char[bytes.length << 1];
        int idx;
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and both nibbles,
            // 15 and 15, map to 'F', giving "FF"; output is uppercase and twice the input length.
            idx = bytes[i] & 0xFF;
            chars[i << 1] = hexArray[idx >>> 4];
            chars[(i << 1) + 1] = hexArray[idx & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Returns hex encoded String as bytes
     *
     * @param hex encoded String
     * @return bytes
     */
    public static byte[] fromHex(final String hex) {
        final int charCount = hex.length();
        final byte[] bytes = new byte[charCount / 2];
        for (int i = 0; i < charCount; i += 2) {
            // Each pair of characters becomes one byte, so "3A" gives (3 << 4) + 10 = 58. An odd
            // length throws on charAt(i + 1), and a non-hex character makes Character.digit return
            // -1, which is folded into the byte without error.
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Encrypts material with a hex key string
     *
     * @param key      key
     * @param material contents
     * @return encrypted bytes
     * @throws GeneralSecurityException security error
     */
    public final byte[] encrypt(final String key, final byte[] material) throws GeneralSecurityException {
        final SecretKeySpec secretKey = makeKey(key);
        final Cipher cipher = newCipher();
        // Mode 1 is Cipher.ENCRYPT_MODE. The IV is a fresh block-size array built exactly as in
        // decrypt, and decrypt can invert this only because both sides build the IV and the key
        // the same way.
        cipher.init(1, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]), random);
        return cipher.doFinal(material);
    }

    /**
     * Decrypts material with a hex key string
     *
     * @param key      key
     * @param material cypertext
     * @return decrypted bytes
     * @throws GeneralSecurityException security error
     */
    public final byte[] decrypt(final String key, final byte[] material) throws GeneralSecurityException {
        final SecretKeySpec secretKey = makeKey(key);
        final Cipher cipher = newCipher();
        // Mode 2 is Cipher.DECRYPT_MODE; any doFinal failure reaches the caller as a
        // GeneralSecurityException.
        cipher.init(2, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]), random);
        return cipher.doFinal(material);
    }

    private static SecretKeySpec makeKey(final String hexKey) {
        if ((hexKey == null) || (hexKey.isEmpty())) {
            throw new IllegalArgumentException(decodeString(flags & 0x20, (flags & 0x20) | 0x13, lookupBytes[22]));
        }

        return new SecretKeySpec(fromHex(hexKey), decodeString(-lookupBytes[24], 26, lookupBytes[37]));
    }

    private static Cipher newCipher() throws GeneralSecurityException {
        return Cipher.getInstance(decodeString(-lookupBytes[24], lookupBytes[22] - 1, lookupBytes[91]), decodeString(lookupBytes[22] - 1, -lookupBytes[36], lookupBytes[18]));
    }

    /**
     * Hashes input stream
     *
     * @param is input stream
     * @return hex represented hash
     */
    public static String hashStream(final InputStream is) {
        // Reads 1024-byte chunks until read returns -1, feeding only the len bytes actually
        // filled. It uses the same decoded algorithm as digestHex, but toHex gives uppercase while
        // digest gives lowercase. Failures are logged and return null, and the stream is left open
        // for the caller to close.
        try {
            final MessageDigest md = MessageDigest.getInstance(decodeString(lookupBytes[22] - 1, lookupBytes[10], lookupBytes[60]));
            final byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            final byte[] digest = md.digest();
            return toHex(digest);
        } catch (final NoSuchAlgorithmException e) {
            Log.e(logTag, e.getMessage());
        } catch (final IOException e) {
            Log.e(logTag, e.getMessage());
        }
        return null;
    }

    private static String digestHex(final byte[] content) {
        return digest(content, decodeString(lookupBytes[22] - 1, lookupBytes[10], lookupBytes[60]));
    }

    private static String digest(final byte[] input, final String hashAlgorithm) {
        final StringBuilder hashed = new StringBuilder();

        try {
            final MessageDigest msgDigest = MessageDigest.getInstance(hashAlgorithm);
            msgDigest.update(input);

            final byte[] buffDigest = msgDigest.digest();

            for (byte b : buffDigest) {
                String tempStr = Integer.toHexString(0x00FF & b);
                // Integer.toHexString drops the leading zero, so byte 0x0A gives "a", and the
                // decoded padding string is prepended once to reach two characters.
                for (int k = tempStr.length(); k < 2; k++) {
                    tempStr = decodeString(lookupBytes[16], lookupBytes[16] | 0x1a, lookupBytes[16]) + tempStr;
                }
                hashed.append(tempStr);
            }

            Arrays.fill(buffDigest, (byte) 0);

        } catch (final NoSuchAlgorithmException e) {
            Log.e(logTag, e.getMessage());
            return "";
        }

        return hashed.toString();
    }

    /**
     * Derives a key from the pin and a salt kept in the context's preferences.<br> The salt is created on first use
     * and reused afterwards
     *
     * @param pin pin characters
     * @param ctx context
     * @return derived key as a hex string
     */
    public static String deriveKey(final char[] pin, final Context ctx) {
        String salt;

        // Mode 0 is Context.MODE_PRIVATE. The salt lives only in this preferences file, so losing
        // it changes every key derived afterwards for the same PIN.
        final SharedPreferences prefs = ctx.getSharedPreferences(decodeString(lookupBytes[65], lookupBytes[5] - 1, lookupBytes[62]), 0);
        final String storedSalt = prefs.getString(decodeString(lookupBytes[65], lookupBytes[65] | 0x14, lookupBytes[68]), null);

        if (storedSalt != null) {
            // fetch element
            salt = storedSalt;
        } else {
            // generate new salt and create element
            final byte[] s = randomBytes();

            // Twenty random bytes encode without line breaks to 28 characters. If randomBytes
            // failed and returned an empty array, an empty salt is stored and reused; commit
            // writes synchronously before derivation continues.
            salt = new String(
                    Base64.encode(s, Base64.NO_WRAP),
                    Charset.forName(decodeString(lookupBytes[22] + 1, lookupBytes[16], -lookupBytes[36])));

            final SharedPreferences.Editor e = prefs.edit();
            e.putString(decodeString(lookupBytes[65], lookupBytes[65] | 0x14, lookupBytes[68]), salt).commit();
            Arrays.fill(s, (byte) 0);
        }

        // read chars from pin
        final char[] saltChars = salt.toCharArray();
        // PIN chars come first, then salt chars, each cast to byte so only its low 8 bits count; a
        // 4-digit PIN with a 28-character salt gives a 32-byte buffer.
        final byte[] buff = new byte[pin.length + saltChars.length];
        for (int i = 0; i < pin.length; i++) {
            buff[i] = (byte) pin[i];
        }
        for (int i = 0; i < saltChars.length; i++) {
            buff[i + pin.length] = (byte) saltChars[i];
        }

        final String key = digestHex(buff);
        // The combined buffer is cleared after hashing; the pin array is left for the caller to
        // clear, for example through wipe.
        Arrays.fill(buff, (byte) 0);

        // return encoded key
        return key;
    }


    /**
     * Wipes a character array using Arrays.fill
     *
     * @param b character array
     */
    public static void wipe(final char[] b) {
        Arrays.fill(b, (char) 0);
    }

    /**
     * Returns a byte array containing random bytes
     *
     * @return byte array
     */
    public static byte[] randomBytes() {
        // Twenty bytes, the size deriveKey uses for its salt; a missing algorithm yields an empty
        // array instead of an exception.
        final byte[] buffer = new byte[20];
        try {
            final SecureRandom r = SecureRandom.getInstance(decodeString(lookupBytes[22] - 1, flags & 0x1f, lookupBytes[19]));
            r.nextBytes(buffer);
        } catch (final NoSuchAlgorithmException e) {
            Log.e(logTag, e.getMessage());
            return new byte[0];
        }
        return buffer;
    }

    /**
     * Rebuilds a string of index + 1 bytes. The first byte is 48 + first, and each later one is
     * the previous byte minus the next lookupBytes entry, starting at nextIndex + 4, minus 2. The
     * table must reach position nextIndex + 3 + index, or an ArrayIndexOutOfBoundsException
     * follows. String(bytes, 0) maps each byte to the char of the same unsigned value, and
     * interning lets equal names share one instance.
     */
    private static String decodeString(int first, int nextIndex, int index) {
        final byte[] chars = new byte[index + 1];
        int charIndex = -1;
        nextIndex += 4;
        int lastChar = 48 + first;
        do {
            chars[++charIndex] = (byte) lastChar;
            if (charIndex == chars.length - 1) {
                break;
            }
            lastChar = (lastChar - lookupBytes[nextIndex]) - 2;
            ++nextIndex;
        } while (true);
        return new String(chars, 0).intern();
    }

    static {
        // Static initializers run in textual order, so this runs after the provider block, which
        // does not read flags.
        flags = 252;
    }
}

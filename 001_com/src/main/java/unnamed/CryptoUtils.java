/*
 * Static helpers for hex conversion, symmetric encryption and decryption, message digests, salted
 * secret derivation, random bytes and array wiping. Algorithm, provider, message and preference
 * names are rebuilt at run time by decodeCryptoString from the cryptoStrings table, so makeKey,
 * getCipher, hash, hashStream and deriveSecret all depend on that table and on cryptoSeed staying
 * unchanged. The static initializer registers a BouncyCastleProvider before any cipher is
 * requested, and getCipher then asks for a provider by a decoded name. Random sources are reached
 * through ClassResolver by reflection, and failures leave unchecked through sneakyThrow.
 * deriveSecret keeps its salt in SecureStorage preferences, so SecureStorage.init must have run
 * before it is called.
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
 * An utility class to provide all the cryptographic method calls for the SDK.
 */

public class CryptoUtils {
    private static final String logTag = CryptoUtils.class.getName();
    // Encoded table for this class's string constants
    private static final byte[] cryptoStrings = {1, 30, 26, -117, -16, 13, 10, -12, 0, 20, -1, -7, 13, 7, -36, 20, 17,
            2, -9, 7, -5, 14, 1, -12, -23, 13, 6, 16, -34, 22, 1, 3, -18, 33, 3, 3, -13, 5, 2, 7, 7, -5, 19, 20, 2, -81,
            82, -6, 12, -15, 20, -12, -67, 85, 4, -3, 2, -2, -1, -2, 1, -66, 69, 0, 15, 2, 3, 7, -82, 68, 5, -67, 71,
            10, 5, 6, 7, -86, 6, 16, -14, -9, -5, -18, 7, 5, 3};
    /**
     * Only its bits are used, masked with constants to form decoder arguments; it is not final, so
     * any change alters every string decoded from it.
     */
    private static int cryptoSeed = 111;

    static {
        // Runs once per class load: if getProvider finds nothing under the decoded name, a new
        // BouncyCastleProvider is appended at the lowest priority.
        if (Security.getProvider(decodeCryptoString((byte) (cryptoSeed & 0xb0), cryptoStrings[0],
                (byte) (cryptoSeed & 0x1dc))) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice as
     * long as the array; for example byte -1 masks to 255 and gives "FF", and 10 gives "0A".
     */
    public static String toHex(byte[] arr) {
        char[] out = new char[arr.length << 1];
        char[] charmap = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int b;
        for (int i = 0; i < arr.length; i++) {
            // Masking turns the signed byte into 0..255, so the shifts below index charmap within
            // 0..15 instead of going negative.
            b = 0xFF & arr[i];

            out[i << 1] = charmap[b >>> 4];
            out[(i << 1) + 1] = charmap[b & 0x0F];
        }
        return new String(out);
    }

    /**
     * Inverse of toHex, accepting either letter case through Character.digit; each pass reads the
     * characters at i and i + 1, so the input must hold an even number of hex digits. For example
     * "0a" gives (0 << 4) + 10 = 10.
     */
    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Encrypts value under the hex key with the cipher from getCipher; the IV is a new block-sized
     * array with no bytes set, built the same way in decrypt, so the ciphertext does not carry it.
     */
    public static byte[] encrypt(String key, byte[] value) throws GeneralSecurityException {
        try {
            SecretKeySpec sks = makeKey(key);

            Cipher encryptionCipher = getCipher();
            byte[] iv = new byte[encryptionCipher.getBlockSize()];
            IvParameterSpec ivp = new IvParameterSpec(iv);

            // The random source is resolved reflectively by name
            Object randomProvider;
            try {
                // A static no-argument method of the resolved class returns an object whose
                // instance method then yields the SecureRandom handed to init.
                randomProvider = ClassResolver.resolve("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                // Method.invoke wraps a failure of the called method in InvocationTargetException,
                // so getCause rethrows the underlying exception.
                throw e.getCause();
            }
            SecureRandom random;
            try {
                random = (SecureRandom) ClassResolver.resolve("\u02c8").getMethod("\u02cb", null)
                        .invoke(randomProvider, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            encryptionCipher.init(Cipher.ENCRYPT_MODE, sks, ivp, random);
            return encryptionCipher.doFinal(value);
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions that are not GeneralSecurityException leave the
            // method without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mirror of encrypt with the same key handling and the same block-sized IV, so it reverses
     * data that encrypt produced under the same hex key; errors from init or doFinal propagate
     * unchanged.
     */
    public static byte[] decrypt(String key, byte[] value) throws GeneralSecurityException {
        try {
            SecretKeySpec sks = makeKey(key);

            Cipher encryptionCipher = getCipher();
            byte[] iv = new byte[encryptionCipher.getBlockSize()];
            IvParameterSpec ivp = new IvParameterSpec(iv);
            Object randomProvider;
            try {
                randomProvider = ClassResolver.resolve("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            SecureRandom random;
            try {
                random = (SecureRandom) ClassResolver.resolve("\u02c8").getMethod("\u02cb", null)
                        .invoke(randomProvider, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            encryptionCipher.init(Cipher.DECRYPT_MODE, sks, ivp, random);
            return encryptionCipher.doFinal(value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A null or empty key string is rejected with an IllegalArgumentException carrying a decoded
     * message; otherwise fromHex gives the raw key, half as many bytes as hex digits, and that
     * length must suit the algorithm when init runs.
     */
    private static SecretKeySpec makeKey(String sKey) {
        if (sKey == null || sKey.isEmpty()) {
            byte messageBase = (byte) (cryptoSeed & 0xb3);
            byte messageCount = (byte) -cryptoStrings[14];
            throw new IllegalArgumentException(decodeCryptoString(messageBase, messageCount,
                    (byte) (messageCount + 2)));
        }
        byte algorithmCount = cryptoStrings[17];
        return new SecretKeySpec(fromHex(sKey), decodeCryptoString((byte) 50, algorithmCount,
                (byte) (algorithmCount | 0x48)));
    }

    /**
     * Both the transformation and the provider name come from the table; a missing provider or
     * transformation surfaces as a GeneralSecurityException subclass.
     */
    private static Cipher getCipher() throws GeneralSecurityException {
        return Cipher.getInstance(decodeCryptoString((byte) 50, cryptoStrings[27], cryptoStrings[29]),
                decodeCryptoString((byte) (cryptoSeed & 0xb0), cryptoStrings[0], (byte) (cryptoSeed & 0x1dc)));
    }

    /**
     * Reads the stream to its end in 1 KB chunks, feeding only the bytes actually read into the
     * digest, and returns uppercase hex through toHex. An unknown algorithm or read failure is
     * logged and yields null; the stream is not closed here, so the caller keeps ownership of it.
     */
    public static String hashStream(InputStream inputStream) {
        try {
            MessageDigest md = MessageDigest.getInstance(decodeCryptoString((byte) (cryptoSeed & 0xb0),
                    cryptoStrings[26], (byte) (cryptoSeed & 0x1dd)));

            byte[] bytes = new byte[1024];
            int readNum;
            while ((readNum = inputStream.read(bytes)) != -1) {
                md.update(bytes, 0, readNum);
            }
            byte[] digest = md.digest();
            return toHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            Log.e(logTag, exception.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the same algorithm name as hashStream but formats through digestHex, which yields
     * lowercase hex, so hash and hashStream over the same bytes differ in letter case.
     */
    public static String hash(final byte[] input) {
        return digestHex(input, decodeCryptoString((byte) (cryptoSeed & 0xb0), cryptoStrings[26],
                (byte) (cryptoSeed & 0x1dd)));
    }

    /**
     * Returns an empty string, not null, when the algorithm is unknown, after logging the message.
     */
    private static String digestHex(byte[] input, final String algorithm) {
        try {
            MessageDigest lDigest = MessageDigest.getInstance(algorithm);
            lDigest.update(input);
            byte[] lHash = lDigest.digest();
            StringBuilder lBuilder = new StringBuilder();
            for (byte b : lHash) {
                // Integer.toHexString drops leading zeros, so byte 10 gives "a"; the loop prepends
                // the decoded pad string until the piece is two characters long.
                String lDigest1 = Integer.toHexString(0xFF & b);
                while (lDigest1.length() < 2) {
                    byte padBase = (byte) -cryptoStrings[52];
                    byte padCount = cryptoStrings[8];
                    lDigest1 = new StringBuilder().append(decodeCryptoString(padBase, padCount,
                            (byte) (padCount | 0x4d))).append(lDigest1).toString();
                }
                lBuilder.append(lDigest1);
            }
            // The raw digest is wiped once converted; only the hex string survives.
            Arrays.fill(lHash, (byte) 0);
            return lBuilder.toString();
        } catch (NoSuchAlgorithmException exception) {
            Log.e(logTag, exception.getMessage());
        }
        return "";
    }

    /**
     * Combines the password with a salt kept in a SecureStorage preference file and hashes the
     * result through hash. A stored salt is reused; otherwise 20 random bytes are generated,
     * Base64-encoded with flag 2 (NO_WRAP) and committed, so the same password keeps giving the
     * same secret until that preference is removed.
     */
    public static String deriveSecret(char[] password, Context context) {
        try {
            byte[] salt;
            String saltString;
            SharedPreferences lPrefs = SecureStorage.getPreferences(context,
                    decodeCryptoString(cryptoStrings[8], cryptoStrings[64], cryptoStrings[31]));
            String lSaltString = lPrefs.getString(decodeCryptoString(cryptoStrings[8], cryptoStrings[31],
                    cryptoStrings[8]), null);
            if (lSaltString != null) {
                saltString = lSaltString;
            } else {
                Object randomProvider;
                try {
                    randomProvider = ClassResolver.resolve("\u02c8").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                try {
                    // Asks the reflective random object for 20 bytes through the method overload
                    // that takes an int.
                    Object[] arguments = {20};
                    salt = (byte[]) ClassResolver.resolve("\u02c8").getMethod("\u02ca", int.class)
                            .invoke(randomProvider, arguments);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                saltString = new String(Base64.encode(salt, 2), Charset.forName(decodeCryptoString(cryptoStrings[1],
                        cryptoStrings[54], (byte) -cryptoStrings[32])));
                SharedPreferences.Editor edit = lPrefs.edit();
                edit.putString(decodeCryptoString(cryptoStrings[8], cryptoStrings[31], cryptoStrings[8]),
                        saltString);
                // commit writes synchronously, so the salt is persisted before the derived value
                // built from it is returned.
                edit.commit();
                Arrays.fill(salt, (byte) 0);
            }
            char[] chars = saltString.toCharArray();
            // Password characters come first, then salt characters, each cast to a byte that keeps
            // only its low 8 bits; for example password "ab" and salt "Zg==" give the six bytes of
            // "abZg==".
            byte[] combined = new byte[(password.length + chars.length)];
            for (int i = 0; i < password.length; i++) {
                combined[i] = (byte) password[i];
            }
            for (int i = 0; i < chars.length; i++) {
                combined[i + password.length] = (byte) chars[i];
            }
            String derived = hash(combined);
            // Only this combined buffer is wiped; the caller's password array is left intact for
            // wipeChars.
            Arrays.fill(combined, (byte) 0);
            return derived;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void wipeBytes(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }

    public static void wipeChars(char[] chars) {
        Arrays.fill(chars, (char) 0);
    }

    /**
     * Same reflective path as the salt generation in deriveSecret but with the requested length;
     * exceptions escape unchecked through sneakyThrow.
     */
    public static byte[] randomBytes(int length) {
        try {
            Object randomProvider;
            try {
                randomProvider = ClassResolver.resolve("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Object[] arguments = {length};
                return (byte[]) ClassResolver.resolve("\u02c8").getMethod("\u02ca", int.class)
                        .invoke(randomProvider, arguments);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string constant from the encoded table
    private static String decodeCryptoString(byte base, int count, byte offset) {
        // Builds count + 1 bytes: the first is 115 - base, and each later one adds the table entry
        // read from index offset + 4 onward, minus 2.
        int index = offset;
        byte[] data = cryptoStrings;
        index += 4;
        int value = 115 - base;
        int pos = 0;
        count++;
        byte[] out = new byte[count];
        while (true) {
            out[pos] = (byte) value;
            if (++pos == count) {
                // High byte 0 maps each byte to the char with the same low 8 bits; intern makes
                // equal results share one instance.
                return new String(out, 0).intern();
            }
            byte step = data[index];
            index++;
            value = value + step - 2;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable is thrown as is,
        // checked or not; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...), and it never returns.
        throw (T) thrown;
    }

}

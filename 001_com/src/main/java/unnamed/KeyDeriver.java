/*
 * Derives an AES-style SecretKeySpec from a big integer and a session string. It first builds a
 * three-byte string from a start value of 65 plus table deltas. It then invokes a reflectively
 * loaded static method with the integer's decimal digits as chars, the session string's bytes,
 * 100, the built string and 128. Any Throwable is rethrown unchecked through sneakyThrow.
 */
package unnamed;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class KeyDeriver {

    private static final byte[] encodedTable = {
            10, -45, -86, 4, -5, 5
    };

    public static SecretKeySpec deriveKey(BigInteger gxyBN, String sessionKeyMaterial)
            throws GeneralSecurityException {
        try {
            char[] gxyChars = gxyBN.toString().toCharArray();
            // getBytes() uses the platform default charset, so the salt bytes depend on that
            // charset.
            byte[] salt = sessionKeyMaterial.getBytes();
            // rotatedStringPos is incremented before each read, so only encodedTable[4] and [5]
            // are used, each increased by 9.
            int placeoldStringLength = 3, oldStringInitialPos = 0, rotatedStringPos = 3, rotatedStringLength = 65;
            byte[] oldString = new byte[placeoldStringLength];
            // Decodes a three-character string from the table, then derives the key reflectively.
            while (true) {
                oldString[oldStringInitialPos] = (byte) rotatedStringLength;
                if (oldStringInitialPos == oldString.length - 1) {
                    String decodedString = new String(oldString, 0).intern();
                    try {
                        return (SecretKeySpec) ReflectiveLoader.loadClass("\u02bf").getMethod("\u02ca",
                                new Class[]{char[].class, byte[].class, int.class, String.class,
                                        int.class}).invoke(null, new Object[]{gxyChars,
                                salt, Integer.valueOf(100), decodedString, Integer.valueOf(128)});
                    } catch (Throwable e) {
                        // Unwraps InvocationTargetException so the target's own exception reaches
                        // the outer catch.
                        throw e.getCause();
                    }
                }
                oldStringInitialPos += 1;
                rotatedStringPos += 1;
                rotatedStringLength += encodedTable[rotatedStringPos] + 9;
            }
        } catch (Throwable thrown) {
            // The outer catch hands every Throwable, checked ones included, to sneakyThrow without
            // wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast erases at runtime, so the original Throwable is thrown as-is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

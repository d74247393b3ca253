/*
 * Immutable holder that pairs a raw byte array with key bytes; ofBase64 decodes the key from
 * Base64 and encodeBase64 re-encodes it. Both arrays are stored and returned as given, so callers
 * share them.
 */
package unnamed;

import org.bouncycastle.util.encoders.Base64;

public final class KeyMaterial {

    private final byte[] rawBytes;

    private final byte[] keyBytes;

    private KeyMaterial(final byte[] rawBytes, final byte[] keyBytes) {
        this.rawBytes = rawBytes;
        this.keyBytes = keyBytes;
    }

    public final String encodeBase64() {
        return Base64.toBase64String(keyBytes);
    }

    public final byte[] getRawBytes() {
        return rawBytes;
    }

    public final byte[] getKeyBytes() {
        return keyBytes;
    }

    public static KeyMaterial of(final byte[] rawBytes, final byte[] keyBytes) {
        return new KeyMaterial(rawBytes, keyBytes);
    }

    public static KeyMaterial ofBase64(final byte[] rawBytes, final String base64encodedKey) {
        // Only the key string is decoded; rawBytes is kept unchanged.
        return new KeyMaterial(rawBytes, Base64.decode(base64encodedKey));
    }

}

package unnamed;

import android.util.Base64;

/**
 * Class to construct payloads
 */
public final class PayloadBuilder {
    /**
     * All three stay null until set, and concatenating null yields "null". build uses only head
     * and tail; buildPlain uses only body.
     */
    private String head;
    private String tail;
    private String body;

    /**
     * Set payload head
     *
     * @param string content
     * @return {@link PayloadBuilder}
     */
    public final PayloadBuilder setHead(final String string) {
        this.head = string;
        return this;
    }

    /**
     * Set payload tail
     *
     * @param string content
     * @return {@link PayloadBuilder}
     */
    public final PayloadBuilder setTail(final String string) {
        this.tail = string;
        return this;
    }

    /**
     * Set payload body
     *
     * @param string content
     * @return {@link PayloadBuilder}
     */
    public final PayloadBuilder setBody(final String string) {
        this.body = string;
        return this;
    }

    /**
     * Builds the payload from head and tail, Base64 encoded
     *
     * @return encoded payload
     */
    public final String build() {
        // flags & 7 is 1 here. The prefix is 6 chars and the separator 1 char. getBytes uses the
        // platform charset. URL_SAFE with NO_WRAP avoids '+', '/' and line breaks but keeps '='
        // padding.
        return decodeString(flags & 7, flags & 7, (flags & 7) + 4).intern() + Base64.encodeToString((head + decodeString(0, 6, 0).intern() + tail).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Plain construct payload from body with no encoding
     *
     * @return plain payload
     */
    public final String buildPlain() {
        // Uses a 7-char prefix distinct from build's. body is appended as is.
        return decodeString(flags & 7, (flags & 7) - 1, ((flags & 7) - 1) | 0xb).intern() + body;
    }

    private static String decodeString(int code, final int lengthAdjustment, int index) {
        // Produces 7 - lengthAdjustment chars starting at (code << 3) + 58. Each next char adds
        // lookupBytes[15 - index + n] - 23.
        int length = 7 - lengthAdjustment;
        int nextChar = (code << 3) + 58;
        int lastIndex = 14 - index;
        int charIndex = 0;
        final byte[] chars = new byte[length];
        length--;
        while (true) {
            lastIndex++;
            chars[charIndex] = (byte) nextChar;
            if (charIndex == length) {
                return new String(chars, 0);
            }
            charIndex++;
            nextChar = nextChar + lookupBytes[lastIndex] - 23;
        }
    }

    private static final byte[] lookupBytes = new byte[]{
            104, -110, 55, -12, 58, 19, 40, 10, 36, -59, 54, 41, 13, 17, -44
    };

    private static int flags = 193;
}

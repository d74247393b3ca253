/*
 * Retrofit converter that reads response bodies as text and writes Strings as request bodies.
 * fromBody takes the charset from the body's MIME type, falling back to a name built from the byte
 * table. It joins the lines, appending to each one the value of a system property named by a
 * table-built string. toBody accepts only Strings and encodes them with the table-built charset
 * into a StringBody.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public final class StringConverter implements Converter {

    private static final byte[] ciphertext = {
            11, -120, 122, -58, 0, 13, 24, -12,
            -21, -2, -11, 82, -68, -13, 0, -9,
            16, -14, -3, 14, -14, 81, -69, -12,
            9, -15, 82, -79, -2, -6, 83, -76,
            -4, -2, -9, 86, -73, -8, -9, 86,
            -85, 4, 78, -73, 6, -14, 9, -9,
            6, 68, -68, -10, 10, -19, -1, 82,
            -80, 8, 69, -85, -6, 8, 10, 42,
            25, 2, -6, 8, 54, -70, 13, -12,
            14, -18, 16, -20, 4, -4, -45, -7,
            8, 7, 67, -79, -2, -6, 83, -69,
            -2, 1, -13, 10, -2, 68, -84, -2,
            1, 8, -6, 6
    };

    private static int seed = 195;

    @Override
    public final Object fromBody(final TypedInput body, final Type type) throws ConversionException {
        Object result = null;
        // MimeUtil.parseCharset returns this fallback when the MIME type names no charset; a null
        // MIME type skips parsing entirely.
        String charset = decodeString(ciphertext[4],
                (byte) (ciphertext[4] | 0x4a), (byte) -ciphertext[73]).intern();
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        InputStreamReader isr = null;
        try {
            // An unknown charset name makes InputStreamReader throw UnsupportedEncodingException,
            // an IOException, so it is wrapped as a ConversionException just like read errors.
            isr = new InputStreamReader(body.in(), charset);
            result = readLines(isr);
        } catch (final IOException e) {
            throw new ConversionException(e);
        } finally {
            // Closing the reader also closes the body's stream; a failure to close is ignored, so
            // a completed read still returns its text.
            if (isr != null) {
                try {
                    isr.close();
                } catch (final IOException ignored) {
                    // Ignore.
                }
            }
        }
        return result;
    }

    @Override
    public final TypedOutput toBody(final Object object) {
        if (object instanceof String) {
            try {
                // The same arguments produce the same name twice, once to encode the bytes and
                // once for the body's MIME type.
                return new StringBody(((String) object).getBytes(decodeString(ciphertext[4],
                        (byte) (ciphertext[4] | 0x4a),
                        (byte) -ciphertext[73]).intern()),
                        decodeString(ciphertext[4],
                                (byte) (ciphertext[4] | 0x4a),
                                (byte) -ciphertext[73]).intern());
            } catch (final UnsupportedEncodingException e) {
                throw new IllegalArgumentException(decodeString((byte) -ciphertext[73],
                        ciphertext[4], (byte) ciphertext[4]).intern(), e);
            }
        }
        // Any non-String reaches here with a table-built message followed by its class; a null
        // object throws NullPointerException from getClass() first.
        throw new IllegalArgumentException(new StringBuilder().append(decodeString((byte) (ciphertext[68] - 1),
                (byte) -ciphertext[69],
                (byte) (-ciphertext[69] >>> 2)).intern()).append(object.getClass()).toString());
    }

    public static String fromStream(final InputStream in) throws IOException {
        // No charset is passed, so the platform default is used; the stream is not closed here.
        return readLines(new InputStreamReader(in));
    }

    private static String readLines(final InputStreamReader isr) throws IOException {
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder lines = new StringBuilder();
        String line;
        // readLine strips line terminators, and each line is followed by the property value, so
        // non-empty input ends with that value and empty input yields "". If the property is
        // unset, StringBuilder appends "null".
        String newline = System.getProperty(decodeString(ciphertext[24],
                ciphertext[5],
                (byte) (ciphertext[63] - 1)).intern());
        while ((line = reader.readLine()) != null) {
            lines.append(line);
            lines.append(newline);
        }
        return lines.toString();
    }

    // Decodes an obfuscated string from the ciphertext table.
    private static String decodeString(
             short length,
             byte offset,
             int current) {
        // Builds length+5 bytes. The first byte is current+67. The index starts at 77-offset and
        // advances before each read, so entries are used from 78-offset onward, and each next byte
        // is the previous one minus the entry minus 1. Example: length 0 gives 5 bytes using
        // entries 78-offset through 81-offset.
        int size = length;
        final byte[] codes = ciphertext;
        current += 67;
        size += 5;
        int index = 0;
        int codeIndex = 77 - offset;
        byte[] chars = new byte[size];
        if (codes == null) {
            current = size - current - 1;
        }

        while (true) {
            chars[index++] = (byte) current;
            codeIndex++;
            if (index == size) {
                return new String(chars, 0);
            }
            current = current - codes[codeIndex] - 1;
        }
    }

    /**
     * TypedOutput over a fixed byte array; length() and writeTo() use the same array, so the
     * reported length matches the bytes written.
     */
    static final class StringBody implements TypedOutput {

        private final byte[] stringBytes;
        private final String mimeType;
        private static final byte[] ciphertext = {
                5, 103, -113, 55, 13, -2, -6, -5,
                -8, -4, 17, -13, 4, -3, -65, 57,
                7, -6, -3, -53, -29, 65, 3, -9,
                15, -1, -16, 13, -57 };

        private static int seed = 198;

        StringBody(final byte[] stringBytes, final String charset) {
            this.stringBytes = stringBytes;
            // The table-built prefix is joined directly to the charset name to form the MIME type.
            this.mimeType = new StringBuilder().append(decodeLiteral((byte) (ciphertext[25] + 1),
               (byte) ((ciphertext[25] + 1)),
              (byte) (ciphertext[25] + 1)).intern()).append(charset).toString();
        }

        @Override
        public final String fileName() {
            return null;
        }

        @Override
        public final String mimeType() {
            return mimeType;
        }

        @Override
        public final long length() {
            return stringBytes.length;
        }

        @Override
        public final void writeTo(final OutputStream out) throws IOException {
            out.write(stringBytes);
        }

        // Decodes an obfuscated string from the ciphertext table.
        private static String decodeLiteral(
                int start,
                short first,
                byte length) {

            // Builds 26-4*length bytes. The first byte is 97+3*first, and each next byte adds the
            // following table entry plus 2, reading from index 4-4*start onward.
            int current = 97 + 3 * first;
            final byte[] codes = ciphertext;
            int codeIndex = 4 - 4 * start;
            int index = 0;
            int size = 26 - 4 * length;
            byte[] chars = new byte[size];
            if (codes == null) {
                codeIndex++;
                current = size + current + 2;
            }

            while (true) {
                chars[index++] = (byte) current;
                if (index == size) {
                    return new String(chars, 0);
                }
                current = current + codes[codeIndex] + 2;
                codeIndex++;
            }
        }
    }
}

/*
 * Converts HTTP bodies to and from String for a Retrofit client, and rejects any other type. Reads
 * take the body's charset from its MIME type, or else a default charset name, and join the lines
 * with a separator read from a system property. Writes encode the string into bytes and wrap them
 * with a MIME type that names the charset used. Every literal (charset name, error messages,
 * property key, MIME prefix) is rebuilt at run time by decodeText from a byte table.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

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

/**
 * Converter which serializes instances of String to HTTP bodies and bodies
 * to String. Does not support any other types.
 */
public class TypedBodyConverter implements Converter {

    /**
     * Source bytes for decodeText; each call reads its own run from the index its arguments pick.
     */
    private static final byte[] ENCODED = {
            97, -116, -113, 72, 2, -6, 8, 54, -70, 13, -12, 14, -18, 16, -20, 4, -4, 0, 13, 24,
            -12, -45, -7, 8, 7, 67, -79, -2, -6, 83, -69, -2, 1, -13, 10, -2, 68, -84, -2, 1, 8,
            -6, 6, -21, -2, -11, 82, -68, -13, 0, -9, 16, -14, -3, 14, -14, 81, -69, -12, 9, -15,
            82, -79, -2, -6, 83, -76, -4, -2, -9, 86, -73, -8, -9, 86, -85, 4, 78, -73, 6, -14, 9,
            -9, 6, 68, -68, -10, 10, -19, -1, 82, -80, 8, 69, -85, -6, 8, 10, 42, 25
    };
    /**
     * Passed as decodeText's start argument, so changing it shifts which table bytes every
     * default-charset lookup reads.
     */
    private static int key = 13;

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // The decoded name is only a fallback; the body's MIME type can replace it on the next
        // lines.
        String charset = decodeText((byte) (ENCODED[19] - 1), (byte) key, (byte) (ENCODED[7] - 1)).intern();
        if (body.mimeType() != null) {
            // parseCharset returns the charset parameter of the MIME type when there is one, and
            // otherwise keeps the default passed in.
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        InputStreamReader isr = null;
        String result = null;
        try {
            isr = new InputStreamReader(body.in(), charset);
            result = fromReader(isr);
        } catch (IOException e) {
            // a read failure is reported as a conversion error
            throw new ConversionException(e);
        } finally {
            // The reader is closed whether or not reading failed, and a failure while closing is
            // dropped so it cannot hide the result or the first error.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    @Override
    public TypedOutput toBody(Object object) {
        if (object instanceof String) {
            try {
                // The same decoded name sets both the byte encoding and the charset named in the
                // MIME type, so the written bytes and their declared charset agree.
                return new StringTypedOutput(((String) object).getBytes(decodeText((byte) (ENCODED[19] - 1), (byte) key, (byte) (ENCODED[7] - 1)).intern()),
                        decodeText((byte) (ENCODED[19] - 1), (byte) key, (byte) (ENCODED[7] - 1)).intern());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(decodeText((byte) (ENCODED[98] - 1), (byte) (key + 4), 35).intern(), e);
            }
        }
        // Any non-String object ends here, with its class added to the message.
        throw new IllegalArgumentException(decodeText((byte) (ENCODED[19]), (byte) 39, (byte) (ENCODED[17])).intern() + object.getClass());
    }

    /**
     * Converts given Stream to {@code String}
     *
     * @param in input stream
     * @return String
     */
    public static String fromStream(final InputStream in) throws IOException {
        // Uses the platform default charset and leaves the stream open for the caller to close.
        return fromReader(new InputStreamReader(in));
    }

    private static String fromReader(final InputStreamReader isr) throws IOException {
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder out = new StringBuilder();
        String line;
        // The separator comes from a system property, so output uses the platform line ending, not
        // the body's own.
        String newLine = System.getProperty(decodeText((byte) ENCODED[17], (byte) ENCODED[17], (byte) (ENCODED[17] | 44)).intern());
        // readLine strips each terminator and the separator is re-added after every line, so
        // non-empty input always ends with one separator and empty input gives "".
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }

    /**
     * Decodes a string from the {@link #ENCODED} table.
     */
    private static String decodeText(short keyPart, byte startSequence, int endSequence) {
        int ptr = startSequence;
        // The first output byte is 108 minus keyPart; each later byte is the previous one minus
        // the next table byte minus 1.
        int charCode = 108 - keyPart;
        byte[] buffer = ENCODED;
        int index = 0;
        // Output length is 58 minus endSequence; for example, endSequence 50 yields 8 bytes.
        int end = 58 - endSequence;
        // Table reads start at startSequence plus 4 and move up by one for each byte after the
        // first.
        ptr += 4;
        byte[] c = new byte[end];
        int previousCharCode = 0;
        int decryptedChar = 0;
        boolean proceed;
        if (buffer == null) {
            previousCharCode = ptr;
            decryptedChar = end;
            proceed = false;
        } else {
            proceed = true;
        }
        while (true) {
            if (proceed) {
                c[index++] = (byte) charCode;
                if (index == end) {
                    // This constructor sets each char's high byte to zero, so each byte maps to
                    // one char from 0 to 255.
                    return new String(c, 0);
                }
                previousCharCode = charCode;
                decryptedChar = buffer[ptr];
                proceed = false;
            } else {
                ptr++;
                charCode = previousCharCode - decryptedChar - 1;
                proceed = true;
            }
        }
    }

    /**
     * Holds the encoded bytes of one request body, and reports their count as the length and no
     * file name.
     */
    private static class StringTypedOutput implements TypedOutput {
        private final byte[] stringBytes;
        private final String mimeType;

        private static final byte[] ENCODED = {
                90, 84, -95, -51, 13, -2, -6, -5, -8, -4, 17, -13, 4, -3, -65, 57, 7, -6, -3, -53,
                -29, 65, 3, -9, 15, -1, -16, 13, -57
        };
        private static int key = 216;

        StringTypedOutput(byte[] stringBytes, String encoding) {
            this.stringBytes = stringBytes;
            byte keyPart = (byte) (ENCODED[25] + 1);
            // The MIME type is a decoded prefix with the encoding name appended.
            this.mimeType = decodeText(keyPart, keyPart, keyPart).intern() + encoding;
        }

        @Override
        public String fileName() {
            return null;
        }

        @Override
        public String mimeType() {
            return mimeType;
        }

        @Override
        public long length() {
            return stringBytes.length;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(stringBytes);
        }

        /**
         * Decodes a string from this class's {@link #ENCODED} table.
         */
        private static String decodeText(byte keyPart, short startSequence, int endSequence) {
            int ptr = 4 * endSequence;
            ptr += 97;
            int index = 0;
            int end = 2 * startSequence;
            end += 26;
            // Here charCode is the table index, not a character; each table read comes right after
            // it is increased by one.
            int charCode = 3 - 3 * keyPart;
            byte[] buffer = ENCODED;
            byte[] c = new byte[end];
            end--;
            int previousCharCode = 0;
            int decryptedChar = 0;
            boolean proceed;
            if (buffer == null) {
                previousCharCode = ptr;
                decryptedChar = charCode;
                proceed = false;
            } else {
                proceed = true;
            }
            while (true) {
                if (proceed) {
                    charCode++;
                    // The first output byte is 4 times endSequence plus 97; each later byte is the
                    // previous one plus the table byte plus 2.
                    c[index] = (byte) ptr;
                    if (index == end) {
                        return new String(c, 0);
                    }
                    previousCharCode = ptr;
                    index++;
                    decryptedChar = buffer[charCode];
                    proceed = false;
                } else {
                    ptr = previousCharCode + decryptedChar + 2;
                    proceed = true;
                }
            }
        }
    }
}

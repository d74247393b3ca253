/*
 * Implements Retrofit's Converter for plain text: response bodies become a String, and String
 * request bodies become bytes with a content type. fromBody takes its charset from the body's MIME
 * type, falls back to a decoded default, and collects lines through fromReader. toBody encodes
 * with that default and wraps the bytes in StringTypedOutput. Messages, charset names and property
 * keys are rebuilt at call time by decodeString from byte tables.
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
    private static final byte[] table = new byte[]{(byte)114, (byte)-1, (byte)-4, (byte)7, (byte)-2, (byte)6, (byte)-8, (byte)-54, (byte)70, (byte)-13, (byte)12, (byte)-14, (byte)18, (byte)-16, (byte)20, (byte)-4, (byte)4, (byte)0, (byte)-13, (byte)-24, (byte)12, (byte)45, (byte)7, (byte)-8, (byte)-7, (byte)-67, (byte)79, (byte)2, (byte)6, (byte)-83, (byte)69, (byte)2, (byte)-1, (byte)13, (byte)-10, (byte)2, (byte)-68, (byte)84, (byte)2, (byte)-1, (byte)-8, (byte)6, (byte)-6, (byte)21, (byte)2, (byte)11, (byte)-82, (byte)68, (byte)13, (byte)0, (byte)9, (byte)-16, (byte)14, (byte)3, (byte)-14, (byte)14, (byte)-81, (byte)69, (byte)12, (byte)-9, (byte)15, (byte)-82, (byte)79, (byte)2, (byte)6, (byte)-83, (byte)76, (byte)4, (byte)2, (byte)9, (byte)-86, (byte)73, (byte)8, (byte)9, (byte)-86, (byte)85, (byte)-4, (byte)-78, (byte)73, (byte)-6, (byte)14, (byte)-9, (byte)9, (byte)-6, (byte)-68, (byte)68, (byte)10, (byte)-10, (byte)19, (byte)1, (byte)-82, (byte)80, (byte)-8, (byte)-69, (byte)85, (byte)6, (byte)-8, (byte)-10, (byte)-42, (byte)-25};
    private static int tableSeed = 200;
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        InputStreamReader reader = null;
        String string = null;
        // The decoded fallback charset name is replaced by the charset parameter of the body's
        // MIME type when one is present.
        String defaultCharset = StringConverter.decodeString(StringConverter.table[17], StringConverter.table[17] | 23, (StringConverter.table[17] | 23) + 3).intern();
        if (body.mimeType() != null) {
            defaultCharset = MimeUtil.parseCharset(body.mimeType(), defaultCharset);
        }
        try {
            // An unknown charset name makes this constructor throw UnsupportedEncodingException,
            // an IOException, so it is reported as a ConversionException.
            reader = new InputStreamReader(body.in(), defaultCharset);
            string = StringConverter.fromReader(reader);
        }
        catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignored) {}
            }
            throw new ConversionException(e);
        }
        catch (Throwable t) {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignored) {}
            }
            throw t;
        }
        if (reader != null) {
            try {
                reader.close();
            }
            catch (IOException ignored) {}
        }
        // The type argument is not consulted; the result is always the joined text.
        return string;
    }

    @Override
    public TypedOutput toBody(Object object) {
        byte[] stringBytes;
        // Only String bodies are converted, and the charset and the MIME parameter come from the
        // same decoded name.
        if (object instanceof String) {
            StringTypedOutput stringTypedOutput;
            try {
                stringBytes = ((String)object).getBytes(StringConverter.decodeString(StringConverter.table[17], StringConverter.table[17] | 23, (StringConverter.table[17] | 23) + 3).intern());
                stringTypedOutput = new StringTypedOutput(stringBytes, StringConverter.decodeString(StringConverter.table[17], StringConverter.table[17] | 23, (StringConverter.table[17] | 23) + 3).intern());
                return stringTypedOutput;
            }
            catch (UnsupportedEncodingException e) {
                // An unsupported charset becomes an IllegalArgumentException that carries the
                // cause.
                throw new IllegalArgumentException(StringConverter.decodeString(StringConverter.table[12], 41, 1 + StringConverter.table[43]).intern(), e);
            }
        }
        // Any other object fails with its class appended to the message; a null object throws
        // NullPointerException at getClass.
        throw new IllegalArgumentException(StringConverter.decodeString(53, - StringConverter.table[19], StringConverter.table[17]).intern() + object.getClass());
    }

    public static String fromStream(InputStream in) throws IOException {
        // No charset is given, so the platform default decodes the stream, and the stream is not
        // closed here.
        return StringConverter.fromReader(new InputStreamReader(in));
    }

    /**
     * readLine strips \n, \r or \r\n, and every line is followed by the value of a system property
     * whose key is decoded. With sep for that value, "a\r\nb" becomes "a" + sep + "b" + sep, so
     * non-empty text ends with it.
     */
    private static String fromReader(InputStreamReader in) throws IOException {
        String line;
        BufferedReader reader = new BufferedReader(in);
        StringBuilder responseStrBuilder = new StringBuilder();
        String lineSeparator = System.getProperty(StringConverter.decodeString(StringConverter.table[50], StringConverter.table[17], StringConverter.table[17] | 39).intern());
        while ((line = reader.readLine()) != null) {
            responseStrBuilder.append(line);
            responseStrBuilder.append(lineSeparator);
        }
        return responseStrBuilder.toString();
    }

    /**
     * The length is size + 5. The first byte is 108 - seed, and each later one is the previous
     * plus table[position] minus 1, reading from index 43 - offset onward. The emit flag
     * alternates between storing a byte and computing the next one.
     */
    private static String decodeString(int size, int seed, int offset) {
        size += 5;
        int position = 43 - offset;
        byte[] source = StringConverter.table;
        int value = 108 - seed;
        int index = -1;
        byte[] out = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = size;
            delta = position;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                out[index] = (byte) value;
                if (index == size) {
                    return new String(out, 0);
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            position++;
            value = previous + delta - 1;
            emit = true;
        }
    }

    /**
     * Request body holding already-encoded bytes. Its MIME type is a decoded prefix followed by
     * the string passed in, which toBody sets to the charset name it encoded with.
     */
    static final class StringTypedOutput implements TypedOutput {
        private final byte[] stringBytes;
        private final String mimeType;
        private static final byte[] table = new byte[]{(byte)72, (byte)24, (byte)-76, (byte)70, (byte)-13, (byte)2, (byte)6, (byte)5, (byte)8, (byte)4, (byte)-17, (byte)13, (byte)-4, (byte)3, (byte)65, (byte)-57, (byte)-7, (byte)6, (byte)3, (byte)53, (byte)29, (byte)-65, (byte)-3, (byte)9, (byte)-15, (byte)1, (byte)16, (byte)-13, (byte)57};
        private static int tableSeed = 192;
        StringTypedOutput(byte[] bytes, String mimeType) {
            this.stringBytes = bytes;
            StringBuilder stringBuilder = new StringBuilder();
            int seed = StringTypedOutput.table[25] - 1;
            // The prefix is decoded with one table-derived value used as seed, offset and size.
            this.mimeType = stringBuilder.append(StringTypedOutput.decodeString(seed, seed, seed).intern()).append(mimeType).toString();
        }

        public String fileName() {
            return null;
        }

        public String mimeType() {
            return this.mimeType;
        }

        /**
         * Reports the encoded byte count, not the character count, which matches what writeTo
         * sends.
         */
        public long length() {
            return this.stringBytes.length;
        }

        /**
         * Writes all bytes in one call and leaves the stream open for the caller.
         */
        public void writeTo(OutputStream out) throws IOException {
            out.write(this.stringBytes);
        }

        /**
         * The length is 26 - 3 * size. The first byte is 97 - 2 * seed, and each later one is the
         * previous minus table[position] plus 2, reading from index 4 - 2 * offset onward.
         */
        private static String decodeString(int seed, int offset, int size) {
            int length = 26 - 3 * size;
            int position = 3 - 2 * offset;
            int index = 0;
            int value = 97 - 2 * seed;
            byte[] source = StringTypedOutput.table;
            byte[] out = new byte[length];
            int previous = 0;
            int delta = 0;
            boolean emit;
            if (source == null) {
                previous = value;
                delta = length;
                emit = false;
            } else {
                emit = true;
            }
            while (true) {
                if (emit) {
                    out[index] = (byte) value;
                    if (++index == length) {
                        return new String(out, 0);
                    }
                    position++;
                    previous = value;
                    delta = source[position];
                    emit = false;
                    continue;
                }
                value = previous - delta + 2;
                emit = true;
            }
        }
    }

}

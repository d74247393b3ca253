/*
 * Retrofit Converter that turns a response body into one String and writes String request bodies
 * as raw bytes; GeneralResourceHelperAbstract installs it when responseAsString is true. fromBody
 * chooses a charset, either the default name decoded from encodedStrings or the charset parameter
 * of the body's MIME type, and reads lines through fromReader. toBody accepts only Strings: it
 * encodes them with the same decoded charset name and wraps the bytes in StringTypedOutput. That
 * class reports a MIME type made of a decoded prefix followed by that charset name.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit Converter which collects TypedInput as String
 */
public class TypedBodyConverter implements Converter {
  /**
   * Table read by the outer decodeString; the entries at indices 12, 13, 17, 59 and 98 also serve
   * as seeds.
   */
  private static final byte[] encodedStrings = {57, 57, 118, -121, 2, -6, 8, 54, -70, 13, -12, 14, -18, 16, -20, 4, -4,
      0, 13, 24, -12, -45, -7, 8, 7, 67, -79, -2, -6, 83, -69, -2, 1, -13, 10, -2, 68, -84, -2, 1, 8, -6, 6, -21, -2,
      -11, 82, -68, -13, 0, -9, 16, -14, -3, 14, -14, 81, -69, -12, 9, -15, 82, -79, -2, -6, 83, -76, -4, -2, -9, 86,
      -73, -8, -9, 86, -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -68, -10, 10, -19, -1, 82, -80, 8, 69, -85, -6, 8, 10,
      42, 25};
  private static int encodedKey = 0x90;

  @Override public Object fromBody(TypedInput body, Type type) throws ConversionException {
    byte key = (byte)-encodedStrings[12];
    // Arguments are evaluated left to right, so the first one gets key before `key |= 0x8` and the
    // second gets it with bit 3 set. That gives the same pair toBody builds explicitly.
    String charset = (decodeString(key, key |= 0x8, (byte)encodedStrings[17])).intern();
    if (body.mimeType() != null) {
      // MimeUtil.parseCharset returns the passed default when the MIME type has no charset
      // parameter.
      charset = MimeUtil.parseCharset(body.mimeType(), charset);
    }

    String ret = null;

    InputStreamReader isr = null;
    try {
      // An unknown charset name makes this constructor throw UnsupportedEncodingException, an
      // IOException, which is wrapped below like any read failure.
      isr = new InputStreamReader(body.in(), charset);
      // Read failures are reported as a ConversionException.
      ret = fromReader(isr);
    } catch (IOException e) {
      throw new ConversionException(e);
    } finally {
      // Closing happens in finally, and errors from close are dropped so they cannot hide the
      // result or the original exception.
      try {
        if (isr != null) {
          isr.close();
        }
      } catch (IOException ignored) {
      }
    }

    return ret;
  }

  @Override public TypedOutput toBody(Object object) {
    // Only Strings are encoded. A null object fails this test and then throws NullPointerException
    // at object.getClass().
    if (object instanceof String) {
      try {
        byte[] bytes = ((String)object).getBytes((decodeString((byte)-encodedStrings[12],((byte)-encodedStrings[12]|(byte)0x8),(byte)encodedStrings[17])).intern());
        // The same decoded charset name is used to encode the bytes and to build the MIME type, so
        // the two always agree.
        return new StringTypedOutput(bytes,(decodeString((byte)-encodedStrings[12],((byte)-encodedStrings[12]|(byte)0x8),(byte)encodedStrings[17])).intern());
      } catch (UnsupportedEncodingException e) {
        // The checked encoding failure is rethrown unchecked, because toBody cannot declare it.
        throw new IllegalArgumentException((decodeString((byte)encodedStrings[17],((byte)encodedStrings[17]|(byte)0x16),(byte)-encodedStrings[12])).intern(), e);
      }
    }
    // The message is a decoded prefix followed by the rejected object's class.
    throw new IllegalArgumentException((decodeString((byte)(encodedStrings[13]+0x1),(byte)encodedStrings[17],(byte)((byte)encodedStrings[17]|(byte)0x35))).intern() + object.getClass());
  }

  public static String fromStream(InputStream inputStream) throws IOException {
    // No charset is given, so the platform default charset applies, and the caller keeps ownership
    // of the stream and must close it.
    return fromReader(new InputStreamReader(inputStream));
  }

  /**
   * readLine strips line terminators and each line gets the separator back. For example, "a\r\nb"
   * becomes "a" + sep + "b" + sep, so non-empty input always ends with the separator and empty
   * input gives "".
   */
  private static String fromReader(Reader input) throws IOException {
    BufferedReader reader = new BufferedReader(input);
    StringBuilder builder = new StringBuilder();
    String line;
    String LINE_SEP = System.getProperty((decodeString((byte)(encodedStrings[98]-1),(byte)(encodedStrings[98]-3),(byte)encodedStrings[59])).intern());
    while((line = reader.readLine()) != null) {
      builder.append(line);
      builder.append(LINE_SEP);
    }
    return builder.toString();
  }

  /** Container for the bytes of a string. */
  private static class StringTypedOutput implements TypedOutput {
    /**
     * Byte table read only by the nested decodeString.
     */
    private static final byte[] innerStrings = {
        (byte) 26,         (byte) 116,        (byte) 50, (byte) 91, (byte) 13, (byte) 254,
        (byte) 250,        (byte) 251,        (byte) 248,(byte) 252,(byte) 17, (byte) 243,
        4,                 (byte) 253,        (byte) 191,57,       (byte) 7,    (byte) 250,
        (byte) 253,        (byte) 203,        (byte) 227,65,       3,           (byte) 247,
        (byte) 15,         (byte) 255,        (byte) 240,13,       (byte) 199
    };
    private static int innerKey = 0x7f;
    /**
     * The array is kept as passed, not copied, so changing it later changes what length and
     * writeTo report.
     */
    private final byte[] stringBytes;
    private final String mimeType;

    StringTypedOutput(byte[] stringBytes, String mimeType) {
      this.stringBytes = stringBytes;
      // All three seeds come from innerStrings[25] + 1, and the result is a decoded prefix placed
      // before the charset name.
      this.mimeType = (decodeString((byte)((byte)innerStrings[25]+0x1),(byte)(innerStrings[25]+1),(byte)(innerStrings[25]+1))).intern() + mimeType;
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
      // Equals the byte count that writeTo writes, so the declared length matches the body.
      return stringBytes.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
      out.write(stringBytes);
    }

    // Decodes a string from the table; the arguments select the length, the start value and the table offset
    private static String decodeString(byte lengthSeed, short startSeed, byte offsetSeed) {
      // The first byte is 97 - 2 * startSeed and the length is 26 - 3 * lengthSeed. Reading starts
      // at 3 * offsetSeed + 4, and each later byte is the previous value plus the table entry plus
      // 2.
      int current = 97 - 2 * startSeed;
      int lastIndex = 26 - 3 * lengthSeed;
      int position = 0;
      int tableIndex = 3 * offsetSeed;
      tableIndex += 4;
      final byte[] table = innerStrings;
      byte[] decoded = new byte[lastIndex];
      lastIndex--;
      int previous = 0;
      int delta = 0;
      boolean write;
      if (table == null) {
        previous = tableIndex;
        delta = lastIndex;
        write = false;
      } else {
        write = true;
      }
      while (true) {
        if (write) {
          decoded[position] = (byte) current;
          if (position == lastIndex) {
            return new String(decoded, 0);
          }
          previous = current;
          position++;
          delta = table[tableIndex];
          write = false;
          continue;
        }
        tableIndex++;
        current = previous + delta + 2;
        write = true;
      }
    }
  }

  // Decodes a string from the table; the arguments select the start value, the table offset and the length
  private static String decodeString(short startSeed, int offsetSeed, short lengthSeed) {
    // The length is lengthSeed + 5 and the first byte is startSeed + 67. Reading starts at index
    // 43 - offsetSeed, and each later byte is the previous value minus the table entry minus 1.
    int length = lengthSeed;
    int current = startSeed;
    int tableIndex = 43 - offsetSeed;
    length += 5;
    current += 67;
    int position = 0;
    final byte[] table = encodedStrings;
    byte[] decoded = new byte[length];
    int previous = 0;
    int delta = 0;
    boolean write;
    if (table == null) {
      previous = tableIndex;
      delta = length;
      write = false;
    } else {
      write = true;
    }
    while (true) {
      if (write) {
        // Position is advanced before the comparison, so the loop ends when position reaches
        // length rather than length - 1.
        decoded[position++] = (byte) current;
        if (position == length) {
          return new String(decoded, 0);
        }
        previous = current;
        // The delta is read before tableIndex advances, so the first delta comes from table[43 -
        // offsetSeed].
        delta = table[tableIndex];
        write = false;
        continue;
      }
      current = previous - delta - 1;
      tableIndex++;
      write = true;
    }
  }

}

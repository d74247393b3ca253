package com.mirovel.mobile.sdk.android.library.internal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class StringUtils {

  private StringUtils() {
  }

  /**
   * Null and the zero-length string both count as empty; a string of only spaces does not.
   */
  public static boolean isEmpty(final String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isNotEmpty(final String value) {
    return !isEmpty(value);
  }

  /**
   * Reads the stream to its end as UTF-8 text and closes it.
   */
  public static String readStringFromStream(final InputStream stream) throws IOException {
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];
      int count;
      // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
      // 1024-byte reads still decodes whole.
      while ((count = stream.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      return new String(out.toByteArray(), Charset.forName("UTF-8"));
    } finally {
      // Runs even when a read throws, so the stream is always closed.
      stream.close();
    }
  }
}

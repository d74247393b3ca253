/*
 * Reads one string entry from an Android Bundle, parses it as a JSON object and keeps two string
 * members of that object. The Bundle key and both member names are rebuilt at run time by
 * decodeString from the byte table below. Only the first value has a getter.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleParser {

  private String firstValue;

  private String secondValue;

  public BundleParser(Bundle data) {

    try {
      final JSONObject jsonData = new JSONObject(data.getString(decodeString((byte)-encodedStrings[7], encodedStrings[12], (byte)(key&0xe)).intern()));
      firstValue = jsonData.getString(decodeString(encodedStrings[20], (byte)(encodedStrings[12]-1), (byte)(encodedStrings[12]-1)).intern());
      secondValue = jsonData.getString(decodeString((byte)(encodedStrings[12]-1), (byte)(encodedStrings[12]-1), (byte)((encodedStrings[12]-1)|7)).intern());
    } catch (JSONException e) {
      // If the text fails to parse or a member is missing, the trace is printed and any field not
      // yet assigned stays null, so getFirstValue may return null.
      e.printStackTrace();
    }
  }

  public final String getFirstValue() {
    return firstValue;
  }

  private static final byte[] encodedStrings= {80, -85, 127, 89, -9, -9, 20, -3, -18, 12, 4, -19, 1, 16, -12,
    5, -2, -16, 9, -6, 11, -2, 5, -16, 8, 5, -9, -9, 13, -9, 13, -1, -19, 5,
    -3 };

  private static int key = 59;

  // Rebuilds a string from the delta-encoded table
  private static String decodeString(byte p1, int p2, byte p3) {
    byte[] cache;
    // The buffer holds 17-p3 bytes; for example, p3 = 7 gives 10 bytes.
    cache = new byte[17-p3];
    int cacheIdx = 0;
    // Start index into the table; p1 = 5 starts at entry 16.
    int encodedIdx = 26-2*p1;
    int currentChar = 111-p2*12;
    while(true) {
      cache[cacheIdx] = (byte)currentChar;
      if(cacheIdx++==16-p3)
        break;
      // Each next byte is the previous one plus the table entry plus one, so a table read happens
      // only between writes.
      currentChar = (currentChar+encodedStrings[encodedIdx++])+1;
    }
    // The two-argument String constructor takes a high byte of 0, so each char is the byte value
    // masked to 0..255.
    return new String(cache, 0);
  }
}

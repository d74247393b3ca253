/*
 * Parses a JSON object stored as a string under one key of an Android Bundle and keeps three of
 * its string values; ˊ returns the first, ˋ the third.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushBundle {
    private String first;
    private String second;
    private String third;

    public PushBundle(Bundle bundle) {
        try {
            JSONObject jSONObject = new JSONObject(bundle.getString(decode((byte) (data[12] - 1), (byte) data[18], (byte) data[12]).intern()));
            this.first = jSONObject.getString(decode((byte) (-data[31]), (byte) (data[13] + 1), (byte) (data[12] - 1)).intern());
            byte b = (byte) (-data[7]);
            this.second = jSONObject.getString(decode(b, (byte) (b - 3), (byte) (b - 3)).intern());
            this.third = jSONObject.getString(decode((byte) (-data[19]), (byte) (-data[19]), (byte) (data[12] - 1)).intern());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final String ˊ() {
        return this.first;
    }

    public final String ˋ() {
        return this.third;
    }

    /**
     * Builds b + 7 characters starting at 111 - 12 * b3; each next one adds one plus the following
     * table byte, read from index 38 - 2 * b2 on.
     */
    private static String decode(byte b, byte b2, byte b3) {
        byte[] bArr = data;
        int index = 37 - (b2 * 2);
        int length = b + 7;
        int value = 111 - (b3 * 12);
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            pos++;
            if (pos == length) {
                return new String(out, 0);
            }
            index++;
            value += bArr[index] + 1;
        }
    }

    private static final byte[] data = {7, 104, 77, 13, -9, -9, 20, -3, -18, 12, 4, -19, 1, 16, -12, 5, -2, -16, 9, -6,
            11, -2, 5, -16, 8, 5, -9, -9, 16, 1, -4, -10, 2, 2, -8, -7, 9, -6, -9, -9, 13, -9, 13, -1, -19, 5, -3};
}

/*
 * Parses a JSON string held in an Android Bundle and keeps two string values from it. The bundle
 * key and both JSON field names are not written as literals; decodeString rebuilds each of them at
 * run time from the encodedData table. Only the identifier has a getter.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the client identifier and secret from a JSON string stored in a {@link Bundle}.
 */

public final class BundleConfig {

    private String identifier;
    private String secret;

    public BundleConfig(final Bundle bundle) {
        try {
            // The low five bits of the static, non-final key set the length of the bundle key
            // built here, so changing key changes which Bundle entry is read.
            JSONObject jsonClientConfig = new JSONObject(bundle.getString(decodeString(key & 0x1F, -encodedData[4], encodedData[31]).intern()));
            identifier = jsonClientConfig.getString(decodeString(encodedData[31] - 1, -encodedData[8], encodedData[31] - 1).intern());
            secret = jsonClientConfig.getString(decodeString(encodedData[25] + 1, encodedData[31] - 1, encodedData[31] - 1).intern());
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and construction still succeeds, so
            // any field not yet assigned stays null.
            e.printStackTrace();
        }
    }

    public final String getIdentifier() {
        return identifier;
    }

    private static final byte[] encodedData = {
        78, -91, -23, -83, -11, 2, -5, 16, -8,
        -5, 9, 9, -20, 3, 18, -12, -4, 19, -1,
        -16, 12, -5, 2, 16, -9, 6, 9,
        9, -13, 9, -13, 1, 19, -5, 3};

    private static int key = 170;

    // Builds a string from the running differences stored in encodedData.
    private static String decodeString(int lengthOffset, int indexOffset, int valueOffset) {
        // The output has 17 - lengthOffset bytes, and the first byte is 111 - 12 * valueOffset.
        // Each later byte is the previous one minus encodedData[idx] plus one. idx starts one past
        // 25 - 2 * indexOffset, so for indexOffset 3 the first table entry read is
        // encodedData[20].
        int i = 17 - lengthOffset;
        byte[] data = encodedData;
        int index = (25 - ((indexOffset) * 2));
        int count = 0;
        int value = 111 - (valueOffset * 12);
        byte[] str = new byte[i];
        while (true) {
            int last = (count++);
            int idx = (++index);
            str[last] = (byte) value;
            if (count == i) {
                // With a high byte of 0, this String constructor maps each byte, taken unsigned,
                // to the char of the same value.
                return new String(str, 0);
            }
            value = value - data[idx] + 1;
        }
    }
}

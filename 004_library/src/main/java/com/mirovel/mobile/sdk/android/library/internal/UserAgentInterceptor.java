/*
 * Builds an identifying string once in the constructor and adds it under a decoded header name to
 * every outgoing Retrofit request. The string joins decoded constant pieces with the configured
 * app version, the Android release, the device model and the manufacturer, then a system property.
 * The same decoded separator is placed between these values. The model and manufacturer go through
 * the same regex replacement first.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public class UserAgentInterceptor implements RequestInterceptor {

    private static final byte[] ENCODED_DATA = new byte[] {71, 90, -2, 119, -16, 24, 1, 25, 8, 5, 6, 15, -58, 62, 28, -4, 16, 41, -3, 24, -58, 31, 49, 9, 20, 17, 4, 13, 15, 5, 13, 12, 42, 2, 13, 13, 16, 6, -62, 62, -4, 18, -32, 19};
    protected final String userAgent;
    protected final String appVersion;

    public UserAgentInterceptor(final MirovelClientConfigModel configModel) {
        appVersion = configModel.getAppVersion();
        // replaceAll treats the first decoded argument as a regular expression and the second as
        // its replacement, so both device fields get the same rewrite.
        final String deviceModel = Build.MODEL.replaceAll(decode(52, (byte) (ENCODED_DATA[14] - 1), (byte) ENCODED_DATA[31]), decode(67, (byte) (ENCODED_DATA[24] + 1), (byte) ENCODED_DATA[31]));
        final String deviceName = Build.MANUFACTURER.replaceAll(decode(52, (byte) (ENCODED_DATA[14] - 1), (byte) ENCODED_DATA[31]), decode(67, (byte) (ENCODED_DATA[24] + 1), (byte) ENCODED_DATA[31]));
        // A null app version or a missing system property is appended as the text "null" rather
        // than causing a failure.
        final StringBuilder userAgentBuilder = new StringBuilder(decode(-ENCODED_DATA[42], (byte) (-ENCODED_DATA[42] - 5), (byte) (ENCODED_DATA[6] - 1))).append(decode(-ENCODED_DATA[12], (byte) (ENCODED_DATA[24] + 1), (byte) ENCODED_DATA[10]))
                .append(decode(52, (byte) -ENCODED_DATA[6], (byte) (-ENCODED_DATA[6] & 0xb))).append(appVersion).append(decode(52, (byte) -ENCODED_DATA[6], (byte) (-ENCODED_DATA[6] & 0xb)))
                .append(decode((byte) (ENCODED_DATA[11] - 1), (byte) (ENCODED_DATA[6] - 1), (byte) ENCODED_DATA[10])).append(decode(52, (byte) -ENCODED_DATA[6], (byte) (-ENCODED_DATA[6] & 0xb)))
                .append(Build.VERSION.RELEASE).append(decode(52, (byte) -ENCODED_DATA[6], (byte) (-ENCODED_DATA[6] & 0xb))).append(deviceModel)
                .append(decode(52, (byte) -ENCODED_DATA[6], (byte) (-ENCODED_DATA[6] & 0xb))).append(deviceName)
                .append(decode(52, (byte) -ENCODED_DATA[6], (byte) (-ENCODED_DATA[6] & 0xb))).append(System.getProperty(decode((byte) (ENCODED_DATA[6] - 1), (byte) ENCODED_DATA[10], (byte) ENCODED_DATA[10])))
                .append(decode(52, (byte) (ENCODED_DATA[14] - 1), (byte) ENCODED_DATA[31])).append(decode((byte) (ENCODED_DATA[0] - 1), (byte) (ENCODED_DATA[24] + 1), (byte) ENCODED_DATA[31]));

        // Fixed at construction, so later changes to the config model never reach requests.
        userAgent = userAgentBuilder.toString();
    }

    @Override
    public void intercept(final RequestFacade request) {
        // Only the cached string is sent. Nothing is recomputed per request.
        request.addHeader(decode((byte) (ENCODED_DATA[7] + 1), (byte) ENCODED_DATA[31], (byte) -ENCODED_DATA[18]), userAgent);
    }

    // Decodes a string constant from ENCODED_DATA.
    private static String decode(final int start, final byte offset, final byte lengthBase) {
        int index = offset + 4;
        final int last = 12 - lengthBase;
        final byte[] out = new byte[13 - lengthBase];
        int value = 111 - start;
        int position = 0;
        while (true) {
            out[position] = (byte) value;
            index++;
            // last equals the array length minus one, so the loop returns right after writing the
            // final byte.
            if (position == last) {
                return new String(out, 0).intern();
            }
            position++;
            value = value + ENCODED_DATA[index] - 11;
        }
    }
}

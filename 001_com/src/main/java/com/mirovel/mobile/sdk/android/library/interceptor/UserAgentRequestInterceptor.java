/*
 * Builds a user-agent string once per instance and adds it as a header to every Retrofit request.
 * Subclasses reuse the string and the app version through the protected fields. The string joins
 * decoded constant pieces with the app version, the Android release, a system property, and the
 * device model and manufacturer after a regex replacement. All of these are fixed at construction.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public class UserAgentRequestInterceptor implements RequestInterceptor {

    private static final byte[] encodedStrings = {25, 17, 62, -117, 16, -24, -1, -25, -8, -5, -6, -15, 58, -62, -28, 4, -16, -41, 3, -24, 58, -31, -49, -9, -20, -17, -5, -13, -13, -7, -13, -13, -42, -2, -13, -13, -16, -6, 62, -62, 4, -18, 32, -19};
    /**
     * Only used through bit masks in the constructor, so its value shapes several decode
     * arguments.
     */
    private static int keyOffset = 62;

    protected final String appVersion;
    protected final String userAgent;

    public UserAgentRequestInterceptor(MirovelClientConfigModel config) {
        appVersion = config.getAppVersion();

        // The decoded text is used as a regular expression by replaceAll, so any regex
        // metacharacters in it apply to the model and manufacturer names.
        final String replace = decode((byte) -encodedStrings[41], (byte) (keyOffset & 0xd), (byte) (encodedStrings[6] + 1));
        final String readableModel = Build.MODEL.replaceAll(replace, decode((byte) encodedStrings[18], (byte) (encodedStrings[18]<<2), (byte) (encodedStrings[6] + 1)));

        final String readableManufacturer = Build.MANUFACTURER.
                replaceAll(decode((byte) -encodedStrings[41], (byte) (keyOffset & 0xd), (byte) (encodedStrings[6] + 1)), decode((byte) encodedStrings[18], (byte) (encodedStrings[18]<<2), (byte) (encodedStrings[6] + 1)));

        // The repeated separator comes from identical decode calls, which intern their result and
        // so return one shared instance. If the system property is absent, getProperty returns
        // null and StringBuilder appends the text "null".
        userAgent = new StringBuilder(decode((byte) (keyOffset & 0xe7), (byte) (encodedStrings[6] + 1), (byte) (encodedStrings[6] + 1))).append(decode((short) 11, (byte) -encodedStrings[10], (byte) -encodedStrings[10]))
                .append(decode((byte) -encodedStrings[41], (short) 11, (byte) -encodedStrings[14])).append(appVersion)
                .append(decode((byte) -encodedStrings[41], (short) 11, (byte) -encodedStrings[14])).append(decode((byte) (keyOffset & 0xf8), (byte) -encodedStrings[10], (short) 27))
                .append(decode((byte) -encodedStrings[41], (short) 11, (byte) -encodedStrings[14])).append(Build.VERSION.RELEASE)
                .append(decode((byte) -encodedStrings[41], (short) 11, (byte) -encodedStrings[14])).append(readableModel)
                .append(decode((byte) -encodedStrings[41], (short) 11, (byte) -encodedStrings[14])).append(readableManufacturer)
                .append(decode((byte) -encodedStrings[41], (short) 11, (byte) -encodedStrings[14])).append(System.getProperty(decode((short) 70, (byte) -encodedStrings[10], (short) 21)))
                .append(decode((byte) -encodedStrings[41], (byte) (keyOffset & 0xd), (byte) (encodedStrings[6] + 1))).append(decode((byte) (encodedStrings[6] + 1), (byte) (encodedStrings[6] + 1 | 0xc), (byte) -encodedStrings[10])).toString();
    }

    @Override
    public void intercept(final RequestFacade request) {
        // The header value is fixed at construction and is not rebuilt for later requests.
        request.addHeader(decode((short) 44, (byte) encodedStrings[18], (byte) -encodedStrings[11]), userAgent);
    }

    // Decodes a string stored in the byte table.
    private static String decode(short keyOffset, short dataOffset, short length) {
        // The output has 13 − dataOffset bytes. The running value starts at keyOffset + 41, and
        // each later byte subtracts the next table entry plus 11, reading from index 32 − length.
        // For example, the header name in intercept passes 44, encodedStrings[18] = 3 and 15,
        // which gives 10 bytes starting from the value 85 and reading entries from index 17 on.
        byte[] strBytes = new byte[13 - dataOffset];
        for (int i = 0, k = 32 - length, b = keyOffset + 41; ; k++) {
            strBytes[i] = (byte) b;
            if (++i == strBytes.length) {
                return new String(strBytes, 0).intern();
            }
            b -= encodedStrings[k] + 11;
        }
    }

}

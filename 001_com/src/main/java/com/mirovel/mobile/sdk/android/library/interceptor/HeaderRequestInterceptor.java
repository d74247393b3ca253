/*
 * Adds five headers to each Retrofit request: the inherited user agent, the platform and
 * identifier read from the config at construction, the inherited app version, and the Android
 * release. None of the header names is a literal. decode rebuilds each one from the static byte
 * table on every call, so the table and the argument expressions together fix each name. Changing
 * either one changes the header names that are sent.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public final class HeaderRequestInterceptor extends UserAgentRequestInterceptor {

    private static final byte[] obfuscatedKeys = {88, -9, -77, -21, 32, -45, -42, -2, -13, -13, -16, -6, 49, -45, -47, 59, -52, -26, -24, -12,
            -1, -17, -10, 32, -45, -42, -2, -13, -13, -16, -6, 49, -31, -58, -11, 56, -52, -26, -24, -12,
            -1, -17, -10, -41, 3, -24, 58, -31, -49, -9, -20, -17, 32, -45, -42, -2, -13, -13, -16,
            -6, 49, -31, -58, -11, 56, -46, -39, 0, -30, 3, -20, -14, -6, 32, -45, -42, -2, -13, -13, -16, -6, 49, -31, -58, -11, 56,
            -39, -38, -12, -20, -17, 0, -8, -14, -7, -24};

    private final String appPlatform;
    private final String appIdentifier;

    public HeaderRequestInterceptor(MirovelClientConfigModel mirovelClientConfigModel) {
        super(mirovelClientConfigModel);
        appPlatform = mirovelClientConfigModel.getAppPlatform();
        appIdentifier = mirovelClientConfigModel.getAppIdentifier();
    }

    @Override
    public final void intercept(RequestFacade request) {
        request.addHeader(decode((byte) -obfuscatedKeys[68], (byte) -obfuscatedKeys[71], (byte) -obfuscatedKeys[20]),
                userAgent);
        request.addHeader(decode((byte) -obfuscatedKeys[3], (byte) -obfuscatedKeys[7] ,(byte) obfuscatedKeys[67]), appPlatform);
        request.addHeader(decode((byte) obfuscatedKeys[67], (byte) obfuscatedKeys[67] ,(byte) obfuscatedKeys[67]), appIdentifier);
        request.addHeader(decode((byte) ( obfuscatedKeys[12] + 1), (byte) obfuscatedKeys[44] , (byte) obfuscatedKeys[67]), appVersion);
        // The length argument 4 gives a name of 24 − 4 = 20 bytes.
        request.addHeader(decode((byte) 69, (short) 4, (byte) obfuscatedKeys[67]), Build.VERSION.RELEASE);
    }

    // Decodes a string stored in the byte table.
    private static String decode(byte keyOffset, short length, byte dataOffset) {
        // Reading starts at table index 73 − keyOffset. The first byte is 88 − 3·dataOffset, and
        // each later byte subtracts the next table entry plus 11 from the running value. The
        // output has 24 − length bytes, so a length of 24 or more throws, as does any index that
        // falls outside the table.
        int k = 73 - keyOffset;
        byte[] strBytes = new byte[24 - length];
        for (int i = 0, b = 88 - 3 * dataOffset; ; i++, k++) {
            strBytes[i] = (byte) b;
            if (i == strBytes.length - 1) {
                // The hibyte constructor with 0 maps each byte straight to a char from 0 to 255
                // without charset decoding. Interning makes repeated calls return one shared
                // instance.
                return new String(strBytes, 0).intern();
            }
            b -= obfuscatedKeys[k] + 11;
        }
    }
}

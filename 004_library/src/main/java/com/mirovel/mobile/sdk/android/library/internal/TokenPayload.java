/*
 * Carries a token, an optional refresh token, an optional type hint and an authenticated flag,
 * which Gson serializes under the JSON names on the fields. Instances come only from the four
 * factories, each copying the token from a TransactionMessage. Fields a factory leaves unset stay
 * null, and Gson's default settings leave them out of the output.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

public final class TokenPayload {

    @SerializedName("token_type_hint")
    private String tokenTypeHint;

    @SerializedName("token")
    private String token;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("authenticated")
    private boolean authenticated;

    public static TokenPayload fromToken(TransactionMessage encryptedData) {
        TokenPayload result = new TokenPayload();
        result.token = encryptedData.getToken();
        result.authenticated = false;
        return result;
    }

    public static TokenPayload fromAuthenticatedToken(TransactionMessage encryptedData) {
        TokenPayload result = new TokenPayload();
        result.token = encryptedData.getToken();
        result.authenticated = true;
        return result;
    }

    public static TokenPayload withRefreshToken(TransactionMessage encryptedData, String refreshToken) {
        TokenPayload result = new TokenPayload();
        result.token = encryptedData.getToken();
        result.refreshToken = refreshToken;
        result.authenticated = true;
        return result;
    }

    /**
     * Like withRefreshToken, but it also sets the type hint, decoding it again on every call.
     */
    public static TokenPayload withTokenTypeHint(TransactionMessage encryptedData, String refreshToken) {
        TokenPayload result = new TokenPayload();
        result.token = encryptedData.getToken();
        result.refreshToken = refreshToken;
        result.tokenTypeHint = decodeTokenTypeHint();
        result.authenticated = true;
        return result;
    }

    private TokenPayload() {}

    // Encoded string table
    private static final byte[] data = new byte[]{69, 71, -107, -101, -4, -6, 6, 1, -14, 18, -18, -3, 8, -6, -7};

    /**
     * Builds 4 * key + 12 bytes. The first byte is 102 - 4 * key, and each later byte is the
     * previous one minus the table entry at a running offset, starting at 4 - 3 * key, minus 1.
     * intern() returns the pooled copy, so repeated calls yield the same String instance.
     */
    private static String decodeTokenTypeHint() {
        final byte key = (byte) (data[7] - 1);
        int value = 102 - 4 * key;
        int offset = 4 - 3 * key;
        final int length = 4 * key + 12;
        byte[] result = new byte[length];
        int i = 0;
        while (true) {
            result[i] = (byte) value;
            if (i++ == length - 1) {
                break;
            }
            value = value - data[offset++] - 1;
        }
        return new String(result, 0).intern();
    }

}

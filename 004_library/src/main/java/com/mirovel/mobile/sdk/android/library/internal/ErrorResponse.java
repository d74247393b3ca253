/*
 * Gson model of a server error body; its code and error_code fields are kept as strings and stay
 * null when absent.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("code")
    private String code;

    @SerializedName("error_code")
    private String errorCode;

    public final String getCode() {
        return code;
    }

    public final String getErrorCode() {
        return errorCode;
    }
}

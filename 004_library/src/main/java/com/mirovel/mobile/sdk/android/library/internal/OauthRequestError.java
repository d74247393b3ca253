/*
 * Gson fills both fields from the error and error_description JSON keys; only error has a getter.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

public class OauthRequestError {

    @SerializedName("error")
    private String error;

    @SuppressWarnings("unused")
    @SerializedName("error_description")
    private String errorDescription;

    public final String getError() {
        return error;
    }
}
